/*
 * Tests the TBMiCordova ad plugin end to end, from JavaScript actions through the ToBid and Mimo
 * SDK layers and the Mimo adapters. The suite covers deferred init, rewarded video, interstitials,
 * native interstitials, banners, splash, chapter storage and error translation. init starts a
 * fresh AppHarness app, registers the events callback and sends the plugin config. Readiness is
 * read from the readystatechange answers on that callback. Static fields on MimoAdService set the
 * outcome of the next load or play. Results are checked through callback answers, the view tree,
 * analytics listeners and rows in the analytics.db database.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.ad.nativead.view.DirectDownloadView;
import com.miui.zeus.mimo.sdk.ad.reward.RewardVideoAdActivityNewPE;
import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.banner.TBVivaBannerView;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import cordova.plugins.ads.ADPluginBase.ADN_ID;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import lantanix.app.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The ad plugin from JavaScript through ToBid's and Mimo's stand-ins to the project's Mimo adapters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TBMiCordovaTest {
	/**
	 * Name the plugin is registered under.
	 */
	static final String SERVICE = "TBMiCordova";
	AppHarness app;
	/**
	 * Callback id of setADEventsListener; every ad event arrives as one more answer on it.
	 */
	String events;

	/** Starts the app and inits the plugin; returns the init call's callback id. */
	String init(String units) throws Exception {
		app = AppHarness.start();
		// The events callback is registered before init so that the readiness events init triggers
		// are captured.
		events = app.exec(SERVICE, "setADEventsListener", "[]");
		// units must be JSON object text; it is concatenated into the config unchanged.
		return app.exec(SERVICE, "adsPluginInit", "[{\"Init\":{\"tobid_app_id\":\"app1\"},\"Units\":" + units + "}]");
	}

	/** The readystatechange events so far, as "unitId=isReady". */
	List<String> ready() {
		List<String> list = new ArrayList<>();
		for (AppHarness.Answer answer : app.answersOf(events)) {
			// Each event answer is an array of the event name and a data object.
			JSONObject data = answer.array().optJSONObject(1);
			if (answer.array().optString(0).equals("readystatechange")) list.add(data.optString("adUnitId") + "=" + data.optBoolean("isReady"));
		}
		return list;
	}

	/** Waits until the last readystatechange of the unit is the given one. */
	void awaitReady(String state) throws Exception {
		// The prefix keeps the '=', so "rv1=true" gives "rv1=" and "rv10=" states do not match.
		String unit = state.substring(0, state.indexOf('=') + 1);
		// Up to 500 rounds of 10 ms of looper time plus 10 ms of real time, about 5 s, for work
		// done on other threads.
		for (int i = 0; i < 500 && !state.equals(last(unit)); i++) {
			app.idle(10);
			Thread.sleep(10);
		}
		// The message is the whole readiness history, to show what arrived instead.
		assertEquals(ready().toString(), state, last(unit));
	}

	String last(String unit) {
		// Stays null if the unit never reported readiness.
		String last = null;
		for (String state : ready()) if (state.startsWith(unit)) last = state;
		return last;
	}

	/** Opens the screen the app asked for last, as Android would. */
	ActivityController<RewardVideoAdActivityNewPE> playerScreen() {
		// getNextStartedActivity consumes the intent, so each call opens the screen for the most
		// recent play only.
		return Robolectric.buildActivity(RewardVideoAdActivityNewPE.class, shadowOf(app.activity).getNextStartedActivity()).setup();
	}

	void closePlayer(ActivityController<RewardVideoAdActivityNewPE> player) {
		// Lets the player finish its pending work before back is pressed and the lifecycle is
		// taken down.
		app.idle(100);
		player.get().onBackPressed();
		player.pause().stop().destroy();
	}

	/** The analytics records of one kind, oldest first. */
	List<JSONObject> records(String eventId) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		// Flag 0 opens the database read-write; rows are ordered by rowid, which is insertion
		// order.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.activity.getDatabasePath("analytics.db").getPath(), null, 0);
				Cursor c = db.query("events", new String[]{"data"}, "eventID=?", new String[]{eventId}, null, null, "rowid")) {
			while (c.moveToNext()) list.add(new JSONObject(c.getString(0)));
		}
		return list;
	}

	static View byTag(View root, String tag) {
		return Util.getViewByTag((ViewGroup) root, tag);
	}

	static View byText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matches visible text or content description; returns the first match, or null if there
		// is none.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	static void savePng(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Screens go under the buildDir system property, or target when it is unset.
		File dir = new File(System.getProperty("buildDir", "target"), "screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void delayedInitRunsAtTheNextActionThenPreloadsAndReplays() throws Exception {
		app = AppHarness.start();
		// With DelayInit the init is held back, and it is sent here before the events listener
		// exists.
		String init = app.exec(SERVICE, "adsPluginInit", "[{\"DelayInit\":true,\"Init\":{\"tobid_app_id\":\"app1\"},\"Units\":{\"RewardedVideo\":\"rv1\",\"Interstitial\":\"it1\"}}]");
		events = app.exec(SERVICE, "setADEventsListener", "[]");
		app.idle(2000);
		// Two seconds of looper time pass with no answer and no Mimo SDK log, so nothing has run
		// yet.
		assertTrue(app.answers.isEmpty());
		assertTrue(ShadowLog.getLogsForTag(MimoAdService.TAG).isEmpty());

		// The first action after a delayed init runs the held-back init first.
		String load = app.exec(SERVICE, "preloadVideo", "[\"rv1\"]");
		assertTrue(app.await(load).ok);
		// the deferred init call is answered once it has run
		assertTrue(app.await(init).ok);
		// The SDK's first log line shows init ran with the configured app id.
		assertTrue(ShadowLog.getLogsForTag(MimoAdService.TAG).get(0).msg.startsWith("init app1 "));
		awaitReady("rv1=true");
		// Both configured units are preloaded after the deferred init.
		awaitReady("it1=true");
		String again = app.exec(SERVICE, "adsPluginInit", "[{}]");
		// A second init with an empty config is still answered ok.
		assertTrue(app.await(again).ok);

		// a false value removes the unit rather than naming one
		String set = app.exec(SERVICE, "adsSetUnitIDs", "[{\"Interstitial\":false,\"RewardedVideo\":\"rv2\"}]");
		assertTrue(app.await(set).ok);
		awaitReady("rv2=true");
		assertFalse(ready().toString().contains("false="));
	}

	@Test
	public void rewardedVideoPaysOnlyARewardedCloseAndTimesOut() throws Exception {
		List<Object[]> impressions = new ArrayList<>();
		ADPluginBase.IADAnalyticsListener listener = new ADPluginBase.IADAnalyticsListener() {
			public void onImpression(ADN_ID adn, String adnUnit, ADN_ID media, String mediaUnit) {
			}

			public void onImpression(ADN_ID adn, String adnUnit, ADN_ID media, String mediaUnit, String bidType, double cpm) {
				impressions.add(new Object[]{adn, adnUnit, media, mediaUnit, bidType});
			}

			public void onClick(ADN_ID adn, String adnUnit, ADN_ID media, String mediaUnit) {
			}
		};
		// The listener is registered globally, so it is unregistered below before the assertions,
		// to stay out of other tests.
		ADPluginBase.RegisterADAnalyticsListener(listener);
		init("{\"RewardedVideo\":\"rv1\"}");
		awaitReady("rv1=true");

		String play = app.exec(SERVICE, "playAD", "[\"rv1\"]");
		ActivityController<RewardVideoAdActivityNewPE> player = playerScreen();
		// one play at a time
		String second = app.exec(SERVICE, "playAD", "[\"rv1\"]");
		// While a play is open, another play is answered -3 at once.
		assertEquals(-3, ((Number) app.await(second).value).intValue());
		// Readiness went false, then true once loaded, then false when the play took the ad.
		assertEquals("[rv1=false, rv1=true, rv1=false]", ready().toString());
		// Set while the first video is open, so it affects the video loaded after this close; this
		// play still pays.
		MimoAdService.nextNoReward = true;
		closePlayer(player);
		assertTrue(app.await(play).ok);
		ADPluginBase.UnregisterADAnalyticsListener(listener);
		assertEquals(1, impressions.size());
		// One impression, naming the Mimo unit, the ToBid unit and the bid type.
		assertEquals("[MIMO, rv1, TOBID, rv1, RewardedVideo]", java.util.Arrays.toString(impressions.get(0)));

		// the same ad object loads the next video: closed without the reward, the play is cancelled
		awaitReady("rv1=true");
		play = app.exec(SERVICE, "playAD", "[\"rv1\"]");
		player = playerScreen();
		// Set while the second video is open, so it affects the next load, as with nextNoReward
		// above.
		MimoAdService.nextPlayErrorCode = 700680;
		closePlayer(player);
		// This close without a reward cancels the play with -4.
		assertEquals(-4, ((Number) app.await(play).value).intValue());

		// the next video fails to play: the play answers the translated code
		awaitReady("rv1=true");
		play = app.exec(SERVICE, "playAD", "[\"rv1\"]");
		// The failed play is translated from 700680 to -2, the same code mapping used for native
		// loads.
		assertEquals(-2, ((Number) app.await(play).value).intValue());

		// the new ad object loads nothing: the play waits for its timeout
		MimoAdService.nextErrorCode = 700650;
		// The next load fails, so the play gets no ad and ends with -1 when its timeout runs out.
		play = app.exec(SERVICE, "playAD", "[\"rv1\",{\"timeout\":1}]");
		assertEquals(-1, ((Number) app.await(play).value).intValue());

		List<JSONObject> cache = records("ADCacheEfficiency");
		// The first play found a cached ad and the last one did not.
		assertEquals("1", cache.get(0).getString("isCached"));
		assertEquals("0", cache.get(cache.size() - 1).getString("isCached"));
		List<JSONObject> results = records("ADPlayResult");
		assertEquals("1", results.get(0).getString("isSuccess"));
		assertEquals("0", results.get(results.size() - 1).getString("isSuccess"));
		JSONObject impression = records("ADImpression").get(0);
		assertEquals("mimo", impression.getString("network"));
		assertEquals("tobid", impression.getString("aggregator"));
		assertEquals("rv1", impression.getString("aggregatorUnit"));
	}

	@Test
	public void interstitialShowsAndAnswersOnClose() throws Exception {
		// No units, so only the interstitial preloaded below exists.
		String call = init("{}");
		assertTrue(app.await(call).ok);
		String load = app.exec(SERVICE, "preloadInterstitialAd", "[{\"adUnitId\":\"it1\"}]");
		assertTrue(app.await(load).ok);
		assertEquals("it1=true", last("it1="));

		String play = app.exec(SERVICE, "interstitialAd", "[{\"adUnitId\":\"it1\"}]");
		app.idle(100);
		// Showing the ad takes it, so the unit reports not ready.
		assertEquals("it1=false", last("it1="));
		View content = app.activity.findViewById(android.R.id.content);
		View close = byText(content, "close");
		// The play is answered only when the ad closes, not when it shows.
		assertTrue(app.answersOf(play).isEmpty());
		close.performClick();
		assertTrue(app.await(play).ok);
		assertNull(byText(content, "close"));

		// the closed placement loads again three seconds later, on the main looper
		app.idle(3100);
		assertEquals("it1=true", last("it1="));
	}

	@Test
	public void nativeInterstitialRendersButtonsDebugTextAndCloses() throws Exception {
		List<String> clicks = new ArrayList<>();
		ADPluginBase.IADAnalyticsListener listener = new ADPluginBase.IADAnalyticsListener() {
			public void onImpression(ADN_ID adn, String adnUnit, ADN_ID media, String mediaUnit) {
			}

			public void onImpression(ADN_ID adn, String adnUnit, ADN_ID media, String mediaUnit, String bidType, double cpm) {
			}

			public void onClick(ADN_ID adn, String adnUnit, ADN_ID media, String mediaUnit) {
				clicks.add(adn + " " + adnUnit + " " + media + " " + mediaUnit);
			}
		};
		ADPluginBase.RegisterADAnalyticsListener(listener);
		init("{}");
		// Two buttons: the first carries object data and closes the ad; the second carries string
		// data and does not.
		String play = app.exec(SERVICE, "interstitialAd",
				"[{\"nativeAdUnitId\":\"n1\",\"buttons\":[{\"text\":\"领取奖励\",\"data\":{\"go\":1},\"close\":true},{\"text\":\"更多游戏\",\"data\":\"more\"}]}]");
		app.idle(500);
		View root = app.activity.findViewById(android.R.id.content);
		TextView title = (TextView) byTag(root, "txtTitle");
		assertFalse(title.getText().toString().isEmpty());
		assertEquals(View.VISIBLE, byTag(root, "appImage").getVisibility());
		assertFalse(((TextView) byTag(root, "CTAButton")).getText().toString().isEmpty());
		// The first button's text goes into the promotion button.
		assertEquals("领取奖励", ((TextView) byTag(root, "btnPromotionText")).getText().toString());
		savePng(app.activity, "native-interstitial");

		// A click on the download view reaches the analytics click listener with both network
		// units.
		byClass(root, DirectDownloadView.class).performClick();
		app.idle(100);
		ADPluginBase.UnregisterADAnalyticsListener(listener);
		assertEquals("[MIMO n1 TOBID n1]", clicks.toString());
		assertEquals("Interstitial", records("ADImpression").get(0).getString("type"));

		View support = byTag(root, "txtContactSupport");
		View debug = byTag(root, "txtDebugInfo");
		// Nine taps on the support text leave the debug text hidden; the tenth shows it.
		for (int i = 0; i < 9; i++) support.performClick();
		assertEquals(View.GONE, debug.getVisibility());
		support.performClick();
		assertEquals(View.VISIBLE, debug.getVisibility());
		// Debug text lists the aggregator unit, then the network unit.
		assertEquals("[tobid]n1\n[mimo]n1", ((TextView) debug).getText().toString());

		byTag(root, "btnLinkText").performClick();
		app.idle(100);
		// The button without close does not answer the play.
		assertTrue(app.answersOf(play).isEmpty());
		byTag(root, "btnPromotionText").performClick();
		assertTrue(app.await(play).ok);
		List<AppHarness.Answer> ui = app.answersOf(events);
		// Each button click sends a uiclick event with that button's data, in click order: "more"
		// first, then the object.
		assertEquals("[\"uiclick\",\"more\"]", ui.get(ui.size() - 2).array().toString());
		assertEquals("[\"uiclick\",{\"go\":1}]", ui.get(ui.size() - 1).array().toString());

		// a template ad is shown as the express view; the close button closes it
		TBVivaAd.sharedAds().nativeAdTypes.put("n2", 1);
		play = app.exec(SERVICE, "interstitialAd", "[{\"nativeAdUnitId\":\"n2\"}]");
		app.idle(500);
		ViewGroup content = (ViewGroup) byTag(root, "NativeADContentContainer");
		assertEquals(1, content.getChildCount());
		assertNull(byTag(content, "txtTitle"));
		// its creative is asked for the card's width, not the screen's
		assertEquals(content.getWidth(), ((View) byText(content, "close").getParent()).getWidth());
		byTag(root, "NativeADCloseButton").performClick();
		assertTrue(app.await(play).ok);
		// The close button answers the play and empties the container.
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void nativeLoadErrorsAreTranslated() throws Exception {
		init("{}");
		// Pairs of load error code and answered code: 700000 gives -1, 700680 gives -2, and any
		// other code, such as 5, gives -3.
		int[][] codes = {{700000, -1}, {700680, -2}, {5, -3}};
		for (int[] code : codes) {
			MimoAdService.nextErrorCode = code[0];
			// Each unit id is new, so each pair triggers a fresh load that picks up the error code
			// just set.
			String load = app.exec(SERVICE, "preloadInterstitialAd", "[{\"nativeAdUnitId\":\"e" + code[0] + "\"}]");
			assertEquals(code[1], ((Number) app.await(load).value).intValue());
		}
		// a play asked before its load fails gets the load's error
		MimoAdService.nextErrorCode = 700000;
		String play = app.exec(SERVICE, "interstitialAd", "[{\"nativeAdUnitId\":\"p1\"}]");
		// The play is asked before the load has finished, and it is answered with the load's
		// translated error.
		assertEquals(-1, ((Number) app.await(play).value).intValue());
	}

	@Test
	public void bannerShowsAtTheBottomHidesAndWaitsOutItsCooldown() throws Exception {
		init("{}");
		ADPluginBase plugin = (ADPluginBase) app.plugins.getPlugin(SERVICE);
		// A one-unit cooldown, which the 1100 ms sleep below outlasts.
		plugin.setBannerCooldown(1);
		app.exec(SERVICE, "showBanner", "[{\"adUnitId\":\"b1\"}]");
		app.idle(500);
		View content = app.activity.findViewById(android.R.id.content);
		TBVivaBannerView banner = (TBVivaBannerView) byClass(content, TBVivaBannerView.class);
		assertNotNull(banner);
		int[] at = new int[2];
		int[] contentAt = new int[2];
		banner.getLocationInWindow(at);
		content.getLocationInWindow(contentAt);
		// The banner's bottom edge lines up with the content's bottom edge, within a twentieth of
		// the content height.
		assertEquals(contentAt[1] + content.getHeight(), at[1] + banner.getHeight(), content.getHeight() / 20);
		savePng(app.activity, "banner");

		app.exec(SERVICE, "hideBanner", "[]");
		app.idle(100);
		// Hiding detaches the banner; showing again reattaches it.
		assertNull(banner.getParent());
		app.exec(SERVICE, "showBanner", "[{\"adUnitId\":\"b1\"}]");
		app.idle(100);
		assertNotNull(banner.getParent());

		// dismissed by the user: shows are dropped until the cooldown ends
		byText(banner, "close").performClick();
		app.exec(SERVICE, "hideBanner", "[]");
		app.exec(SERVICE, "showBanner", "[{\"adUnitId\":\"b1\"}]");
		app.idle(100);
		assertNull(banner.getParent());
		Thread.sleep(1100);
		app.exec(SERVICE, "showBanner", "[{\"adUnitId\":\"b1\"}]");
		app.idle(100);
		// The same banner object is reused after the cooldown.
		assertSame(banner, byClass(content, TBVivaBannerView.class));
	}

	static View byClass(View root, Class<?> type) {
		// Depth-first, in pre-order, with the root itself included; returns null if nothing
		// matches.
		if (type.isInstance(root)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = byClass(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		}
		return null;
	}

	@Test
	public void splashShowsOnResumeAndAtInitBeforeQueuedActions() throws Exception {
		init("{}");
		// Sets the splash unit; after a pause longer than two seconds, resuming shows the splash.
		app.exec(SERVICE, "updateSplashUnitID", "[\"s1\",1]");
		app.controller.pause();
		Thread.sleep(2100);
		app.controller.resume();
		app.idle(100);
		View content = app.activity.findViewById(android.R.id.content);
		byText(content, "skip").performClick();
		// Skipping removes the splash from the screen.
		assertNull(byText(content, "skip"));

		// the next start shows it before the actions sent before init run
		app = AppHarness.start();
		// Sent before init, so it is queued.
		String load = app.exec(SERVICE, "preloadVideo", "[\"rv1\"]");
		app.exec(SERVICE, "adsPluginInit", "[{}]");
		app.idle(2000);
		content = app.activity.findViewById(android.R.id.content);
		// The queued preload waits behind the splash shown at init and is answered only after the
		// splash is skipped.
		assertTrue(app.answersOf(load).isEmpty());
		byText(content, "skip").performClick();
		assertTrue(app.await(load).ok);
	}

	@Test
	public void chapterIsKeptUnderItsKey() throws Exception {
		app = AppHarness.start();
		app.exec(SERVICE, "setChapter", "[7,\"lobby\"]");
		// The chapter is also kept in the static field.
		assertEquals(7, ADPluginBase.chapter);
		ADPluginBase.chapter = 0;
		app.exec(SERVICE, "setChapter", "[0,\"lobby\"]");
		// A zero chapter does not overwrite the value; the saved value for the key is restored
		// instead.
		assertEquals(7, ADPluginBase.chapter);
		// Saved as JSON under the key, in the ads_conditional_data preferences.
		assertEquals("{\"chapter\":7}", app.activity.getSharedPreferences("ads_conditional_data", Context.MODE_PRIVATE).getString("lobby", null));
	}

	@Test
	public void loadNativeADAnswersNotSupported() throws Exception {
		init("{}");
		String load = app.exec(SERVICE, "loadNativeAD", "[\"x\"]");
		// The loadNativeAD action is answered with this fixed text.
		assertEquals("native ad not supported", app.await(load).value);
	}
}
