/*
 * Tests MultiPluginCoordinator, the plugin that holds shared session and local key-value storage
 * and performs HTTP fetches for JavaScript. The storage test sends two updates and reads the
 * merged state. It then shows that an ad plugin's init adds its own name to the session storage.
 * The fetch test runs a local HttpServer that echoes each request back, and checks success bodies,
 * a 404 status and the code answered once the server is gone. Before each test, reflection clears
 * the static field that records which plugin claimed init.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import lantanix.app.AppHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPluginCoordinatorTest {
    private static final String SERVICE = "MultiPluginCoordinator";

    @Before
    public void freshProcess() throws Exception {
        // the claimed plugin name lives as long as the app's process; each test starts a new one
        Field claimed = MultiPluginCoordinator.class.getDeclaredField("sCurrentStartedPluginName");
        claimed.setAccessible(true);
        claimed.set(null, null);
    }

    @Test
    public void storageMergesValuesAndStateNamesTheAdPluginThatClaimedInit() throws Exception {
        AppHarness app = AppHarness.start();
        // The first update sets session keys a and b and local keys l and m. The number and
        // boolean values arrive as non-string JSON.
        app.exec(SERVICE, "setCurrentMultiPluginStorage",
                "[{\"sessionStorage\":{\"a\":\"1\",\"b\":2},\"localStorage\":{\"l\":\"x\",\"m\":true}}]");
        // The second update shows that a null value deletes a key, while other keys merge into
        // what is already there.
        app.exec(SERVICE, "setCurrentMultiPluginStorage", "[{\"sessionStorage\":{\"a\":null,\"c\":\"3\"},\"localStorage\":{\"l\":null}}]");
        JSONObject state = app.await(app.exec(SERVICE, "getCurrentMultiPluginState", "[]")).json();
        JSONObject session = state.getJSONObject("sessionStorage");
        // Session after both updates: a removed, b kept as "2", c added, so two entries.
        assertEquals(2, session.length());
        assertEquals("2", session.getString("b"));
        assertEquals("3", session.getString("c"));
        JSONObject local = state.getJSONObject("localStorage");
        assertEquals(1, local.length());
        // Non-string values come back as strings: true becomes "true".
        assertEquals("true", local.getString("m"));

        // The other plugin's init claims init and writes RunningPluginName into session storage.
        app.exec("TBMiCordova", "adsPluginInit", "[{}]");
        state = app.await(app.exec(SERVICE, "getCurrentMultiPluginState", "[]")).json();
        assertEquals("tobid", state.getJSONObject("sessionStorage").getString("RunningPluginName"));
        // Three entries: b, c and RunningPluginName.
        assertEquals(3, state.getJSONObject("sessionStorage").length());
    }

    @Test
    public void httpFetchAnswersBodiesOrStatusCodes() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body echoes the method and the X-Game header; getFirst gives null when the
            // header is absent, hence "GET null".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game"))
                    .getBytes(StandardCharsets.UTF_8);
            // Only /save.json answers 200; every other path gets 404, with the same echo body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/save.json") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Opens the JSON argument array and URL string; each call appends a path and closes both.
        String base = "[\"http://127.0.0.1:" + server.getAddress().getPort();
        AppHarness app = AppHarness.start();
        try {
            // No options means a GET with no extra headers.
            assertEquals("GET null", app.await(app.exec(SERVICE, "httpFetch", base + "/save.json\"]")).value);
            assertEquals("POST zen", app.await(app.exec(SERVICE, "httpFetch",
                    base + "/save.json\", {\"method\":\"POST\",\"headers\":{\"X-Game\":\"zen\"}}]")).value);
            AppHarness.Answer missing = app.await(app.exec(SERVICE, "httpFetch", base + "/lost.json\"]"));
            assertFalse(missing.ok);
            // A failing status answers an error whose value is the status code; it compares equal
            // to a Double, so it arrives as a floating-point number.
            assertEquals(404.0, missing.value);
        } finally {
            server.stop(0);
        }
        AppHarness.Answer dead = app.await(app.exec(SERVICE, "httpFetch", base + "/save.json\"]"));
        assertFalse(dead.ok);
        // With the server stopped the connection fails, and the error answer carries 504.
        assertEquals(504.0, dead.value);
    }
}
