/*
 * End-to-end Robolectric tests of ResProxy. Each test starts the app through AppHarness, sends
 * bridge actions with exec and await, and then fetches resources three ways: through the WebView
 * client that MainActivity installs, through the plugin's handle method, and through Cordova's
 * resource API. A local CdnServer serves a temporary folder that holds app2, and dead is the URL
 * of a port with no listener. Cached files are checked on disk under the folder named in
 * lastCachePath.txt.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import cdn.CdnServer;
import lantanix.app.AppHarness;

import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** ResProxy from the app's start through the bridge, the WebView client and Cordova's resource API. */
@RunWith(RobolectricTestRunner.class)
public class ResProxyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Serves the folder built in setUp: app2/main.js and app2/b.js.
	 */
	private CdnServer cdn;
	/**
	 * The ServerSocket is closed at the end of its try block, so nothing is listening on this port
	 * when the tests use it.
	 */
	private String dead;
	/**
	 * Reassigned by each start call, so the helpers always read the latest app start.
	 */
	private AppHarness app;

	@Before
	public void setUp() throws Exception {
		File root = tmp.newFolder("cdn");
		write(new File(root, "app2/main.js"), "var app2 = 2;");
		write(new File(root, "app2/b.js"), "var b = 1;");
		cdn = new CdnServer(root, 0);
		try (ServerSocket s = new ServerSocket(0)) {
			dead = "http://127.0.0.1:" + s.getLocalPort();
		}
	}

	@After
	public void tearDown() {
		cdn.stop();
	}

	/**
	 * Creates the parent folders first, so nested paths such as app2/main.js can be written.
	 */
	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	static String read(InputStream in) throws Exception {
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A new app start, then the start action with the node list; returns the answer. */
	private AppHarness.Answer start(String nodes, String region) throws Exception {
		// The start arguments are [nodes, null, region]; a region of null leaves the choice to the
		// meta-data.
		app = AppHarness.start();
		return app.await(app.exec("ResProxy", "start", "[" + nodes + ",null," + region + "]"));
	}

	/**
	 * A node is [url, region, priority]; the bias test adds a fourth element, a path prefix.
	 */
	private String node(String url, String region) {
		return "[\"" + url + "\",\"" + region + "\",1]";
	}

	/**
	 * The first line of lastCachePath.txt names the chosen folder, and the index folder under it
	 * holds the cached files.
	 */
	private File cacheDir() throws Exception {
		return new File(Files.readAllLines(new File(app.activity.getFilesDir(), "lastCachePath.txt").toPath()).get(0), "index");
	}

	private ResProxy plugin() {
		return (ResProxy) app.plugins.getPlugin("ResProxy");
	}

	/** A request of the page, as the WebView hands it to its client. */
	private WebResourceResponse request(final String url) {
		// Passes a GET request with no headers through whatever client the WebView holds, which is
		// the one MainActivity.init set.
		WebView view = (WebView) app.webView.getView();
		return view.getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		});
	}

	/** Reads a URI through Cordova's resource API, off the UI thread as Cordova requires. */
	private String open(String uri) throws Exception {
		CordovaResourceApi api = app.webView.getResourceApi();
		try {
			// Runs on a new single-thread executor. The ExecutionException is unwrapped, so
			// callers see the original error, such as FileNotFoundException.
			return Executors.newSingleThreadExecutor().submit(() -> read(api.openForRead(api.remapUri(Uri.parse(uri))).inputStream)).get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
	}

	private JSONArray call(String action, String args) throws Exception {
		return app.await(app.exec("ResProxy", action, args)).array();
	}

	@Test
	public void startChoosesTheCacheFolderRemembersItAndFallsBackToTheMetaDataRegion() throws Exception {
		// the "us" node is dead; without a region the meta-data's "cn" picks the live node
		assertTrue(start("[" + node(dead, "us") + "," + node(cdn.url(), "cn") + "]", "null").ok);
		// With no remembered folder and no emulated storage, the external files folder is chosen.
		assertEquals(new File(app.activity.getExternalFilesDir(null), "index"), cacheDir());
		assertTrue(cacheDir().isDirectory());
		// The first request fetches main.js from the live node and writes it into the cache.
		assertEquals("var app2 = 2;", read(request("https://localhost/app2/main.js").getData()));
		assertTrue(new File(cacheDir(), "app2/main.js").isFile());

		// a second start answers at once and keeps the first nodes
		String again = app.exec("ResProxy", "start", "[[" + node(dead, "us") + "],null,\"us\"]");
		// answersOf is read without await: the answer is already there when exec returns.
		assertTrue(app.answersOf(again).get(0).ok);
		// b.js is still served, so the second start kept the live node instead of switching to its
		// single dead one.
		assertEquals("var b = 1;", read(request("https://localhost/app2/b.js").getData()));
	}

	@Test
	public void cacheFolderRules() throws Exception {
		// a remembered folder that holds an index folder is used again
		File kept = tmp.newFolder("kept");
		new File(kept, "index").mkdir();
		app = AppHarness.start();
		// The remembered path is written after AppHarness.start but before the start action, which
		// is the step that reads it.
		write(new File(app.activity.getFilesDir(), "lastCachePath.txt"), kept.getPath() + "\n");
		assertTrue(app.await(app.exec("ResProxy", "start", "[[" + node(cdn.url(), "cn") + "],null,null]")).ok);
		assertEquals(new File(kept, "index"), cacheDir());
		read(request("https://localhost/app2/main.js").getData());
		assertTrue(new File(kept, "index/app2/main.js").isFile());

		// one without it is not: the app's external folder is chosen
		File bare = tmp.newFolder("bare");
		app = AppHarness.start();
		write(new File(app.activity.getFilesDir(), "lastCachePath.txt"), bare.getPath() + "\n");
		// An empty node list is enough to check the folder choice.
		app.await(app.exec("ResProxy", "start", "[[],null,null]"));
		assertEquals(new File(app.activity.getExternalFilesDir(null), "index"), cacheDir());

		// emulated external storage is passed over for the internal files folder
		ShadowEnvironment.setIsExternalStorageEmulated(true);
		app = AppHarness.start();
		ShadowEnvironment.setExternalStorageEmulated(app.activity.getExternalFilesDir(null), true);
		new File(app.activity.getFilesDir(), "lastCachePath.txt").delete();
		app.await(app.exec("ResProxy", "start", "[[],null,null]"));
		assertEquals(new File(app.activity.getFilesDir(), "index"), cacheDir());
	}

	@Test
	public void detectUpdateAnswersAndOnlyAFoundIndexIsServedByThePathHandler() throws Exception {
		start("[" + node(cdn.url(), "cn") + "]", "null");
		ResProxy handler = plugin();
		// Before detectUpdate, the path handler does not serve the lobby index.
		assertNull(handler.handle("lobby/index.html"));

		JSONArray found = call("detectUpdate", "[\"lobby\"]");
		// The answer is [revision, base URL, bytes in the writable cache]: revision 0, nothing
		// cached yet.
		assertEquals("[0,\"https:\\/\\/localhost\\/lobby\\/\",0]", found.toString());
		WebResourceResponse r = handler.handle("lobby/index.html");
		assertEquals("text/html", r.getMimeType());
		assertTrue(read(r.getData()).contains("lobby"));

		// -1 marks an index that was not found, and the handler keeps returning null for it.
		assertEquals(-1, call("detectUpdate", "[\"nosuch\"]").getInt(0));
		assertNull(handler.handle("nosuch/a.js"));
	}

	@Test
	public void servesCachedAssetAndCdnResourcesThroughTheWebViewAndTheResourceApi() throws Exception {
		start("[" + node(cdn.url(), "cn") + "]", "null");
		// These files are written before detectUpdate, so the lobby index finds them in its cache.
		write(new File(cacheDir(), "lobby/sound.weba"), "cached");
		write(new File(cacheDir(), "lobby/data.zzq"), "odd");
		call("detectUpdate", "[\"lobby\"]");

		// Cordova's own answer passes through
		assertTrue(read(request("https://localhost/index.html").getData()).contains("Lantanix"));
		// loaded index: path handler, with the fallback MIME table
		WebResourceResponse cached = request("https://localhost/lobby/sound.weba");
		// .weba has a MIME type only through the fallback table; .zzq has none, so its MIME type
		// is null but its body is still served.
		assertEquals("audio/webm", cached.getMimeType());
		assertEquals("cached", read(cached.getData()));
		WebResourceResponse odd = request("https://localhost/lobby/data.zzq");
		assertNull(odd.getMimeType());
		assertEquals("odd", read(odd.getData()));
		assertEquals(404, request("https://localhost/lobby/missing.js").getStatusCode());
		// other indexes: ResProxy's hook after Cordova's handling
		assertTrue(read(request("https://localhost/lobby/index.html").getData()).contains("lobby"));
		WebResourceResponse cdnOnly = request("https://localhost/app2/main.js");
		assertEquals("text/javascript", cdnOnly.getMimeType());
		assertEquals("var app2 = 2;", read(cdnOnly.getData()));
		assertEquals(404, request("https://localhost/app2/missing.js").getStatusCode());
		// A URL that ends at the index name, with no file path, is not intercepted and gives null.
		assertNull(request("https://localhost/app2"));

		// cdvfile and https://localhost/ URIs go to the plugin's handleOpenForRead
		assertTrue(open("https://localhost/lobby/index.html").contains("lobby"));
		assertEquals("var b = 1;", open("cdvfile://localhost/app2/b.js"));
		try {
			open("cdvfile://localhost/app2/none.js");
			fail();
		} catch (FileNotFoundException e) {
			// not found anywhere
		}

		// before the plugin has loaded, requests get 500
		Field instance = ResProxy.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertEquals(500, ResProxy.shouldInterceptRequest("https://localhost/lobby/index.html", null, "GET").getStatusCode());
	}

	@Test
	public void preloadReportsProgressAndEndsThenPreloadResFetchesOnePath() throws Exception {
		start("[" + node(cdn.url(), "cn") + "]", "null");
		// Opening index.html first is what later puts it in the preload hints.
		open("https://localhost/lobby/index.html");

		String id = app.exec("ResProxy", "preload", "[\"lobby\"]");
		// Waits until two answers have arrived for the call: one progress answer that keeps the
		// callback, then the end answer that releases it.
		AppHarness.Answer end = app.await(id, 2, 10);
		AppHarness.Answer progress = app.answersOf(id).get(0);
		assertTrue(progress.ok && progress.keep);
		assertEquals(1, progress.json().getInt("loaded"));
		assertEquals(1, progress.json().getInt("total"));
		assertTrue(end.ok);
		assertFalse(end.keep);
		assertEquals("https://localhost/lobby/", end.value);
		// the hints follow the end
		File ini = new File(app.activity.getFilesDir(), "packager-hints-lobby.ini");
		// Polls up to 100 times at 20 ms, about 2 seconds in all, until the hints file holds at
		// least 50 bytes, since it is written after the end is reported.
		for (int i = 0; i < 100 && ini.length() < 50; i++) Thread.sleep(20);
		List<String> hints = Files.readAllLines(ini.toPath());
		assertTrue(hints.toString(), hints.contains("preload.include=index.html"));

		AppHarness.Answer res = app.await(app.exec("ResProxy", "preloadRes", "[\"app2\",\"main.js\"]"));
		assertTrue(res.ok);
		assertEquals("https://localhost/app2/", res.value);
		// preloadRes leaves main.js in the cache.
		assertTrue(new File(cacheDir(), "app2/main.js").isFile());
	}

	@Test
	public void anIndexOnlyOnTheCdnIsFoundByItsListServedAndPreloaded() throws Exception {
		start("[" + node(cdn.url(), "cn") + "]", "null");
		assertEquals("[0,\"https:\\/\\/localhost\\/app2\\/\",0]", call("detectUpdate", "[\"app2\"]").toString());
		assertEquals("var app2 = 2;", read(request("https://localhost/app2/main.js").getData()));

		String id = app.exec("ResProxy", "preload", "[\"app2\"]");
		// Three answers: a progress answer for each of app2's two files, then the end.
		assertEquals("https://localhost/app2/", app.await(id, 3, 10).value);
		assertEquals("{\"loaded\":1,\"total\":2,\"phase\":23}", app.answersOf(id).get(0).json().toString());
		assertEquals(2, app.answersOf(id).get(1).json().getInt("loaded"));
		assertEquals("var b = 1;", read(Files.newInputStream(new File(cacheDir(), "app2/b.js").toPath())));
	}

	@Test
	public void aNodeThatFailsIsFollowedByTheNextWithItsPathBias() throws Exception {
		// The file is put under games/, so it is reachable only through the node whose path bias
		// is games.
		write(new File(tmp.getRoot(), "cdn/games/app7/a.json"), "{}");
		// priority puts the dead node first
		start("[[\"" + cdn.url() + "\",\"cn\",2,\"games\"]," + node(dead, "cn") + "]", "null");
		// The dead node is tried first; the lookup still succeeds through the live node with its
		// games prefix.
		assertEquals(0, call("detectUpdate", "[\"app7\"]").getInt(0));
		assertEquals("{}", read(request("https://localhost/app7/a.json").getData()));
	}

	@Test
	public void manageStorageReportsSizesAndDeleteCachedResMakesItFetchAgain() throws Exception {
		start("[" + node(cdn.url(), "cn") + "]", "null");
		call("detectUpdate", "[\"app2\"]");
		app.await(app.exec("ResProxy", "preloadRes", "[\"app2\",\"main.js\"]"));
		JSONArray sizes = call("manageStorage", "[[\"app2\",\"lobby\"]]");
		JSONObject app2 = sizes.getJSONObject(0);
		assertEquals("app2", app2.getString("indexName"));
		// 13 is the length of "var app2 = 2;", the one file fetched by preloadRes.
		assertEquals(13, app2.getInt("storagePrivateBytes"));
		assertEquals(1, app2.getInt("storagePrivateFiles"));
		assertTrue(app2.getString("versionHash").matches("[0-9a-f]+"));
		assertEquals(0, sizes.getJSONObject(1).getInt("storagePrivateBytes"));
		// For lobby, readonlyBytes equals the size of its bundled index.html asset.
		assertEquals(new File("src/main/assets/lobby/index.html").length(), sizes.getJSONObject(1).getLong("readonlyBytes"));

		// An empty path deletes the whole app2 folder in the cache.
		assertTrue(app.await(app.exec("ResProxy", "deleteCachedRes", "[\"app2\",\"\"]")).ok);
		assertFalse(new File(cacheDir(), "app2").exists());
		assertEquals(0, call("manageStorage", "[[\"app2\"]]").getJSONObject(0).getInt("storagePrivateBytes"));
		// After the delete, a request fetches main.js again and caches it anew.
		assertEquals("var app2 = 2;", read(request("https://localhost/app2/main.js").getData()));
		assertTrue(new File(cacheDir(), "app2/main.js").isFile());
	}

	@Test
	public void downloadsGoThroughATempFileAndAFailedOneLeavesNothing() throws Exception {
		start("[" + node(cdn.url(), "cn") + "]", "null");
		File cache = cacheDir();
		// a 404 of the node
		assertEquals(404, request("https://localhost/app2/none.js").getStatusCode());
		// A 404 from the node leaves no file behind.
		assertFalse(new File(cache, "app2/none.js").exists());
		// the rename cannot put the file in place of a folder
		new File(cache, "app2/main.js").mkdirs();
		assertEquals(404, request("https://localhost/app2/main.js").getStatusCode());
		assertFalse(new File(cache, "app2/main.js.downloading").exists());

		// a dead node
		start("[" + node(dead, "cn") + "]", "null");
		assertEquals(404, request("https://localhost/app2/b.js").getStatusCode());
		assertFalse(new File(cacheDir(), "app2/b.js.downloading").exists());
	}

	@Test
	public void anInstallTimeAssetPackIsFoundThroughItsLocationAndAnUnknownOneEndsWith404() throws Exception {
		start("[" + node(dead, "cn") + "]", "null");
		// app1 resolves with revision 0 and 45 bytes in its writable cache, even though the only
		// node is dead.
		assertEquals("[0,\"https:\\/\\/localhost\\/app1\\/\",45]", call("detectUpdate", "[\"app1\"]").toString());
		assertEquals("var app1 = 1;\n", read(plugin().handle("app1/js/main.js").getData()));
		// A second detectUpdate still reports revision 0.
		assertEquals(0, call("detectUpdate", "[\"app1\"]").getInt(0));

		// no Play store here: an unknown pack fails, and a second ask is answered too
		assertEquals(-1, call("detectUpdate", "[\"app9\"]").getInt(0));
		// The second request for the unknown pack is answered with -1 as well.
		assertEquals(-1, call("detectUpdate", "[\"app9\"]").getInt(0));
	}
}
