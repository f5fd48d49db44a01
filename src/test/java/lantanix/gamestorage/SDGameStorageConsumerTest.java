/*
 * Tests the SDGameStorageConsumer plugin, which reads another app's game saves for the page. The
 * tests register a provider app in Robolectric's package manager, either through its content
 * provider or, lacking one, only through its activity, whose result the test delivers back by
 * hand. Shared static settings of SDGameStorageData steer what the provider accepts and reports,
 * and every answer is checked by its data or its errCode.
 */
package lantanix.gamestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import lantanix.app.AppHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SDGameStorageConsumerTest {
    private static final String SERVICE = "SDGameStorageConsumer";
    private static final String PROVIDER_APP = "lantanix.gamedata";
    /**
     * Copies the static value when JUnit creates the instance for a test, so the After method can
     * put it back whatever the test changed.
     */
    private final String acceptedAuth = SDGameStorageData.acceptedAuth;
    private static final ComponentName ACTIVATOR = new ComponentName(PROVIDER_APP, SDGameStorageActivator.class.getName());
    private AppHarness app;

    /**
     * The two statics outlive each test, so without this reset a changed auth would leak into the
     * next test.
     */
    @After
    public void restoreProviderSettings() {
        SDGameStorageData.acceptedAuth = acceptedAuth;
        SDGameStorageData.reportedAuth = null;
    }

    private ShadowPackageManager packages() {
        return shadowOf(app.activity.getPackageManager());
    }

    /** Installs the provider app packageName with its provider at sdgamestorage.authorityOf; returns the provider. */
    private SDGameStorageProvider installProvider(String packageName, String authorityOf) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = packageName;
        info.name = SDGameStorageProvider.class.getName();
        // The authority comes from authorityOf, not packageName, so a test can put a provider of
        // another package at the provider app's expected authority.
        info.authority = "sdgamestorage." + authorityOf;
        info.exported = true;
        packages().addOrUpdateProvider(info);
        // The intent filter on action lantanix.sdgamestorage is what lets a query by that action
        // find the provider; without it getDataProviders would list nothing.
        packages().addIntentFilterForProvider(new ComponentName(packageName, info.name), new IntentFilter("lantanix.sdgamestorage"));
        return Robolectric.buildContentProvider(SDGameStorageProvider.class).create(info).get();
    }

    /** The provider app's own game saves a file for a user. */
    private static void save(SDGameStorageProvider provider, String file, String userId, String data) {
        ContentValues values = new ContentValues();
        values.put("file", file);
        values.put("userid", userId);
        values.put("data", data);
        // The modified column is stored as null, which is why the read row later carries only
        // data.
        values.putNull("modified");
        provider.insert(Uri.parse("content://sdgamestorage." + PROVIDER_APP + "/gamedata"), values);
    }

    private String getData(String file, String userId) {
        // Builds the exec arguments; for example getData("slot1", "u1") sends
        // ["lantanix.gamedata", "slot1", ["data", "modified"], "u1"].
        return app.exec(SERVICE, "getData", "[\"" + PROVIDER_APP + "\", \"" + file + "\", [\"data\", \"modified\"], \"" + userId + "\"]");
    }

    /**
     * Waits for the first answer, requires it to be a failure, and reads the errCode from its JSON
     * payload.
     */
    private int errCode(String callbackId) throws Exception {
        AppHarness.Answer answer = app.await(callbackId);
        assertFalse(answer.ok);
        return answer.json().getInt("errCode");
    }

    /** Waits for the app to start the provider app's activity; returns its request. */
    private Intent activityRequest() throws Exception {
        // Polls about five seconds at most: 500 rounds, each advancing the looper clock by 10 ms
        // and sleeping 10 ms of real time. Each poll takes the started intent off the queue, so
        // intents for other components are dropped.
        for (int i = 0; i < 500; i++) {
            ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
            if (started != null && ACTIVATOR.equals(started.intent.getComponent())) {
                return started.intent;
            }
            app.idle(10);
            Thread.sleep(10);
        }
        throw new AssertionError("the provider app's activity was not started");
    }

    /** Runs the provider app's activity for the app's next request and hands its result back. */
    private void answerThroughActivity() throws Exception {
        Intent request = activityRequest();
        // The activator runs with the app's own request intent; its result code and intent go back
        // through receiveResult with that same intent, which is how the app's activity matches the
        // result to its request.
        ShadowActivity activator = shadowOf(Robolectric.buildActivity(SDGameStorageActivator.class, request).setup().get());
        shadowOf(app.activity).receiveResult(request, activator.getResultCode(), activator.getResultIntent());
    }

    @Test
    public void getDataProvidersListsTheProviderApps() throws Exception {
        app = AppHarness.start();
        installProvider(PROVIDER_APP, PROVIDER_APP);
        // The answer is a JSON array of package names, here exactly the one installed provider
        // app.
        assertEquals("[\"" + PROVIDER_APP + "\"]", app.await(app.exec(SERVICE, "getDataProviders", "[]")).array().toString());
    }

    @Test
    public void getDataAnswersTheRowsNonNullColumnsAndChecksTheProvidersAuth() throws Exception {
        app = AppHarness.start();
        save(installProvider(PROVIDER_APP, PROVIDER_APP), "slot1", "u1", "{\"level\":7}");
        JSONObject row = app.await(getData("slot1", "u1")).json();
        // One key only: the null modified column is left out of the row.
        assertEquals(1, row.length());
        assertEquals("{\"level\":7}", row.getString("data"));

        // A file never saved is expected to fail with -3.
        assertEquals(-3, errCode(getData("slot2", "u1")));
        // Setting reportedAuth makes the provider report a different auth, which the plugin is
        // expected to reject with -5.
        SDGameStorageData.reportedAuth = "another request";
        assertEquals(-5, errCode(getData("slot1", "u1")));
    }

    @Test
    public void anAnswerSignedForAnotherPackageIsRefused() throws Exception {
        app = AppHarness.start();
        // another app that holds the key answers at the provider app's authority
        save(installProvider("lantanix.othergame", PROVIDER_APP), "slot1", "u1", "{}");
        // The row exists, yet the answer comes from a provider of another package, so it is
        // expected to be refused with -5.
        assertEquals(-5, errCode(getData("slot1", "u1")));
    }

    @Test
    public void withoutAProviderTheActivityAnswersAndItsResultCodesMap() throws Exception {
        app = AppHarness.start();
        // Only the activity is registered, so the plugin has no provider to query and must ask
        // through the activity.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PROVIDER_APP;
        activity.name = ACTIVATOR.getClassName();
        activity.exported = true;
        packages().addOrUpdateActivity(activity);
        // the provider app's game saved through its provider, which is not reachable here
        save(Robolectric.buildContentProvider(SDGameStorageProvider.class).create("sdgamestorage.offline").get(),
                "slot1", "u1", "{\"coins\":5}");

        // Each call is answered by answerThroughActivity before its answer is awaited, since the
        // answer only comes back with the activity result.
        String call = getData("slot1", "u1");
        answerThroughActivity();
        JSONObject row = app.await(call).json();
        assertEquals(1, row.length());
        assertEquals("{\"coins\":5}", row.getString("data"));

        call = getData("slot1", "u2");
        answerThroughActivity();
        // A user with no row for a stored file is expected to give -6, while an unsaved file gives
        // -3.
        assertEquals(-6, errCode(call));
        call = getData("slot9", "u1");
        answerThroughActivity();
        assertEquals(-3, errCode(call));
        // Changing acceptedAuth makes the activity refuse the request, which the plugin is
        // expected to report as -4.
        SDGameStorageData.acceptedAuth = "only another game";
        call = getData("slot1", "u1");
        answerThroughActivity();
        assertEquals(-4, errCode(call));
        // the user leaves the provider app's activity without an answer
        call = getData("slot1", "u1");
        // A cancelled result with no data intent is expected to map to -2.
        shadowOf(app.activity).receiveResult(activityRequest(), Activity.RESULT_CANCELED, null);
        assertEquals(-2, errCode(call));
    }
}
