// Stand-in for a loaded Mimo full-screen interstitial: showAd lays the placeholder creative over
// the activity's content and reports it shown, then complete; its close button closes it.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.internal.MimoAdService;

public class MMFullScreenInterstitialAd {
    private FullScreenInterstitialAdInteractionListener listener;
    private ViewGroup content;
    private FrameLayout adView;

    MMFullScreenInterstitialAd() {
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        content = activity.findViewById(android.R.id.content);
        if (content == null) {
            MimoAdService.post(() -> listener.onAdRenderFail(this, -1, "activity has no content view"));
            return;
        }
        adView = MimoAdService.frame(activity, MimoAdService.IMAGE, v -> listener.onAdClicked(this), "×", v -> {
            remove();
            listener.onAdClosed(this);
        });
        adView.setClickable(true);
        content.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MimoAdService.post(() -> {
            listener.onAdShown(this);
            listener.onAdVideoComplete(this);
        });
    }

    public void onDestroy() {
        remove();
    }

    private void remove() {
        if (content != null && adView != null) {
            content.removeView(adView);
        }
        adView = null;
    }

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String errorMessage);

        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);
    }
}
