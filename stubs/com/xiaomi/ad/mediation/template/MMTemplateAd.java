// Stand-in for a loaded Mimo template ad: showAd draws the placeholder creative into the container
// the request named and reports it shown; a tap on it is a click, its close button dismisses it.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

public class MMTemplateAd {
    private final Context context;
    private final ViewGroup container;
    private final int widthDp;
    private final int heightDp;
    private FrameLayout adView;

    MMTemplateAd(Context context, ViewGroup container, int widthDp, int heightDp) {
        this.context = context;
        this.container = container;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        if (container == null) {
            MimoAdService.post(() -> listener.onError(new MMAdError(-1)));
            return;
        }
        container.removeAllViews();
        adView = MimoAdService.frame(context, MimoAdService.IMAGE, v -> listener.onAdClicked(), "×", v -> {
            destroy();
            listener.onAdDismissed();
        });
        container.addView(adView, new ViewGroup.LayoutParams(
                widthDp > 0 ? MimoAdService.dp(context, widthDp) : ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp > 0 ? MimoAdService.dp(context, heightDp) : ViewGroup.LayoutParams.WRAP_CONTENT));
        MimoAdService.post(listener::onAdShow);
    }

    public void destroy() {
        if (container != null && adView != null) {
            container.removeView(adView);
        }
        adView = null;
    }

    public interface TemplateAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onError(MMAdError error);
    }
}
