// Stand-in for the ToBid mediation SDK's native ad data: what a network's native ad offers to
// the app's renderer, with the listener types it reports through.
package com.renberix.sdk.natives;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;

import java.util.List;

public abstract class TBVivaNativeData {
    private TBVivaViewBinder viewBinder;

    public abstract void bindImageViews(Context context, List<ImageView> imageViews, int placeholder);

    public abstract void bindMediaView(Context context, ViewGroup mediaLayout);

    public abstract void bindViewForInteraction(Context context, View view, List<View> clickViews, List<View> creativeViews, View dislikeView);

    public abstract void connectAdToView(Activity activity, TBVivaNativeContainer container, TBVivaNativeRender render);

    public abstract void render();

    public abstract void destroy();

    public abstract Object getOriginNativeAdData();

    public abstract int getAdPatternType();

    public abstract Bitmap getAdLogo();

    public abstract String getTitle();

    public abstract String getDesc();

    public abstract List<TBVivaImage> getImageList();

    public abstract List<String> getImageUrlList();

    public abstract String getIconUrl();

    public abstract String getCTAText();

    public abstract int getInteractionType();

    public abstract void setInteractionListener(NativeAdInteractionListener listener);

    public abstract void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback);

    public abstract boolean isExpressAd();

    public abstract boolean isNativeDrawAd();

    public abstract View getExpressAdView();

    public abstract void setMediaListener(NativeADMediaListener listener);

    public abstract void setDownloadListener(AppDownloadListener listener);

    public abstract int getNetworkId();

    public void setVideoProgressUpdateInterval(int intervalMillis) {
    }

    public AppInfo getAppInfo() {
        return null;
    }

    public long getVideoDuration() {
        return 0;
    }

    public TBVivaImage getVideoCoverImage() {
        return null;
    }

    public CustomizeVideo getCustomizeVideo() {
        return null;
    }

    public void registerViewBidder(TBVivaViewBinder binder) {
        viewBinder = binder;
    }

    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo adInfo);

        void onADClicked(AdInfo adInfo);

        void onADError(AdInfo adInfo, TBVivaError error);

        void onADRenderSuccess(AdInfo adInfo, View view, float width, float height);
    }

    public interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    public interface NativeADMediaListener {
        void onVideoLoad();

        void onVideoError(TBVivaError error);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }

    public interface AppDownloadListener {
        void onIdle();

        void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadFinished(long totalBytes, String fileName, String appName);

        void onInstalled(String fileName, String appName);
    }

    public interface CustomizeVideo {
        String getVideoUrl();

        void reportVideoStart();

        void reportVideoError(long current, int code, int extra);

        void reportVideoPreload();

        void reportVideoCompleted();

        void reportVideoResume(long current);

        void reportVideoPause(long current);
    }

    public interface AppInfo {
    }
}
