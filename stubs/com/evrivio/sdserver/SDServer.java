// Stand-in for the maker's two servers, as one HTTPS server on 127.0.0.1: the bootstrap server
// (GET /bootstrap/<name>.json answers the bootstrap JSON, whose Analytics-Servers names this server's
// upload address, and the "ssaci" header with what the server sees of the client) and the analytics
// server (POST /analytics takes a gzip JSON batch, unzips and keeps it, and answers the set answer,
// "SUCCESS" unless a test sets another). Its certificate is self-signed for 127.0.0.1, made by the
// JDK's keytool at start; trustInThisProcess makes this process's HTTPS connections trust it.
package com.evrivio.sdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDServer {
    private final String bootstrapName;
    private final HttpsServer server;
    private final KeyStore keyStore;
    /** The body the analytics endpoint answers with. */
    public volatile String answer = "SUCCESS";
    /** Each batch received, unzipped. */
    public final List<String> batches = Collections.synchronizedList(new ArrayList<>());
    /** The gzip size of each batch received. */
    public final List<Integer> batchSizes = Collections.synchronizedList(new ArrayList<>());

    /** Listens on 127.0.0.1:port (0 picks a free port) and serves the bootstrap of the given name. */
    public SDServer(int port, String bootstrapName) throws Exception {
        this.bootstrapName = bootstrapName;
        char[] pass = UUID.randomUUID().toString().toCharArray();
        keyStore = makeKeyStore(pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/bootstrap/", this::bootstrap);
        server.createContext("/analytics", this::analytics);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes this process's HTTPS connections trust this server's certificate. */
    public void trustInThisProcess() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("sdserver", keyStore.getCertificate("sdserver"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static KeyStore makeKeyStore(char[] pass) throws Exception {
        File file = File.createTempFile("sdserver", ".p12");
        file.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sdserver", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(file)) {
                ks.load(in, pass);
            }
            return ks;
        } finally {
            file.delete();
        }
    }

    private void bootstrap(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod()) || !path.equals("/bootstrap/" + bootstrapName + ".json")) {
            send(ex, 404, "not found");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("Analytics-Servers", new JSONArray().put("https://127.0.0.1:" + port() + "/analytics"));
            ex.getResponseHeaders().add("ssaci", "ip=" + ex.getRemoteAddress().getAddress().getHostAddress()
                    + "&time=" + System.currentTimeMillis() / 1000);
            send(ex, 200, data.toString());
        } catch (Exception e) {
            send(ex, 500, e.toString());
        }
    }

    private void analytics(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "POST only");
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        String json;
        try {
            json = new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body))), StandardCharsets.UTF_8);
            new JSONObject(json);
        } catch (Exception e) {
            send(ex, 400, "bad batch");
            return;
        }
        String reply = answer;
        if ("SUCCESS".equals(reply)) {
            batches.add(json);
            batchSizes.add(body.length);
        }
        send(ex, 200, reply);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
