/*
 * Wraps one Mimo template ad as TBVivaNativeData, exposing it as an express ad whose view is the
 * FrameLayout passed in. render asks the template ad to show itself and forwards its show, click,
 * dismiss and error events to the registered NativeAdInteractionListener and to the owning
 * adapter's callNative methods, each posted to a main-looper handler. A listener set before render
 * also receives onADRenderSuccess right after showAd is called. Most material getters return "", 0
 * or null and the binding methods do nothing, since the content lives in the express view. destroy
 * releases the template ad and drops both listeners but keeps the adapter.
 */
package com.renberix.mimo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.base.TBVivaLogUtil;
import com.renberix.sdk.custom.TBVivaCustomNativeAdapter;
import com.renberix.sdk.natives.TBVivaImage;
import com.renberix.sdk.natives.TBVivaNativeContainer;
import com.renberix.sdk.natives.TBVivaNativeData;
import com.renberix.sdk.natives.TBVivaNativeRender;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

public final class MiTemplateNativeAd extends TBVivaNativeData {
    private MMTemplateAd templateAd;
    private FrameLayout expressView;
    private TBVivaCustomNativeAdapter adapter;
    private NativeAdInteractionListener interactionListener;
    private DislikeInteractionCallback dislikeCallback;
    /**
     * Bound to the main looper so every listener and adapter callback runs on the main thread,
     * whatever thread the SDK calls from.
     */
    private Handler handler;

    public MiTemplateNativeAd(MMTemplateAd templateAd,FrameLayout expressView,TBVivaCustomNativeAdapter adapter) {
        this.templateAd = templateAd;
        this.expressView = expressView;
        this.adapter = adapter;
        this.handler = new Handler(Looper.getMainLooper());
    }
    @Override
    public String getDesc() {
        return "";
    }

    @Override
    public int getInteractionType() {
        return 0;
    }

    @Override
    public void render() {
        // With a null templateAd render does nothing at all, not even the render-success callback.
        if (templateAd!=null) {
            templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                @Override
                public void onAdShow() {
                    TBVivaLogUtil.d(TBVivaLogUtil.TAG,"---------------onAdShow-----------");
                    // The listener and adapter are read when the posted runnable runs, not when
                    // the event arrives, so a destroy in between silences the listener while the
                    // adapter is still told.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener also needs the adapter, because the ad info it receives
                            // comes from adapter.getAdInFo.
                            if (interactionListener!=null && adapter!=null){
                                interactionListener.onADExposed(adapter.getAdInFo(MiTemplateNativeAd.this));
                            }
                            if (adapter!=null){
                                adapter.callNativeAdShow(MiTemplateNativeAd.this);
                            }
                        }
                    });
                }

                @Override
                public void onAdClicked() {
                    TBVivaLogUtil.d(TBVivaLogUtil.TAG,"----------onAdClicked-----------");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (interactionListener!=null && adapter!=null){
                                interactionListener.onADClicked(adapter.getAdInFo(MiTemplateNativeAd.this));
                            }
                            if (adapter!=null){
                                adapter.callNativeAdClick(MiTemplateNativeAd.this);
                            }
                        }
                    });
                }

                @Override
                public void onAdDismissed() {
                    TBVivaLogUtil.d(TBVivaLogUtil.TAG,"---------------onAdDismissed-----------");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A dismiss is reported only as a dislike selection with index 0 and
                            // the label "mimo"; no adapter close callback is made.
                            if (dislikeCallback!=null){
                                dislikeCallback.onSelected(0,"mimo",true);;
                            }
                        }
                    });
                }

                @Override
                public void onError(MMAdError mmAdError) {
                    TBVivaLogUtil.d(TBVivaLogUtil.TAG,"-------------onError-----------:"+mmAdError.toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (interactionListener!=null && adapter!=null) {
                                // The error keeps the adapter play code but its message is
                                // replaced by the Mimo code and message, so code 7 with message
                                // "x" gives "code : 7 msg : x".
                                TBVivaError tbVivaError = new TBVivaError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), TBVivaError.ERROR_AD_ADAPTER_PLAY.getMessage());
                                tbVivaError.setMessage("code : " + mmAdError.errorCode + " msg : " + mmAdError.errorMessage);
                                interactionListener.onADError(adapter.getAdInFo(MiTemplateNativeAd.this), tbVivaError);
                            }
                            if (adapter!=null) {
                                adapter.callNativeAdShowError(MiTemplateNativeAd.this,new TBVivaAdapterError(mmAdError.errorCode,mmAdError.externalErrorCode,mmAdError.errorMessage));
                            }
                        }
                    });
                }
            });
            // Render success is sent synchronously right after showAd, not from onAdShow, with the
            // view's current width and height, which Android reports as 0 if the view has not been
            // laid out yet.
            if (interactionListener!=null && adapter!=null){
                interactionListener.onADRenderSuccess(adapter.getAdInFo(this),expressView,expressView.getWidth(),expressView.getHeight());
            }
        }

    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViews, int placeholder) {

    }

    @Override
    public void connectAdToView(Activity activity, TBVivaNativeContainer nativeAdContainer, TBVivaNativeRender nativeRender) {

    }

    @Override
    public List<String> getImageUrlList() {
        return null;
    }

    @Override
    public void bindViewForInteraction(Context context, View rootChildContainer, List<View> clickViewList, List<View> creativeViewList, View dislikeView) {

    }

    @Override
    public void bindMediaView(Context context, ViewGroup group) {

    }

    @Override
    public View getExpressAdView() {
        // The conditional returns expressView in both cases; the result is null only when the
        // constructor got null.
        return expressView!=null?expressView:null;
    }

    @Override
    public boolean isExpressAd() {
        // Always true, consistent with the empty material getters and the binding methods that do
        // nothing.
        return true;
    }

    @Override
    public Object getOriginNativeAdData() {
        return templateAd;
    }

    @Override
    public boolean isNativeDrawAd() {
        return false;
    }

    @Override
    public void setInteractionListener(NativeAdInteractionListener listener) {
        // A null listener is ignored, so once set the listener can only be replaced, and only
        // destroy clears it.
        if (listener !=null) {
            interactionListener = listener;
        }
    }

    @Override
    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
        // As with the interaction listener, null is ignored and only destroy clears the callback.
        if (callback!=null) {
            dislikeCallback = callback;
        }
    }

    @Override
    public void setDownloadListener(AppDownloadListener listener) {

    }

    @Override
    public void setMediaListener(NativeADMediaListener listener) {

    }

    /**
     * 资源销毁
     */
    @Override
    public void destroy() {
      // The adapter reference is not cleared, so getNetworkId keeps working and events already
      // posted still reach the adapter after destroy.
      if (templateAd!=null){
          templateAd.destroy();
      }
        interactionListener = null;
        dislikeCallback = null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getCTAText() {
        return "";
    }

    /**
     * 获取网盟的id
     */
    @Override
    public int getNetworkId() {
        // Falls back to 0 when the ad was built without an adapter.
        return adapter!=null?adapter.getChannelId():0;
    }

    @Override
    public int getAdPatternType() {
        return 0;
    }

    @Override
    public Bitmap getAdLogo() {
        return null;
    }

    @Override
    public List<TBVivaImage> getImageList() {
        return null;
    }

    @Override
    public String getIconUrl() {
        return "";
    }
}
