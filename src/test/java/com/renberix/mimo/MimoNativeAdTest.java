/*
 * Tests how the Mimo native adapter maps feed ads and registers their views for clicks and
 * downloads. feedAd sets static fields on MimoAdService before each load. It then loads one ad
 * through MiNativeAdAdapter and idles the main looper so the load callback arrives. show binds the
 * ad to a fresh view while the view is still detached and only then puts it on screen. All
 * listeners built from the shared Calls object write to one log, so the tests check load, exposure
 * and click callbacks together, in the order they happened.
 */
package com.renberix.mimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.ad.nativead.view.NativeAdView;
import com.renberix.sdk.natives.TBVivaNative;
import com.renberix.sdk.natives.TBVivaNativeData;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MimoNativeAd's mappings of a Mimo feed ad, on ads as the feed loader (native type 0) hands them out. */
@RunWith(RobolectricTestRunner.class)
public class MimoNativeAdTest {
    /**
     * Built through setup, so the activity is already created, started and resumed and can take
     * content views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared by every listener these tests build from it, so one log holds the load callback and
     * the interaction callbacks in call order.
     */
    private final Calls calls = new Calls();

    /**
     * Loads, exposures and clicks are delivered through posted tasks, so nothing shows up in the
     * logs until the main looper runs them here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The two static fields shape the next ad that loads, so they must be set before loadAd runs.
     */
    private TBVivaNativeData feedAd(int patternType, int interactionType) {
        MimoAdService.nextPatternType = patternType;
        MimoAdService.nextInteractionType = interactionType;
        MiNativeAdAdapter adapter = new MiNativeAdAdapter();
        // The load listener is bound before loadAd so that the onFeedAdLoad entry lands in the
        // shared log.
        adapter.bindAd("n1", calls.listener(TBVivaNative.NativeAdLoadListener.class));
        adapter.loadAd(activity, new HashMap<>(), Map.of("placementId", "n1"));
        idle();
        // The tests assume that one load yields one ad and take the first.
        return adapter.getNativeAdDataList().get(0);
    }

    /** Binds a view the way the app's renderer does: before the view is put on screen. */
    private View show(TBVivaNativeData ad, FrameLayout parent, View clickView) {
        View view = new FrameLayout(activity);
        // The interaction listener has to be set before binding so that exposure and click
        // callbacks reach the shared log.
        ad.setInteractionListener(calls.listener(TBVivaNativeData.NativeAdInteractionListener.class));
        // Binding happens while the view has no parent or window; the click view is added
        // afterwards, to check that registration still covers it once attached.
        ad.bindViewForInteraction(activity, view, List.of(clickView), List.of(), null);
        ((ViewGroup) view).addView(clickView);
        parent.addView(view);
        activity.setContentView(parent);
        // Attaching the view queues the exposure; idling delivers it before the caller inspects
        // the tree.
        idle();
        return view;
    }

    @Test
    public void mapsPatternInteractionAndCallToAction() {
        // Expected results for feed pattern types 1 to 6 (patterns) and interaction types 0 to 5
        // (interactions), by index. For example i=1 loads pattern 2 with interaction 1 and expects
        // pattern 1, interaction 1 and the download label.
        int[] patterns = {2, 1, 3, 3, 4, 0};
        int[] interactions = {0, 1, 2, 2, 2, 0};
        for (int i = 0; i < patterns.length; i++) {
            // Pattern i + 1 pairs with interaction i, so a single loop covers both tables.
            TBVivaNativeData ad = feedAd(i + 1, i);
            // Interaction types 0 and 5 keep the ad's own call-to-action text, so it is read from
            // the underlying MMFeedAd.
            String own = ((MMFeedAd) ad.getOriginNativeAdData()).getCTAText();
            // Types 2 and 3 share the details label, and type 4 gets the call label while its
            // mapped interaction type is 2.
            String[] cta = {own, "开始下载", "查看详情", "查看详情", "立即拨打", own};
            assertEquals("pattern " + (i + 1), patterns[i], ad.getAdPatternType());
            assertEquals("interaction " + i, interactions[i], ad.getInteractionType());
            assertEquals("interaction " + i, cta[i], ad.getCTAText());
        }
    }

    @Test
    public void onlyTheNewestDownloadListenerHearsTheDownload() {
        // Interaction type 1 is the download kind according to the table above.
        TBVivaNativeData ad = feedAd(2, 1);
        Calls older = new Calls();
        Calls newer = new Calls();
        ad.setDownloadListener(older.listener(TBVivaNativeData.AppDownloadListener.class));
        // Setting a second listener replaces the first, so the older log must stay empty.
        ad.setDownloadListener(newer.listener(TBVivaNativeData.AppDownloadListener.class));
        View view = show(ad, new FrameLayout(activity), new View(activity));
        ((View) view.getParent()).performClick();
        idle();
        assertEquals(List.of(), older.log);
        // The download reports active progress and then finishes; the strings are the callback
        // arguments as Calls writes them.
        assertEquals(List.of("onDownloadActive 100 100  ", "onDownloadFinished 0  "), newer.log);
    }

    @Test
    public void aViewAlreadyOnScreenIsRegisteredOnce() {
        // Unlike show, this view is put on screen before the ad even loads.
        FrameLayout parent = new FrameLayout(activity);
        View view = new FrameLayout(activity);
        parent.addView(view);
        activity.setContentView(parent);
        TBVivaNativeData ad = feedAd(2, 2);
        // Precondition of the case: the view is already attached when bindViewForInteraction is
        // called.
        assertTrue(view.isAttachedToWindow());
        ad.setInteractionListener(calls.listener(TBVivaNativeData.NativeAdInteractionListener.class));
        ad.bindViewForInteraction(activity, view, List.of(), List.of(), null);
        idle();
        // The view was moved into a wrapper that took its slot at index 0 of its old parent.
        assertSame(parent.getChildAt(0), view.getParent());
        // Exactly one exposure, so binding an attached view does not register it a second time.
        assertEquals(List.of("onFeedAdLoad n1", "onADExposed"), calls.log);
    }

    @Test
    public void registersThroughNativeCustomAdOrFallsBackToRegisterView() {
        FrameLayout parent = new FrameLayout(activity);
        View view = show(feedAd(2, 2), parent, new View(activity));
        // With a custom ad present, show's view is wrapped in a NativeAdView that takes its place
        // under the parent.
        assertTrue(parent.getChildAt(0) instanceof NativeAdView);
        assertSame(parent.getChildAt(0), view.getParent());
        // A click on the wrapper produces the first onADClicked.
        parent.getChildAt(0).performClick();
        idle();

        // The next ad comes without a custom ad, so binding falls back to registering the views
        // directly and adds no wrapper.
        MimoAdService.nextWithoutCustomAd = true;
        FrameLayout plainParent = new FrameLayout(activity);
        View clickView = new View(activity);
        View plainView = show(feedAd(2, 2), plainParent, clickView);
        assertSame(plainParent, plainView.getParent());
        // In the fallback case the click view passed to bindViewForInteraction is the one that
        // reports the click.
        clickView.performClick();
        idle();
        // Both rounds log the same load, exposure, click sequence.
        assertEquals(List.of(
                "onFeedAdLoad n1", "onADExposed", "onADClicked",
                "onFeedAdLoad n1", "onADExposed", "onADClicked"), calls.log);
    }
}
