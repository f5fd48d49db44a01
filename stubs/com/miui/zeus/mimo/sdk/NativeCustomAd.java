// Stand-in for the Mimo ad SDK's native renderer held by a feed ad: registerAdView reports the ad
// shown on the view it is given, and a tap on that view (or on the binder's download view) a click.
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.ad.nativead.NativeAdViewBinder;
import com.miui.zeus.mimo.sdk.ad.nativead.view.NativeAdView;
import com.xiaomi.ad.mediation.internal.MimoAdService;

public class NativeCustomAd {
    private final Runnable onClick;

    /** onClick: what the owning ad does on a click (an app-download ad starts its download). */
    public NativeCustomAd(Runnable onClick) {
        this.onClick = onClick;
    }

    public void registerAdView(NativeAdView adView, NativeAdViewBinder binder, NativeCustomAdInteractionListener listener) {
        if (adView == null) {
            MimoAdService.post(() -> listener.onRenderFail(-1, "no ad view"));
            return;
        }
        android.view.View.OnClickListener click = v -> {
            listener.onAdClick();
            onClick.run();
        };
        adView.setOnClickListener(click);
        if (binder != null && binder.getDirectDownloadView() != null) {
            binder.getDirectDownloadView().setOnClickListener(click);
        }
        if (binder != null && binder.getImageView() != null) {
            binder.getImageView().setImageBitmap(MimoAdService.bitmap(MimoAdService.LOGO));
        }
        MimoAdService.post(listener::onAdShow);
    }

    public interface NativeCustomAdInteractionListener {
        void onRenderFail(int code, String msg);

        void onAdShow();

        void onAdClick();

        void onAdClosed();
    }
}
