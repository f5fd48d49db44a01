// Stand-in for a loaded Mimo feed ad: its title, description, icon and images are placeholder
// creatives made for the request; it holds a NativeCustomAd renderer (unless the service sent
// none) and also registers views itself; shown and clicked are reported on the views it is given,
// and a click on an app-download ad runs the download, reported to every download listener set.
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.NativeCustomAd;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.internal.MimoAdService;

import java.util.ArrayList;
import java.util.List;

public class MMFeedAd {
    private final String placementId;
    private final int patternType;
    private final int interactionType;
    private final List<MMAdImage> images = new ArrayList<>();
    private final MMAdImage icon;
    private final NativeCustomAd nativeCustomAd;
    private final List<FeedAdAppDownLoadListener> downLoadListeners = new ArrayList<>();
    private boolean destroyed;

    MMFeedAd(String placementId, int imageWidth, int imageHeight, MimoAdService.Answer answer) {
        this.placementId = placementId;
        this.patternType = answer.patternType;
        this.interactionType = answer.interactionType;
        int count = patternType == 3 || patternType == 4 ? 3 : patternType == 5 ? 0 : 1;
        for (int i = 0; i < count; i++) {
            images.add(new MMAdImage(MimoAdService.url(MimoAdService.IMAGE), imageWidth, imageHeight));
        }
        Bitmap iconBitmap = MimoAdService.bitmap(MimoAdService.ICON);
        icon = new MMAdImage(MimoAdService.url(MimoAdService.ICON), iconBitmap.getWidth(), iconBitmap.getHeight());
        nativeCustomAd = answer.customAd ? new NativeCustomAd(this::click) : null;
    }

    private void click() {
        if (interactionType == 1 && !destroyed) {
            MimoAdService.post(() -> {
                for (FeedAdAppDownLoadListener l : new ArrayList<>(downLoadListeners)) {
                    l.onDownLoadProgress(this, 100);
                    l.onDownLoadFinished(this);
                }
            });
        }
    }

    public int getPatternType() {
        return patternType;
    }

    public List<MMAdImage> getImageList() {
        return images;
    }

    public MMAdImage getIcon() {
        return icon;
    }

    public View getVideoView(Context context) {
        if (patternType != 5) {
            return null;
        }
        return MimoAdService.creative(context, MimoAdService.IMAGE, v -> click());
    }

    public void registerView(Context context, ViewGroup container, View view, List<View> clickViews, List<View> creativeViews,
                             FrameLayout.LayoutParams clickParams, FeedAdInteractionListener listener, Object videoListener) {
        if (destroyed) {
            MimoAdService.post(() -> listener.onAdError(this, new MMAdError(-1)));
            return;
        }
        if (view.getParent() == null) {
            container.addView(view);
        }
        if (clickViews != null) {
            for (View clickView : clickViews) {
                clickView.setOnClickListener(v -> {
                    listener.onAdClicked(this);
                    click();
                });
            }
        }
        MimoAdService.post(() -> listener.onAdShown(this));
    }

    public void destroy() {
        destroyed = true;
        downLoadListeners.clear();
    }

    public String getAppName() {
        return interactionType == 1 ? getTitle() : null;
    }

    /**
     * A fixed version here, unlike Mimo, which gives the downloadable app's own version.
     */
    public String getAppVersion() {
        return interactionType == 1 ? "1.0" : null;
    }

    public String getPackageName() {
        return interactionType == 1 ? "ad.app." + placementId : null;
    }

    public String getDeveloperName() {
        return interactionType == 1 ? "Mimo advertiser" : null;
    }

    public String getPrivacyUrl() {
        return null;
    }

    public String getPermissionUrl() {
        return null;
    }

    public String getIntroductionUrl() {
        return null;
    }

    public Bitmap getAdLogo() {
        return MimoAdService.bitmap(MimoAdService.LOGO);
    }

    /**
     * Built from the placement id in this stub, whereas a Mimo feed ad returns the title of the
     * creative it was served.
     */
    public String getTitle() {
        return "Ad " + placementId;
    }

    public String getDescription() {
        return "Placeholder ad for placement " + placementId;
    }

    public String getCTAText() {
        return "Learn more";
    }

    public int getInteractionType() {
        return interactionType;
    }

    public long getVideoDuration() {
        return 0;
    }

    public String getVideoCoverImage() {
        return patternType == 5 ? MimoAdService.url(MimoAdService.IMAGE) : null;
    }

    public String getVideoUrl() {
        return null;
    }

    /**
     * This and the other report methods only log in this stub, whereas the Mimo SDK sends video
     * playback events to its ad service for tracking.
     */
    public void reportVideoStart() {
        Log.d(MimoAdService.TAG, "video start " + placementId);
    }

    public void reportVideoError(long position, int what, int extra) {
        Log.d(MimoAdService.TAG, "video error " + placementId + " at " + position + ": " + what + "/" + extra);
    }

    public void reportVideoFinish() {
        Log.d(MimoAdService.TAG, "video finish " + placementId);
    }

    public void reportVideoContinue(long position) {
        Log.d(MimoAdService.TAG, "video continue " + placementId + " at " + position);
    }

    public void reportVideoPause(long position) {
        Log.d(MimoAdService.TAG, "video pause " + placementId + " at " + position);
    }

    public void setDownLoadListener(FeedAdAppDownLoadListener listener) {
        downLoadListeners.add(listener);
    }

    public interface FeedAdInteractionListener {
        void onAdShown(MMFeedAd ad);

        void onAdClicked(MMFeedAd ad);

        void onAdError(MMFeedAd ad, MMAdError error);

        void onAdClosed(MMFeedAd ad);
    }

    public interface FeedAdAppDownLoadListener {
        void onDownLoadProgress(MMFeedAd ad, int progress);

        void onIdle(MMFeedAd ad);

        void onDownLoadFinished(MMFeedAd ad);

        void onDownloadPause(MMFeedAd ad);

        void onDownloadFailed(MMFeedAd ad);

        void onInstalled(MMFeedAd ad);
    }
}
