// Stand-in for a loaded Mimo splash ad: showAd fills the request's container with the placeholder
// creative and reports it shown; it is dismissed by its skip button or after DISPLAY_MILLIS.
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.MimoAdService;

public class MMSplashAd {
    public static final long DISPLAY_MILLIS = 5000;

    private final Context context;
    private final ViewGroup container;
    private boolean destroyed;
    private FrameLayout splashView;
    private Runnable dismiss;

    MMSplashAd(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    public void showAd(SplashAdInteractionListener listener) {
        if (destroyed || container == null) {
            MimoAdService.post(() -> listener.onError(new MMAdError(-1)));
            return;
        }
        dismiss = () -> {
            MimoAdService.cancel(dismiss);
            container.removeView(splashView);
            listener.onAdDismissed();
        };
        splashView = MimoAdService.frame(context, MimoAdService.IMAGE, v -> listener.onAdClicked(), "skip", v -> dismiss.run());
        container.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MimoAdService.post(listener::onAdShow);
        MimoAdService.postDelayed(dismiss, DISPLAY_MILLIS);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public interface SplashAdInteractionListener {
        void onAdDismissed();

        void onAdShow();

        void onError(MMAdError error);

        void onAdClicked();
    }
}
