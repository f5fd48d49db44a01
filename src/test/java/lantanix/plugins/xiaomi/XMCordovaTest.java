/*
 * Tests the agreement screen and the XMCordova plugin against the SDK object, whose fields the
 * tests set to choose its answers (userAgreed, loginCode, exitCode, payNext) and read to check
 * what the plugin passed (lastOrder). getInstance hands every test the same object, so its fields
 * are reset before each test. Agreement tests check the document links, decline, accept, the
 * stored preference and the analytics start; plugin tests read answers and listener events through
 * AppHarness.
 */
package lantanix.plugins.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import lantanix.app.AppHarness;
import lantanix.app.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XMCordovaTest {
	private final MiCommplatform sdk = MiCommplatform.getInstance();

	/** The agreement screen with its asset missing, as in a build without privacy_agreement.txt. */
	public static class WithoutAsset extends UserAgreementActivity {
		@Override
		public String LoadData(String inFile) {
			// Prefixing the asset name makes every asset lookup miss, so the screen behaves as if
			// the agreement text were absent.
			return super.LoadData("missing-" + inFile);
		}
	}

	@Before
	public void resetSdk() {
		// Defaults every test starts from; exitCode 10001 is the value with which a back press
		// finishes MainActivity.
		sdk.userAgreed = false;
		sdk.loginCode = 0;
		sdk.exitCode = 10001;
	}

	private static <T extends View> T view(UserAgreementActivity a, String id) {
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	/** ACRAApplication.initAnalytics ran in this app: the crash reporter holds its context. */
	private static boolean analyticsStartedIn(UserAgreementActivity a) {
		// Compares by identity: the crash reporter must hold this very application context.
		return CrashReport.getContext() == a.getApplicationContext();
	}

	private static String listen(AppHarness app) {
		// The returned callback id receives every plugin event as a kept answer; its value is an
		// array of event name and data.
		return app.exec("XMCordova", "setEventListener", "[]");
	}

	@Test
	public void agreementLinksDeclineAndAccept() throws Exception {
		UserAgreementActivity a = AppHarness.launch().get();
		TextView text = view(a, "editTextAgreement");
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		// Exactly two links are expected in the agreement text; the loop below relies on indexes 0
		// and 1.
		assertEquals(2, links.length);
		View layer = view(a, "onlineDocViewLayer");
		WebView doc = view(a, "online_doc_webview");
		String[] urls = new String[2];
		for (int i = 0; i < 2; i++) {
			links[i].onClick(text);
			urls[i] = shadowOf(doc).getLastLoadedUrl();
			assertTrue(urls[i], urls[i].startsWith("file:///android_asset/docs/"));
			// LoadData confirms that the asset behind each loaded URL really exists.
			assertNotNull(urls[i], a.LoadData(urls[i].substring("file:///android_asset/".length())));
		}
		assertEquals(View.VISIBLE, layer.getVisibility());
		WebViewClient client = shadowOf(doc).getWebViewClient();
		// An outside URL is taken over, returning true, and not loaded, so the last loaded URL
		// stays the policy.
		assertTrue(client.shouldOverrideUrlLoading(doc, "https://example.com/elsewhere.html"));
		assertEquals(urls[1], shadowOf(doc).getLastLoadedUrl());
		// the policy's link to the user agreement, as the WebView resolves it against the policy
		String href = a.LoadData("docs/privacy_policy.html").replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		// Resolves the href against the policy's directory, as the WebView would; the screen is
		// expected to load the first link's document.
		assertTrue(client.shouldOverrideUrlLoading(doc, urls[1].substring(0, urls[1].lastIndexOf('/') + 1) + href));
		assertEquals(urls[0], shadowOf(doc).getLastLoadedUrl());
		// Back first closes the document layer and must not finish the launcher.
		a.onBackPressed();
		assertEquals(View.INVISIBLE, layer.getVisibility());
		assertFalse(a.isFinishing());

		a.onDecline(null);
		assertEquals("需同意才能进入游戏", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
		assertFalse(sdk.userAgreed);
		assertFalse(analyticsStartedIn(a));

		a.onAccept(null);
		assertTrue(analyticsStartedIn(a));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(UserAgreementActivity.STATUS_STORAGE_KEY, false));
		assertTrue(sdk.userAgreed);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the system finishes the launcher once MainActivity covers it: nothing of it stays behind
		assertTrue((a.getPackageManager().getActivityInfo(a.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		// Cleared so the next assertion shows the second launch sets it again from the stored
		// preference alone.
		sdk.userAgreed = false;
		UserAgreementActivity again = AppHarness.launch().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sdk.userAgreed);
	}

	@Test
	public void withoutTheAgreementTextTheAppGoesOnUnasked() {
		UserAgreementActivity a = Robolectric.buildActivity(WithoutAsset.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(sdk.userAgreed);
		// The agreement is passed to the SDK, yet nothing is stored, so the screen would be tried
		// again on the next start.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean(UserAgreementActivity.STATUS_STORAGE_KEY, false));
	}

	@Test
	public void initAnswersAndEventsGoToTheListenerUntilAPageReset() throws Exception {
		AppHarness app = AppHarness.start();
		assertTrue(app.await(app.exec("XMCordova", "init", "[]")).ok);
		String events = listen(app);
		app.exec("XMCordova", "login", "[]");
		// The login event arrives on the listener's callback, not on the login call's own
		// callback.
		assertEquals("onLogin", app.await(events).array().getString(0));
		app.plugins.onReset();
		app.exec("XMCordova", "login", "[]");
		app.idle(100);
		// After the reset the old listener gets nothing more, even after 100 ms of looper time.
		assertEquals(1, app.answersOf(events).size());
		String again = listen(app);
		app.exec("XMCordova", "login", "[]");
		// Only the listener registered after the reset receives the event, as a kept answer.
		assertTrue(app.await(again).keep);
		assertEquals(1, app.answersOf(events).size());
	}

	@Test
	public void loginReportsTheAccountOrTheFailure() throws Exception {
		AppHarness app = AppHarness.start();
		String events = listen(app);
		app.exec("XMCordova", "login", "[{\"userAgreementAccepted\":true}]");
		JSONArray event = app.await(events).array();
		assertTrue(sdk.userAgreed);
		assertEquals("onLogin", event.getString(0));
		JSONObject data = event.getJSONObject(1);
		assertEquals("xiaomi", data.getString("sdkName"));
		assertEquals("2882303761520000001", data.getString("appid"));
		assertFalse(data.getString("uid").isEmpty());
		assertFalse(data.getString("session").isEmpty());

		// Two failing login codes are both expected to map to errCode "-401", told apart only by
		// errMessage.
		sdk.loginCode = -12;
		app.exec("XMCordova", "login", "[]");
		// The count 2 waits for this callback's second event, the first being the earlier login.
		event = app.await(events, 2, 10).array();
		assertEquals("onError", event.getString(0));
		assertEquals("-401", event.getJSONObject(1).getString("errCode"));
		assertEquals("MI_XIAOMI_PAYMENT_ERROR_CANCEL", event.getJSONObject(1).getString("errMessage"));
		sdk.loginCode = -102;
		app.exec("XMCordova", "login", "[]");
		event = app.await(events, 3, 10).array();
		assertEquals("-401", event.getJSONObject(1).getString("errCode"));
		assertEquals("MI_ERROR_LOGIN", event.getJSONObject(1).getString("errMessage"));
	}

	@Test
	public void purchaseEndsUnpaidUnlessTheTestPaysOrCancels() throws Exception {
		AppHarness app = AppHarness.start();
		AppHarness.Answer answer = app.await(app.exec("XMCordova", "purchase", "[{\"cpOrderId\":\"o1\",\"productCode\":\"gem\"}]"));
		assertFalse(answer.ok);
		// By default the SDK leaves the payment unpaid, which the plugin answers as a failure
		// array [-220, PAY_UNPAID].
		assertEquals(-220, answer.array().getInt(0));
		assertEquals(MiCommplatform.PAY_UNPAID, answer.array().getInt(1));
		assertEquals("cpOrderId=o1 cpUserInfo=null productCode=gem count=1 amount=0", sdk.lastOrder.toString());

		sdk.payNext(0);
		// payNext chooses the result of the next payment only; 0 makes it succeed with the plain
		// string ok.
		answer = app.await(app.exec("XMCordova", "purchase", "[{\"cpOrderId\":\"o2\",\"cpUserInfo\":\"u\",\"amount\":600}]"));
		assertTrue(answer.ok);
		assertEquals("ok", answer.value);
		assertEquals("cpOrderId=o2 cpUserInfo=u productCode=null count=0 amount=600", sdk.lastOrder.toString());

		sdk.payNext(-18004);
		// The array order form; the expected order carries cpOrderId o3, amount 600 and the appid
		// as cpUserInfo, with productCode left null.
		answer = app.await(app.exec("XMCordova", "purchase", "[[\"gem\",\"o3\",\"600\"]]"));
		assertFalse(answer.ok);
		assertEquals(-210, answer.array().getInt(0));
		assertEquals("支付取消", answer.array().getString(1));
		assertEquals("cpOrderId=o3 cpUserInfo=2882303761520000001 productCode=null count=0 amount=600", sdk.lastOrder.toString());

		assertFalse(app.await(app.exec("XMCordova", "purchase", "[{\"amount\":600}]")).ok);
		assertFalse(app.await(app.exec("XMCordova", "purchase", "[[\"gem\",\"o4\",\"6.5\"]]")).ok);
		// Splitting on = or space puts the order id at index 1; it is still o3, so neither invalid
		// order reached the SDK.
		assertEquals("o3", sdk.lastOrder.toString().split("[= ]")[1]);
	}

	@Test
	public void exitAndBackFinishOnlyWhenConfirmed() throws Exception {
		AppHarness app = AppHarness.start();
		app.exec("XMCordova", "init", "[]");
		sdk.exitCode = 10002;
		// With exitCode 10002 the exit call answers ok, yet the back press below must not finish
		// the activity.
		assertTrue(app.await(app.exec("XMCordova", "exit", "[]")).ok);
		app.activity.getOnBackPressedDispatcher().onBackPressed();
		assertFalse(app.activity.isFinishing());
		sdk.exitCode = 10001;
		app.activity.getOnBackPressedDispatcher().onBackPressed();
		// Only with exitCode 10001 does the back press finish MainActivity.
		assertTrue(app.activity.isFinishing());
	}
}
