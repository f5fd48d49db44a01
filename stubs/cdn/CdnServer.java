// Stand-in for the game's CDN nodes: a small static file server on 127.0.0.1 that serves a folder
// of index files as <url>/<index>/<path> (404 when there is none), and as <url>/<index>.list the list
// of an index folder: its version (CRC32 of its paths and bytes, in hex) on the first line, then a
// line "<size> <path>" per file.
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class CdnServer {
    private final File m_root;
    private final HttpServer m_server;

    /** Serves root on the given port of 127.0.0.1 (0 picks a free one). */
    public CdnServer(File root, int port) throws IOException {
        m_root = root;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        m_server.start();
    }

    /** The node's URL, as the start action's node list takes it. */
    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(m_root, exchange.getRequestURI().getPath());
        File index = new File(file.getPath().replaceAll("\\.list$", ""));
        if (!file.isFile() && !(file.getName().endsWith(".list") && index.isDirectory())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : list(index.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] list(Path index) throws IOException {
        CRC32 crc = new CRC32();
        StringBuilder lines = new StringBuilder();
        try (Stream<Path> files = Files.walk(index)) {
            for (Iterator<Path> it = files.filter(Files::isRegularFile).sorted().iterator(); it.hasNext(); ) {
                Path file = it.next();
                String name = index.relativize(file).toString();
                byte[] body = Files.readAllBytes(file);
                crc.update(name.getBytes(StandardCharsets.UTF_8));
                crc.update(body);
                lines.append(body.length).append(' ').append(name).append('\n');
            }
        }
        return (Long.toHexString(crc.getValue()) + "\n" + lines).getBytes(StandardCharsets.UTF_8);
    }
}
