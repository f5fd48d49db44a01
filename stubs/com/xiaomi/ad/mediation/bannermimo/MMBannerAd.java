// Stand-in for a loaded Mimo banner: show renders the placeholder creative into the container the
// request named and reports it shown; a tap on it is a click, its close button dismisses it.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.internal.MimoAdService;

public class MMBannerAd {
    private final Context context;
    private final ViewGroup container;
    private final int widthDp;
    private final int heightDp;
    private FrameLayout bannerView;

    MMBannerAd(Context context, ViewGroup container, int widthDp, int heightDp) {
        this.context = context;
        this.container = container;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * In this stub show puts a placeholder frame with a close button into the container, whereas
     * the Mimo SDK renders the banner creative its ad service sent.
     */
    public void show(AdBannerActionListener listener) {
        if (container == null) {
            MimoAdService.post(() -> listener.onAdRenderFail(-1, "no banner container"));
            return;
        }
        container.removeAllViews();
        bannerView = MimoAdService.frame(context, MimoAdService.IMAGE, v -> listener.onAdClicked(), "×", v -> {
            container.removeView(bannerView);
            listener.onAdDismissed();
        });
        container.addView(bannerView, new ViewGroup.LayoutParams(MimoAdService.dp(context, widthDp), MimoAdService.dp(context, heightDp)));
        MimoAdService.post(listener::onAdShow);
    }

    public void destroy() {
        if (container != null && bannerView != null) {
            container.removeView(bannerView);
        }
        bannerView = null;
    }

    public interface AdBannerActionListener {
        void onAdShow();

        void onAdRenderFail(int code, String errorMessage);

        void onAdClicked();

        void onAdDismissed();
    }
}
