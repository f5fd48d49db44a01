/*
 * Drives the analytics plugin end to end under Robolectric. Each test starts the app through
 * AppHarness and calls plugin actions over the bridge. It then checks the results in shared
 * preferences, the id files, the SQLite event queue and the batches the local SDServer receives.
 * Process-wide statics and the two worker HandlerThreads are reset by reflection before and after
 * every test, so each start behaves like a new process. Time moves only by hand: the main looper's
 * clock goes forward with idleFor, and the CheckpointTimer and AnalyticsUploadThread loopers are
 * then idled so their due tasks run.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.evrivio.sdserver.SDServer;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import lantanix.app.AppHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;

/** CordovaAnalytics, AnalyticsDataStorage and the sender, from the app's start through the bridge. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for the HTTPS server stand-in
@Config(instrumentedPackages = "com.evrivio.sdanalytics") // its System.currentTimeMillis follows Robolectric's clock
public class CordovaAnalyticsTest {
    private static final String SERVICE = "CordovaAnalytics";
    /**
     * Local HTTPS server that serves the bootstrap file and collects uploaded batches. It is
     * created only by tests that call startServer and is stopped in tearDown.
     */
    private SDServer server;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Clears leftovers from any earlier test before the clock and storage state are set.
        newProcess();
        // Marks external storage as mounted, so that the external id copy checked through
        // externalIdFile can be read and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the start instant is a whole
        // second and values divided by 1000 compare exactly.
        c.clear();
        c.set(2026, Calendar.MARCH, 10, 10, 0, 0);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    @After
    public void tearDown() throws Exception {
        // server is null in tests that never call startServer.
        if (server != null) server.stop();
        newProcess();
    }

    /** Ends the app's process-wide state (statics, worker threads), as a restart of the process does. */
    private static void newProcess() throws Exception {
        // Quits the previous launch's two named worker loopers, because the lookups below match
        // threads by name and skip threads that are no longer alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && (t.getName().equals("CheckpointTimer") || t.getName().equals("AnalyticsUploadThread"))) {
                ((HandlerThread) t).quit();
            }
        }
        // The names must match the declared static fields exactly, or getDeclaredField throws
        // NoSuchFieldException and the test fails in setUp.
        for (String name : new String[]{"s_dataStorage", "s_oaid_waited", "s_oaid", "s_startTime", "s_attributionInfo", "s_bootstrapServer", "s_bootstrapName"}) {
            reset(CordovaAnalytics.class, name);
        }
        for (String name : new String[]{"sInstance", "s_firstLaunchTime", "s_bundleID"}) {
            reset(AnalyticsDataSenderService.class, name);
        }
    }

    private static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Class<?> t = f.getType();
        // long fields become 0, boolean fields false and every other field null, which are the
        // defaults a freshly loaded class has for those types.
        f.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
    }

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    private void startServer() throws Exception {
        // Reads the bootstrap address from the manifest meta-data and takes the text after the
        // first colon as the port, so a value like host:8443 gives 8443 and the server listens
        // where the app fetches from.
        String addr = ctx().getPackageManager().getApplicationInfo(ctx().getPackageName(), PackageManager.GET_META_DATA).metaData.getString("SD_BOOTSTRAP_SERVER");
        // The name passed here is the bootstrap name that getInfoAndTheOtherQueries later finds in
        // the metadata and in the fetch path.
        server = new SDServer(Integer.parseInt(addr.substring(addr.indexOf(':') + 1)), "lantanix-mi");
        server.trustInThisProcess();
    }

    /** Starts the app again in a new process. */
    private AppHarness restart() throws Exception {
        // Resetting first matters because process statics, and not only the activity, decide how a
        // launch behaves.
        newProcess();
        app = AppHarness.start();
        return app;
    }

    /** Waits (real time, for the fetch on Cordova's thread pool) until the first bootstrap save has flushed the queue. */
    private void awaitBootstrap() throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 s of real time; the two assertions below then
        // report which condition failed.
        for (int i = 0; i < 1000 && !flushed(); i++) Thread.sleep(10);
        assertTrue("bootstrap saved", prefs().contains(CordovaAnalytics.BOOTSTRAP_DATA_KEY));
        assertTrue("queue flushed", flushed());
    }

    private static boolean flushed() {
        Looper l = looper("AnalyticsUploadThread");
        // A missing thread or an empty queue gives 0, which counts as not flushed.
        long next = l == null ? 0 : shadowOf(l).getNextScheduledTaskTime().toMillis();
        // A task due within 100 ms of the current uptime counts as the immediate flush rather than
        // a later periodic upload: a task at uptime + 50 passes, one at uptime + 300000 does not.
        return next > 0 && next <= SystemClock.uptimeMillis() + 100;
    }

    private static Looper looper(String thread) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only a live thread counts, so a quit thread with the same name from an earlier
            // launch is passed over.
            if (t instanceof HandlerThread && t.getName().equals(thread) && t.isAlive()) return ((HandlerThread) t).getLooper();
        }
        return null;
    }

    /** Moves Robolectric's clock on and lets the named worker threads finish what became due. */
    private void advance(long ms, String thread) {
        // Moving the main looper's clock also moves SystemClock for every thread, which is what
        // makes the worker loopers' delayed tasks due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals(thread) && t.isAlive()) {
                try {
                    // Runs the worker's due tasks on the test thread through its shadow looper.
                    shadowOf(((HandlerThread) t).getLooper()).idle();
                } catch (RuntimeException quitMeanwhile) {
                }
            }
        }
    }

    private void upload(long ms) {
        advance(ms, "AnalyticsUploadThread");
    }

    /** Checkpoint timer ticks, one minute each. */
    private void tick(int n) {
        // Each step is 60 000 ms, so tick(n) moves both uptime and currentTimeMillis on by n
        // minutes.
        for (int i = 0; i < n; i++) advance(60_000, "CheckpointTimer");
    }

    /** The queued rows, each as [eventID, subAppID, accountID, data]. */
    private static List<String[]> rows() {
        List<String[]> list = new ArrayList<>();
        // Opens the app's queue database directly; rowid order is insertion order, so
        // rows().get(0) is the oldest queued event.
        SQLAnalyticsDataStorage helper = new SQLAnalyticsDataStorage(ctx());
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT eventID, subAppID, accountID, data FROM events ORDER BY rowid", null)) {
            while (c.moveToNext()) list.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
        }
        helper.close();
        return list;
    }

    private static List<String[]> rows(String eventID) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : rows()) if (r[0].equals(eventID)) list.add(r);
        return list;
    }

    private static JSONObject session(String[] row) throws Exception {
        // The data column of a SessionEnd row holds the session record as JSON text.
        return new JSONObject(row[3]);
    }

    private JSONObject call(String action, String args) throws Exception {
        AppHarness.Answer answer = app.await(app.exec(SERVICE, action, args));
        // A failed answer fails the test with the answer's text as the message.
        assertTrue(answer.toString(), answer.ok);
        // A non-object answer is wrapped as {"v": value}, so every action reads through one
        // JSONObject; isPackageInstalled's 1 becomes getInt("v") == 1.
        return answer.value instanceof JSONObject ? answer.json() : new JSONObject().put("v", answer.value);
    }

    private static File privateIdFile() {
        return new File(ctx().getFilesDir(), "lobbyuuid");
    }

    private static File externalIdFile() {
        return new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid");
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, so a 16-byte id gives the 32-character form that
        // getInfo returns.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private String udid() throws Exception {
        // getInfo's single argument is a list of extra keys; an empty list asks for none.
        return call("getInfo", "[[]]").getString("udid");
    }

    @Test
    public void startStoresLaunchDataAndIdsQueuesStartupRecordsAndFlushesOnFirstBootstrap() throws Exception {
        startServer();
        app = AppHarness.start();
        // Taken right after start; session start times are compared against it in whole seconds.
        long start = ShadowSystem.currentTimeMillis();
        assertEquals(1, prefs().getInt("xd.lobby.launchcount", 0));
        long first = prefs().getLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, 0);
        // The first launch time is stored in seconds; the 5 s delta allows for clock movement
        // during start.
        assertEquals(ShadowSystem.currentTimeMillis() / 1000, first, 5);
        String udid = udid();
        assertEquals(udid, hex(Files.readAllBytes(privateIdFile().toPath())));
        assertEquals(udid, hex(Files.readAllBytes(externalIdFile().toPath())));
        // The preference holds the same 16 bytes as the files, base64-encoded.
        assertEquals(udid, hex(Base64.decode(prefs().getString("xd.lobby.uuid", ""), 0)));
        assertEquals(1, rows("DeviceInfo").size());
        assertEquals(1, rows("Active").size());
        assertEquals(0, rows("SessionEnd").size());

        // the first bootstrap save flushes the queue at once
        awaitBootstrap();
        // Runs the flush that awaitBootstrap found due within 100 ms.
        upload(200);
        assertEquals(1, server.batches.size());
        assertEquals(0, rows().size());

        // a checkpoint leaves a start and end; the next start reports them, and no second Active that day
        tick(1);
        // The new launch finds the stored session and queues it as a startup SessionEnd.
        restart();
        assertEquals(2, prefs().getInt("xd.lobby.launchcount", 0));
        assertEquals(first, prefs().getLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, 0));
        List<String[]> ends = rows("SessionEnd");
        assertEquals(1, ends.size());
        JSONObject s = session(ends.get(0));
        assertEquals("startup", s.getString("type"));
        assertEquals(start / 1000, s.getLong("startTime"));
        assertEquals(start / 1000 + 60, s.getLong("endTime"), 1);
        // DeviceInfo is queued again on the second launch, while Active is not because the day has
        // not changed.
        assertEquals(1, rows("DeviceInfo").size());
        assertEquals(0, rows("Active").size());
    }

    @Test
    public void idStoresRestoreEachOtherInPrecedencePrivateFilePreferenceExternal() throws Exception {
        app = AppHarness.start();
        String id = udid();
        // only the external copy survives: it comes back to the other two
        assertTrue(privateIdFile().delete());
        // commit writes synchronously, so the next launch sees the removal.
        prefs().edit().remove("xd.lobby.uuid").commit();
        restart();
        assertEquals(id, udid());
        assertEquals(id, hex(Files.readAllBytes(privateIdFile().toPath())));
        assertEquals(id, hex(Base64.decode(prefs().getString("xd.lobby.uuid", ""), 0)));
        // only the preference survives
        assertTrue(privateIdFile().delete());
        assertTrue(externalIdFile().delete());
        restart();
        assertEquals(id, udid());
        assertEquals(id, hex(Files.readAllBytes(externalIdFile().toPath())));

        // three different ids: the private file wins, then the preference; present copies stay
        byte[] fileId = new byte[16], prefId = new byte[16];
        // Different first bytes make the file id and the preference id differ from each other.
        fileId[0] = 1;
        prefId[0] = 2;
        try (FileOutputStream o = new FileOutputStream(privateIdFile())) {
            o.write(fileId);
        }
        prefs().edit().putString("xd.lobby.uuid", Base64.encodeToString(prefId, 0)).commit();
        restart();
        assertEquals(hex(fileId), udid());
        // The external copy, being present, keeps the older id instead of taking the winning one.
        assertEquals(id, hex(Files.readAllBytes(externalIdFile().toPath())));
        // an all-zero private file counts as missing and is not overwritten
        try (FileOutputStream o = new FileOutputStream(privateIdFile())) {
            o.write(new byte[16]);
        }
        restart();
        // The all-zero file is passed over, so the preference id wins.
        assertEquals(hex(prefId), udid());
        assertArrayEquals(new byte[16], Files.readAllBytes(privateIdFile().toPath()));
    }

    @Test
    public void getInfoAndTheOtherQueries() throws Exception {
        // Stored before start so the first launch reads it; channel and clicktime come back as
        // ATTR_channel and ATTR_time, and DeviceInfo carries nonorganic as the string "1".
        prefs().edit().putString("xd.lobby.attribution", "{\"nonorganic\":1,\"channel\":\"ads\",\"clicktime\":\"123\",\"querytime\":456}").commit();
        startServer();
        app = AppHarness.start();
        awaitBootstrap();
        // Extra keys are looked up one by one, and an unknown key is left out rather than returned
        // empty.
        JSONObject info = call("getInfo", "[[\"TD_APP_ID\",\"NO_SUCH_KEY\"]]");
        assertTrue(info.getString("udid").matches("[0-9a-f]{32}"));
        assertEquals("lantanix", info.getString("channelName"));
        assertEquals("mi", info.getString("siteName"));
        assertEquals("cn", info.getString("contentRealm"));
        assertEquals("android", info.getString("os"));
        assertEquals("TD0000LANTANIX", info.getString("TD_APP_ID"));
        assertFalse(info.has("NO_SUCH_KEY"));
        assertEquals("lantanix-mi", info.getJSONObject("metadata").getString("SD_BOOTSTRAP_NAME"));
        assertEquals("tobid-lantanix-0001", info.getJSONObject("preference").getString("tobid_app_id"));
        // The bootstrap fetched from the local server points uploads back at that server's port.
        assertEquals("https://127.0.0.1:" + server.port() + "/analytics", info.getJSONObject("bootstrapData").getJSONArray("Analytics-Servers").getString(0));
        assertEquals("127.0.0.1", info.getJSONObject("ssaci").getString("ip"));
        assertEquals("1", info.getString("launchCount"));
        // the stored attribution is merged, and the DeviceInfo record carries it
        assertEquals("ads", info.getString("ATTR_channel"));
        assertEquals("123", info.getString("ATTR_time"));
        assertEquals("1", new JSONObject(rows("DeviceInfo").get(0)[3]).getString("ATTR_nonorganic"));

        AppHarness.Answer ex = app.await(app.exec(SERVICE, "getInfoEx", "[]"));
        // getInfoEx answers with an array whose second element describes the app's package.
        assertEquals("lantanix.app", ex.array().getJSONObject(1).getString("packageName"));
        assertEquals(1, call("isPackageInstalled", "[\"lantanix.app\"]").getInt("v"));
        assertEquals(0, call("isPackageInstalled", "[\"no.such.app\"]").getInt("v"));

        // Connects directly to obtain the server's own certificate chain for the cert action.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.port() + "/bootstrap/lantanix-mi.json").openConnection();
        c.getResponseCode();
        Certificate[] chain = c.getServerCertificates();
        c.disconnect();
        java.io.ByteArrayOutputStream der = new java.io.ByteArrayOutputStream();
        for (Certificate cert : chain) der.write(cert.getEncoded());
        // The whole chain is concatenated as DER and sent as one base64 argument; cert answers
        // each certificate separately, so a two-certificate chain gives an array of two.
        String arg = new JSONArray().put(Base64.encodeToString(der.toByteArray(), 0)).toString();
        JSONArray certs = app.await(app.exec(SERVICE, "cert", arg)).array();
        assertEquals(chain.length, certs.length());
        assertArrayEquals(chain[0].getEncoded(), Base64.decode(certs.getString(0), 0));
        // Input that does not parse as certificates gives an empty array, not a failed answer.
        assertEquals(0, app.await(app.exec(SERVICE, "cert", "[\"bm90IGEgY2VydA==\"]")).array().length());

        // Not awaited: the check is the delete activity started for the app's own package.
        app.exec(SERVICE, "uninstall", "[]");
        Intent del = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, del.getAction());
        assertEquals("package:lantanix.app", del.getDataString());
    }

    @Test
    public void anAppWithoutMetaDataStartsWithEveryKeyMissing() throws Exception {
        // Removes the manifest meta-data before onCreate runs again on the same application.
        shadowOf(ctx().getPackageManager()).getInternalMutablePackageInfo(ctx().getPackageName()).applicationInfo.metaData = null;
        ((ACRAApplication) ctx()).onCreate();
        // A missing channel comes back as empty text, while a missing bootstrap name is null.
        assertEquals("", ACRAApplication.getChannelName(ctx()));
        assertEquals(null, ACRAApplication.getBootstrapName());
        // no wait for the agreement: the crash reporter starts in this app
        assertSame(ctx(), CrashReport.getContext());
    }

    @Test
    public void subAppLoginAndPublicEventsQueueRowsAsSet() throws Exception {
        app = AppHarness.start();
        // Sets the sub-app id that the rows queued afterwards carry.
        call("onSubAppStart", "[\"game7\"]");
        call("onLogin", "[{\"accountId\":\"u42\"}]");
        call("onPublicEvent", "[\"Buy\",{\"item\":\"sword\",\"n\":3}]");
        // A login without accountId fails and queues no second Logon row, as the last assertion
        // confirms.
        AppHarness.Answer bad = app.await(app.exec(SERVICE, "onLogin", "[{}]"));
        assertFalse(bad.ok);

        String[] start = rows("AppStart").get(0);
        assertEquals("game7", start[1]);
        // AppStart is queued before the login, so its account column is null.
        assertEquals(null, start[2]);
        String[] logon = rows("Logon").get(0);
        assertEquals("game7", logon[1]);
        assertEquals("u42", logon[2]);
        String[] buy = rows("Buy").get(0);
        assertEquals("u42", buy[2]);
        JSONObject data = new JSONObject(buy[3]);
        assertEquals("sword", data.getString("item"));
        // Numeric data values are stored as strings, so 3 becomes "3".
        assertEquals("3", data.get("n"));
        assertEquals(1, rows("Logon").size());
    }

    @Test
    public void bootstrapFetchTriesAgainWhenTheServerIsDownAtTheStart() throws Exception {
        app = AppHarness.start();
        // the first attempt fails at once; the next is due 3 s later on the main looper
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) Thread.sleep(10);
        startServer();
        // Moves the main clock 3 s so the retry runs, this time with the server listening.
        app.idle(3000);
        awaitBootstrap();
        upload(200);
        assertEquals(1, server.batches.size());
        assertEquals(0, rows().size());
    }

    @Test
    public void uploadSendsBatchesDeletesOnSuccessKeepsOtherwiseAndSplitsAt32K() throws Exception {
        startServer();
        app = AppHarness.start();
        awaitBootstrap();
        upload(200);
        JSONObject batch = new JSONObject(server.batches.get(0));
        // The header carries version, os, device id, channel and site joined by a comma, send time
        // and first-launch time in seconds, and the package name.
        assertEquals(1, batch.getInt("v"));
        assertEquals("android", batch.getString("os"));
        assertEquals(udid(), batch.getString("uuid"));
        assertEquals("lantanix,mi", batch.getString("channel"));
        assertEquals(ShadowSystem.currentTimeMillis() / 1000, batch.getLong("t"), 5);
        assertEquals(prefs().getLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, 0), batch.getLong("t1"));
        assertEquals("lantanix.app", batch.getString("bundle"));
        // Each event is an array [time, sub-app, account, eventID, data], the same shape built
        // below for the size check.
        JSONArray deviceInfo = batch.getJSONArray("events").getJSONArray(0);
        assertEquals("DeviceInfo", deviceInfo.getString(3));
        assertEquals("android", new JSONObject(deviceInfo.getString(4)).getString("os"));
        assertEquals(4, batch.getJSONArray("events").getJSONArray(1).length()); // Active, no data

        // another answer, then a server that is down: the rows stay
        server.answer = "RETRY";
        call("onPublicEvent", "[\"E1\",{}]");
        // Five minutes on the upload thread lets a periodic upload meet the RETRY answer.
        upload(300_000);
        assertEquals(1, rows("E1").size());
        server.stop();
        call("onPublicEvent", "[\"E2\",{},1]");
        upload(1000);
        assertEquals(2, rows().size());
        startServer();
        // Pausing the activity makes an upload due within the next 200 ms; the restarted server
        // starts with no batches, so index 0 is the batch with both kept rows, oldest first.
        app.controller.pause();
        upload(200);
        app.controller.resume();
        assertEquals(0, rows().size());
        JSONArray kept = new JSONObject(server.batches.get(0)).getJSONArray("events");
        assertEquals("E1", kept.getJSONArray(0).getString(3));
        assertEquals("E2", kept.getJSONArray(1).getString(3));

        // 100 rows of 1000 random hex characters gzip to about 55 KB: the largest prefix under 32 KB goes
        java.util.Random random = new java.util.Random(7);
        List<String> blobs = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < 1000; j++) s.append(Character.forDigit(random.nextInt(16), 16));
            blobs.add(s.toString());
            // The 100 calls are sent without waiting on each answer.
            app.exec(SERVICE, "onPublicEvent", "[\"Blob\",{\"b\":\"" + s + "\"}]");
        }
        upload(300_000);
        String sent = server.batches.get(1);
        int n = new JSONObject(sent).getJSONArray("events").length();
        // Some rows but not all fit in one batch; the remainder stays queued, as the row count
        // shows.
        assertTrue(n > 10 && n < 100);
        assertTrue(server.batchSizes.get(1) <= 32 * 1024);
        assertEquals(100 - n, rows().size());
        // Rebuilds the sent text with the next queued row appended before the closing ]} and
        // reuses the last sent row's time; its gzip size over 32 KiB shows the sender stopped at
        // the largest prefix that fits.
        long time = new JSONObject(sent).getJSONArray("events").getJSONArray(n - 1).getLong(0);
        String next = new JSONArray().put(time).put(JSONObject.NULL).put("").put("Blob").put(new JSONObject().put("b", blobs.get(n)).toString()).toString();
        assertTrue(gzipSize(sent.substring(0, sent.length() - 2) + "," + next + "]}") > 32 * 1024);
    }

    private static int gzipSize(String s) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream g = new java.util.zip.GZIPOutputStream(bos) {
            {
                // The anonymous subclass reaches the protected def field and sets best compression
                // before any data is written.
                def.setLevel(java.util.zip.Deflater.BEST_COMPRESSION);
            }
        }) {
            g.write(s.getBytes("UTF-8"));
        }
        // Read after the try block, because closing the stream writes the gzip trailer, so the
        // size covers the complete stream.
        return bos.size();
    }

    @Test
    public void pauseOverFiveMinutesEndsTheSessionInForegroundOrFromTheTimerInBackgroundAndAResumeStartsANewOne() throws Exception {
        app = AppHarness.start();
        long s0 = ShadowSystem.currentTimeMillis();
        // checkpoints at s0 + 1..6 min; paused at s0 + 1.5 min, resumed at s0 + 6.5 min
        tick(1);
        advance(30_000, "CheckpointTimer");
        app.controller.pause();
        advance(30_000, "CheckpointTimer");
        tick(4);
        advance(30_000, "CheckpointTimer");
        // Resuming after more than five paused minutes ends the old session as foreground, ending
        // at the last checkpoint at s0 + 6 min, that is s0/1000 + 360.
        app.controller.resume();
        JSONObject fg = session(rows("SessionEnd").get(0));
        assertEquals("foreground", fg.getString("type"));
        assertEquals(s0 / 1000, fg.getLong("startTime"));
        assertEquals(s0 / 1000 + 360, fg.getLong("endTime"));

        // a new session with a new timer; after 5 minutes in the background the timer ends it
        long s1 = ShadowSystem.currentTimeMillis();
        tick(1);
        advance(30_000, "CheckpointTimer");
        app.controller.pause();
        advance(30_000, "CheckpointTimer");
        tick(4);
        // Paused four and a half minutes at this point, so the timer has not yet ended the
        // session.
        assertEquals(1, rows("SessionEnd").size());
        // The tick at s1 + 7 min finds the pause past five minutes and ends the session at the
        // last checkpoint before it, s1 + 6 min.
        tick(1);
        JSONObject bg = session(rows("SessionEnd").get(1));
        assertEquals("background", bg.getString("type"));
        assertEquals(s1 / 1000, bg.getLong("startTime"));
        assertEquals(s1 / 1000 + 360, bg.getLong("endTime"));
        // No stored session start remains once the timer has ended the session.
        assertFalse(prefs().contains("xd.lobby.sessionstart"));

        // coming back starts a new session and timer, which the next start reports
        app.controller.resume();
        long s2 = ShadowSystem.currentTimeMillis();
        // Two minutes into the new session, so the restart reports it from s2 to s2 + 120 as a
        // startup end.
        tick(2);
        restart();
        JSONObject next = session(rows("SessionEnd").get(2));
        assertEquals("startup", next.getString("type"));
        assertEquals(s2 / 1000, next.getLong("startTime"));
        assertEquals(s2 / 1000 + 120, next.getLong("endTime"));
    }

    @Test
    public void timerSplitsSessionsAtMidnightAndEveryHalfHourForNewInstalls() throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        // Puts the clock 59 s before the next midnight, so the launch happens then and the first
        // tick at +60 s crosses midnight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(midnight - 59_000 - ShadowSystem.currentTimeMillis()));
        app = AppHarness.start();
        long s0 = ShadowSystem.currentTimeMillis();
        tick(1);
        JSONObject cross = session(rows("SessionEnd").get(0));
        assertEquals("cross_midnight", cross.getString("type"));
        assertEquals(s0 / 1000, cross.getLong("startTime"));
        // The cross-midnight end falls at the tick, one second past midnight.
        assertEquals(s0 / 1000 + 60, cross.getLong("endTime"));
        // The stored end preference reads 0 after the split; the default of -1 would show it
        // missing.
        assertEquals(0, prefs().getLong("xd.lobby.sessionend", -1));

        // 30 minutes into the new segment of a two-minute-old install: periodic
        long s1 = ShadowSystem.currentTimeMillis();
        // 29 ticks bring the new segment to 29 minutes, one short of the split.
        tick(29);
        assertEquals(1, rows("SessionEnd").size());
        tick(1);
        JSONObject periodic = session(rows("SessionEnd").get(1));
        assertEquals("periodic", periodic.getString("type"));
        assertEquals(s1 / 1000, periodic.getLong("startTime"));
        assertEquals(s1 / 1000 + 1800, periodic.getLong("endTime"));
        // an install three days old gets no periodic split
        prefs().edit().putLong(CordovaAnalytics.FIRST_LAUNCH_TIME_PREF_KEY, ShadowSystem.currentTimeMillis() / 1000 - 3 * 24 * 3600).commit();
        tick(31);
        assertEquals(2, rows("SessionEnd").size());
    }
}
