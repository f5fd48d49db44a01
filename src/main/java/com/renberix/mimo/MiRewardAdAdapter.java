/*
 * Loads and shows a Mimo reward video through the TBViva custom reward adapter contract. loadAd
 * resets its flags, checks that the context is an Activity, builds an MMAdConfig and starts an
 * asynchronous request. The load listener stores the returned ad, sets adLoaded and reports
 * success or failure. showAd needs both adLoaded and a stored ad; it attaches a fresh interaction
 * listener that maps each Mimo event to one TBViva callback, then clears adLoaded. adShown is
 * shared by onAdShown, onAdClosed and onDestroy so that a close is reported once, and destroyAd
 * releases the ad.
 */
package com.renberix.mimo;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.egrows.sdk.sdk.logger.SGVivaLog;
import com.miui.zeus.mimo.sdk.ad.reward.RewardVideoAdActivityNewPE;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaAdapterError;
import com.renberix.sdk.custom.TBVivaCustomRewardAdapter;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.util.HashMap;
import java.util.Map;

public class MiRewardAdAdapter extends TBVivaCustomRewardAdapter {
    /**
     * The ad from the latest non-null load callback; it is kept after a show and only released by
     * destroyAd or by the next loaded ad.
     */
    private MMRewardVideoAd rewardVideoAd;
    /**
     * True only from a non-null load callback until the next show attempt, loadAd or destroyAd;
     * isReady and showAd both require it.
     */
    private boolean adLoaded = false;
    /**
     * Set by onAdShown and cleared by onAdClosed or a new loadAd; onDestroy reads it to decide
     * whether a close still has to be reported.
     */
    private boolean adShown = false;

    @Override
    public void loadAd(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {
        try {
            // Both flags are reset before any check, so a failed or still pending reload leaves
            // isReady false even though the earlier rewardVideoAd is still held.
            adShown = false;
            adLoaded = false;
            if (context == null) {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is null "));
                return;
            }
            // An Activity is required because the context is later cast for
            // setRewardVideoActivity; rejecting it here gives a clear load failure instead of a
            // cast exception.
            if (!(context instanceof Activity)) {
                callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "context is not activity "));
                return;
            }
            // A missing "placementId" gives null, which is passed on unchanged. A null localExtra
            // map throws, and the catch below turns that into a load failure.
            String placementId = (String) localExtra.get("placementId");
            SGVivaLog.i(getClass().getSimpleName() + " loadAd:" + placementId);
            final MMAdRewardVideo mmAdRewardVideo = new MMAdRewardVideo(context, placementId);
            /**
             * 需要在load之前调用
             */
            mmAdRewardVideo.onCreate();
            MMAdConfig mediaAdConfig = new MMAdConfig();
            mediaAdConfig.supportDeeplink = true;//是否支持deeplink
            // The image and view sizes all come from the same MiAdapterProxy screen width and
            // height helpers, so the ad is requested at full-screen size.
            mediaAdConfig.imageWidth = MiAdapterProxy.screenWidthAsIntDips(context);
            mediaAdConfig.imageHeight = MiAdapterProxy.screenHeightAsIntDips(context);
            mediaAdConfig.viewWidth = MiAdapterProxy.screenWidthAsIntDips(context);
            mediaAdConfig.viewHeight = MiAdapterProxy.screenHeightAsIntDips(context);
            // TextUtils.isEmpty is true for both null and "", so userId is only set when getUserId
            // returns real text; otherwise the config keeps its default.
            if (!TextUtils.isEmpty(getUserId())){
                mediaAdConfig.userId = getUserId();
            }
            mediaAdConfig.setRewardVideoActivity((Activity) context);
            //广告请求回调

            MMAdRewardVideo.RewardVideoAdListener rewardVideoAdListener = new MMAdRewardVideo.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
                    SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onRewardVideoAdLoad()");
                    // A success callback with a null ad is turned into a load failure built from
                    // MMAdError code -100, so callLoadSuccess is never reported without an ad.
                    if (ad!=null){
                        adLoaded = true;
                        // A previous ad is released before it is replaced.
                        if (rewardVideoAd != null) {
                            rewardVideoAd.destroy();
                        }
                        rewardVideoAd = ad;
                        callLoadSuccess();
                    }else {
                        MMAdError error = new MMAdError(-100);
                        callLoadFail(new TBVivaAdapterError(error.errorCode, error.errorMessage));
                    }
                }

                @Override
                public void onRewardVideoAdLoadError(MMAdError error) {
                    SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onRewardVideoAdLoadError:" + error.toString());
                    callLoadFail(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
                }
            };
            //异步请求回调
            mmAdRewardVideo.load(mediaAdConfig,rewardVideoAdListener);
        } catch (Throwable e) {
            // Any Throwable raised while setting up, including an Error, becomes a load failure
            // carrying e.getMessage(), which may be null.
            SGVivaLog.e("mimo load ", e);
            callLoadFail(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void showAd(Activity activity, HashMap<String, String> local, Map<String, Object> extra) {
        try {
            // Both checks are needed because after a show adLoaded is false while rewardVideoAd is
            // still set, so a second show without a new load is refused.
            if (rewardVideoAd != null && adLoaded) {
                MMRewardVideoAd.RewardVideoAdInteractionListener interactionListener = new MMRewardVideoAd.RewardVideoAdInteractionListener() {

                    @Override
                    public void onAdShown(MMRewardVideoAd ad) {
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdShown()");
                        adShown = true;
                        callVideoAdShow();
                    }

                    @Override
                    public void onAdError(MMRewardVideoAd ad, MMAdError error) {
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdError:" + error.toString());
                        callVideoAdPlayError(new TBVivaAdapterError(error.errorCode, error.externalErrorCode, error.errorMessage));
                    }

                    @Override
                    public void onAdVideoComplete(MMRewardVideoAd ad) {
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdVideoComplete()");
                        callVideoAdPlayComplete();
                    }

                    @Override
                    public void onAdVideoSkipped(MMRewardVideoAd ad) {
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdVideoSkipped()");
                        callVideoAdSkipped();
                    }

                    @Override
                    public void onAdReward(MMRewardVideoAd ad, MMAdReward mmAdReward) {
                        // The SDK's isValid flag is passed through unchanged, so callVideoAdReward
                        // fires even for an invalid reward and the receiver gets false.
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdReward " + mmAdReward.isValid);
                        callVideoAdReward(mmAdReward.isValid);
                    }

                    @Override
                    public void onAdClosed(MMRewardVideoAd ad) {
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdClosed()");
                        // The close is reported here, so the activity's end does not report it again.
                        adShown = false;
                        callVideoAdClosed();
                    }

                    @Override
                    public void onAdClicked(MMRewardVideoAd ad) {
                        SGVivaLog.i(MiRewardAdAdapter.this.getClass().getSimpleName() + " onAdClicked()");
                        callVideoAdClick();
                    }
                };
                // The listener is attached before showAd is called, so events raised by this show
                // go to it.
                rewardVideoAd.setInteractionListener(interactionListener);
                rewardVideoAd.showAd(activity);
            } else {
                // Showing without a ready ad reports a play error through the callback rather than
                // throwing.
                callVideoAdPlayError(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "成功加载广告后再进行广告展示!"));
            }
            // Cleared after every show attempt, whether it succeeds or not, so one load allows one
            // show. rewardVideoAd stays referenced until destroyAd or the next loaded ad.
            adLoaded = false;
        } catch (Throwable e) {
            SGVivaLog.e("mimo show ", e);
            callVideoAdPlayError(new TBVivaAdapterError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public void onCreate(Activity context) {
        // Only logs; there is no try here, so a null activity would throw from getClass.
        SGVivaLog.i(getClass().getSimpleName() + " onCreate:" + context.getClass().getName());
    }

    @Override
    public void onDestroy(Activity context) {
        try {
            SGVivaLog.i(getClass().getSimpleName() + " onDestroy:" + context.getClass().getName());
            // Only the SDK reward activity counts. This is a second path to callVideoAdClosed,
            // for a show whose close onAdClosed has not reported.
            if (context instanceof RewardVideoAdActivityNewPE) {
                if (adShown) {
                    callVideoAdClosed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isReady() {
        // adLoaded is only set together with a non-null ad, but the null check also covers
        // destroyAd clearing the ad.
        return adLoaded && rewardVideoAd != null;
    }

    @Override
    public void destroyAd() {
        // A second call finds rewardVideoAd null and does nothing, so destroyAd can be called more
        // than once.
        if (rewardVideoAd != null) {
            rewardVideoAd.destroy();
            rewardVideoAd = null;
            adLoaded = false;
        }
    }

    @Override
    public Object getChannelObject() {
        // Returns the Mimo ad object itself, or null before the first successful load and after
        // destroyAd.
        return rewardVideoAd;
    }
}
