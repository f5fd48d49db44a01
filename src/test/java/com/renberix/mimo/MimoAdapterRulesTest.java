/*
 * Checks each ad adapter's own load, show and callback rules on a Robolectric activity. Each test
 * binds an adapter to a listener built by Calls, drives loadAd and showAd, and runs the main
 * looper so that posted callbacks arrive. It then compares the whole call log with an expected
 * list, so the order and count of callbacks matter as much as their content. The init test instead
 * records outcomes through overridden proxy callbacks.
 */
package com.renberix.mimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.ad.reward.RewardVideoAdActivityNewPE;
import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.banner.TBVivaBannerListener;
import com.renberix.sdk.interstitial.TBVivaInterstitialListener;
import com.renberix.sdk.reward.TBVivaRewardListener;
import com.renberix.sdk.splash.TBVivaSplashListener;
import com.xiaomi.ad.mediation.internal.MimoAdService;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Mimo adapters' own rules, on the adapters as the mediation host makes and binds them, over
 * the Mimo SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MimoAdapterRulesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a newly set-up activity and an
     * empty log.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Calls calls = new Calls();

    /**
     * Arguments come as key, value pairs: extra("placementId", "b1") gives {placementId=b1}.
     */
    private static Map<String, Object> extra(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void idle() {
        // Runs everything posted to the main looper so far; the tests call it before expecting
        // load callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initReportsTheSdkOutcomeAndPrivacyChangeCopiesThePersonalisationFlag() {
        List<String> outcomes = new ArrayList<>();
        MiAdapterProxy proxy = new MiAdapterProxy() {
            @Override
            public void callInitSuccess() {
                outcomes.add("success");
            }

            @Override
            public void callInitFail(int code, String msg) {
                outcomes.add("fail " + code + " " + msg);
            }
        };
        proxy.initializeADN(activity, extra("appId", "mimo-app"));
        // The second init has no appId and reports the SDK's no-app-id code with the message
        // asserted below.
        proxy.initializeADN(activity, extra());
        idle();
        assertEquals(List.of("success", "fail " + MiMoNewSdk.ERROR_NO_APP_ID + " mimo init fail"), outcomes);

        MiMoNewSdk.setPersonalizedAdEnabled(false);
        // After the SDK flag is cleared, the privacy change copies the host's personalisation
        // setting, which is on, back into the SDK.
        proxy.notifyPrivacyStatusChange();
        assertTrue(TBVivaAd.sharedAds().isPersonalizedAdvertisingOn());
        assertTrue(MiMoNewSdk.isPersonalizedAdEnabled());
    }

    @Test
    public void bannerNeedsAnActivityAndAWidthByHeightSize() {
        MiBannerAdAdapter banner = new MiBannerAdAdapter();
        banner.bindAd("b1", calls.listener(TBVivaBannerListener.class));
        // Three loads fail here: an application context instead of an activity, no adSize, and a
        // size separated by * instead of x.
        banner.loadAd(activity.getApplicationContext(), null, extra("placementId", "b1", "adSize", "320x50"));
        banner.loadAd(activity, null, extra("placementId", "b1"));
        banner.loadAd(activity, null, extra("placementId", "b1", "adSize", "320*50"));
        // None of the failed loads leaves a banner view.
        assertNull(banner.getBannerView());
        banner.loadAd(activity, null, extra("placementId", "b1", "adSize", "320x50"));
        idle();
        assertTrue(banner.isReady());
        // Fetching the view after a successful load and then idling adds the ad as its only child
        // and reports onAdShown.
        ViewGroup view = (ViewGroup) banner.getBannerView();
        idle();
        assertEquals(1, view.getChildCount());
        assertEquals(List.of(
                "onAdLoadError context is not activity  b1",
                "onAdLoadError loadAd with  adSize is error b1",
                "onAdLoadError loadAd with  adSize is error b1",
                "onAdLoadSuccess b1",
                "onAdShown"), calls.log);
    }

    @Test
    public void rewardPassesItsValidityOnAndEachLoadShowsOnce() {
        MiRewardAdAdapter reward = new MiRewardAdAdapter();
        reward.bindAd("r1", "user1", calls.listener(TBVivaRewardListener.class));
        // Makes the next reward count as not earned, which reaches the listener as onVideoRewarded
        // false.
        MimoAdService.nextNoReward = true;
        reward.loadAd(activity, null, extra("placementId", "r1"));
        idle();
        assertTrue(reward.isReady());
        // The first show uses up the load, so the second reports the play error with the SDK's
        // not-loaded message.
        reward.showAd(activity, null, null);
        assertFalse(reward.isReady());
        reward.showAd(activity, null, null);
        // The first show started the player activity; building it from that intent plays the
        // video.
        ActivityController<RewardVideoAdActivityNewPE> player = Robolectric.buildActivity(
                RewardVideoAdActivityNewPE.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle();
        // The mediation host forwards the end of each activity; the player screen's end closes the ad.
        reward.onDestroy(activity);
        player.destroy();
        reward.onDestroy(player.get());
        assertEquals(List.of(
                "onVideoAdLoadSuccess r1",
                "onVideoAdPlayError 成功加载广告后再进行广告展示! r1",
                "onVideoAdPlayStart",
                "onVideoAdPlayEnd",
                "onVideoRewarded false",
                "onVideoAdClosed"), calls.log);

        Calls interstitialCalls = new Calls();
        MiInterstitialAdapter interstitial = new MiInterstitialAdapter();
        interstitial.bindAd("i1", null, interstitialCalls.listener(TBVivaInterstitialListener.class));
        interstitial.loadAd(activity, null, extra("placementId", "i1"));
        idle();
        interstitial.showAd(activity, null, null);
        // The interstitial also allows one show per load, and no close line is expected because no
        // activity end is forwarded.
        interstitial.showAd(activity, null, null);
        idle();
        assertEquals(List.of(
                "onInterstitialAdLoadSuccess i1",
                "onInterstitialAdPlayError 成功加载广告后再进行广告展示! i1",
                "onInterstitialAdPlayStart",
                "onInterstitialAdPlayEnd"), interstitialCalls.log);
    }

    @Test
    public void splashShowsOnlyWhenLoadedAndNotDestroyed() {
        MiSplashAdAdapter splash = new MiSplashAdAdapter();
        splash.bindAd("s1", calls.listener(TBVivaSplashListener.class));
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // A show before any load reports the null-splash failure.
        splash.showAd(activity, container, null);
        splash.loadAd(activity, container, null, extra("placementId", "s1"));
        idle();
        // destroyAd drops the loaded ad, so the next show fails the same way.
        splash.destroyAd();
        splash.showAd(activity, container, null);
        splash.loadAd(activity, container, null, extra("placementId", "s1"));
        idle();
        // The second show fails at once, while the first show's present callback arrives only when
        // the looper runs, so the failure is logged first.
        splash.showAd(activity, container, null);
        splash.showAd(activity, container, null);
        // Running the looper for the display time lets the splash close with a null argument and
        // leave the container empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MMSplashAd.DISPLAY_MILLIS));
        assertEquals(List.of(
                "onSplashAdFailToPresent mAdSplash is null s1",
                "onSplashAdSuccessLoad s1",
                "onSplashAdFailToPresent mAdSplash is null s1",
                "onSplashAdSuccessLoad s1",
                "onSplashAdFailToPresent mAdSplash is null s1",
                "onSplashAdSuccessPresent",
                "onSplashClosed null"), calls.log);
        assertEquals(0, container.getChildCount());
    }
}
