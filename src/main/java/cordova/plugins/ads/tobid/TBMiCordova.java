/*
 * Connects the ToBid mediation SDK to the Cordova ads plugin base, which asks the factory methods
 * for one adapter per ad format and forwards each SDK listener event to the adapter's callback.
 * Initialization must run first: it tags the shared SDK instance with channel and chapter data,
 * starts it with the configured app id and reports success straight away. Rewarded, interstitial
 * and native-interstitial adapters keep one SDK object per placement and reuse it across loads.
 * Splash and banner adapters build a new SDK object on each Show or Load. Impression events
 * convert the serving network id and eCPM before passing them to the base notifier and to
 * analytics.
 */
package cordova.plugins.ads.tobid;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import com.evrivio.sdanalytics.ACRAApplication;
import com.evrivio.sdanalytics.CordovaAnalytics;
import com.renberix.sdk.TBVivaAd;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.banner.TBVivaBannerListener;
import com.renberix.sdk.banner.TBVivaBannerRequest;
import com.renberix.sdk.banner.TBVivaBannerView;
import com.renberix.sdk.interstitial.TBVivaInterstitial;
import com.renberix.sdk.interstitial.TBVivaInterstitialListener;
import com.renberix.sdk.interstitial.TBVivaInterstitialRequest;
import com.renberix.sdk.models.AdInfo;
import com.renberix.sdk.natives.TBVivaImage;
import com.renberix.sdk.natives.TBVivaNative;
import com.renberix.sdk.natives.TBVivaNativeContainer;
import com.renberix.sdk.natives.TBVivaNativeData;
import com.renberix.sdk.natives.TBVivaNativeRender;
import com.renberix.sdk.natives.TBVivaNativeRequest;
import com.renberix.sdk.natives.TBVivaViewBinder;
import com.renberix.sdk.reward.TBVivaReward;
import com.renberix.sdk.reward.TBVivaRewardInfo;
import com.renberix.sdk.reward.TBVivaRewardListener;
import com.renberix.sdk.reward.TBVivaRewardRequest;
import com.renberix.sdk.splash.TBVivaSplash;
import com.renberix.sdk.splash.TBVivaSplashEye;
import com.renberix.sdk.splash.TBVivaSplashListener;
import com.renberix.sdk.splash.TBVivaSplashRequest;

import cordova.plugins.ads.ADPluginBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TBMiCordova extends ADPluginBase {
    /**
     * Read-only lookup from the integer network id that ToBid puts in AdInfo to the plugin's own
     * network enum, filled once when the class loads.
     */
    private static final Map<Integer, ADN_ID> ADN_ID_MAP;

    static {
        // ToBid network id -> ADN_ID
        Map<Integer, ADN_ID> map = new ArrayMap<>();
        map.put(1, ADN_ID.MINTEGRAL);
        map.put(4, ADN_ID.VUNGLE);
        map.put(5, ADN_ID.APPLOVIN);
        map.put(6, ADN_ID.UNITYADS);
        map.put(7, ADN_ID.IRONSOURCE);
        map.put(9, ADN_ID.SIGMOB);
        map.put(11, ADN_ID.ADMOB);
        map.put(12, ADN_ID.TAPJOY);
        map.put(13, ADN_ID.CSJ);
        map.put(16, ADN_ID.TENCENT);
        map.put(19, ADN_ID.KUAISHOU);
        map.put(20, ADN_ID.KLEVIN);
        map.put(21, ADN_ID.BAIDU);
        map.put(24, ADN_ID.VIVOADN);
        map.put(25, ADN_ID.HUAWEI);
        map.put(26, ADN_ID.MIMO);
        map.put(27, ADN_ID.ADSCOPE);
        map.put(28, ADN_ID.QUMENG);
        map.put(29, ADN_ID.TAPTAP);
        map.put(30, ADN_ID.PANGLE);
        map.put(34, ADN_ID.OPPO);
        map.put(35, ADN_ID.ADMATE);
        map.put(36, ADN_ID.HONOR);
        map.put(37, ADN_ID.INMOBI);
        ADN_ID_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Unlisted SDK codes all collapse to the generic error, so callers see only three outcomes:
     * 700000 gives not-available-yet, 700680 gives quota-limit, and anything else gives error.
     */
    static int TranslateErrorCode(TBVivaError adError) {
        switch (adError.getErrorCode()) {
            case 700000:
                return AD_ERROR_CODE_NOT_AVAILABLE_YET;
            case 700680:
                return AD_ERROR_CODE_QUOTA_LIMIT;
            default:
                return AD_ERROR_CODE_ERROR;
        }
    }

    static public final String ADNetworkName = "tobid";

    private static final String TAG = "TBMiCordova";

    /**
     * The id table is checked first; the name check for "gromore" only runs when the id is missing
     * from the table, and any other unknown network gives UNKNOWN.
     */
    static ADN_ID convertADNID(AdInfo adInfo) {
        int id = adInfo.getNetworkId();
        ADN_ID ans = ADN_ID_MAP.get(id);
        if (ans == null) {
            if (adInfo.getNetworkName().equals("gromore"))
                return ADN_ID.GROMORE;
            else
                return ADN_ID.UNKNOWN;
        } else
            return ans;
    }

    void NotifyClick(AdInfo adInfo) {
        // Reports the click with the real serving network and its placement, and with ToBid and
        // the ToBid placement as the mediation layer.
        NotifyClick(convertADNID(adInfo), adInfo.getNetworkPlacementId(), ADN_ID.TOBID, adInfo.getPlacementId());
    }

    void NotifyImpression(AdInfo adInfo, String adType) {
        ADN_ID id = convertADNID(adInfo);
        // The SDK gives eCPM as a string that is divided by 100, so "250" becomes 2.5; a null or
        // non-numeric string makes parseDouble throw before either report is sent.
        double ecpm = Double.parseDouble(adInfo.geteCPM()) / 100;
        NotifyImpression(id, adInfo.getNetworkPlacementId(), ADN_ID.TOBID, adInfo.getPlacementId(),
                adType, ecpm);
        // The same converted eCPM goes to analytics together with the SDK's currency and the raw
        // network name, not the mapped enum.
        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(cordova.getContext(),
                adType, adInfo.getNetworkName(), adInfo.getNetworkPlacementId(), ADNetworkName,
                adInfo.getPlacementId(), null, adInfo.getCurrency(), ecpm);
    }

    @Override
    protected BannerADBase createBanner() {
        return new ToBidBannerAdapter();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new ToBidInterstitialAdapter();
    }

    @Override
    protected NativeInterstitialADBase createNativeInterstitial() {
        return new ToBidNativeInterstitialAdapter();
    }


    @Override
    protected SplashADBase createSplash() {
        return new ToBidSplash();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new ToBidRewardedVideoAdapter();
    }

    @Override
    protected void adsPluginInitialize() {

        // Only one ads plugin may start its SDK, and a refused claim leaves ToBid uninitialized
        // and OnInitSuccess uncalled.
        if (!canInitializeExclusively())
            return;

        String APP_ID = getPluginPreference("tobid_app_id");
        TBVivaAd ad = TBVivaAd.sharedAds();
        ad.setDebugEnable(false);
        String channel = ACRAApplication.getChannelName(cordova.getContext());
        // The SDK's custom map receives the install channel twice, as user_source and as channel,
        // plus the current chapter turned into a string.
        Map<String, String> customMap = new HashMap<>();
        customMap.put("user_source", channel);
        customMap.put("channel", channel);
        customMap.put("chapter", String.valueOf(chapter));
        ad.initCustomMap(customMap);
        // The WeChat open app id is optional and is only passed on when the Cordova preference is
        // present.
        String wechat_appid = webView.getPreferences().getString("wechatappid", null);
        if (wechat_appid != null)
            ad.setWxOpenAppId(wechat_appid);
        ad.startWithAppId(cordova.getContext(), APP_ID);
        // Success is reported right after startWithAppId returns, without waiting for any SDK
        // callback.
        OnInitSuccess();
    }

    @Override
    protected String getPluginName() {
        return "tobid";
    }

    @Override
    protected NativeADBase createNative() {
        // This adapter offers no plain native format, so the factory returns null.
        return null;
    }

    @Override
    protected int getBannerADType() {
        return BANNER_AD_TYPE_VIEW;
    }

    /**
     * Keeps one SDK rewarded object per placement; the first Load creates it and starts loading,
     * and each later Load polls its ready state.
     */
    private static class ToBidRewardedVideoAdapter extends RewardedVideoADBase implements TBVivaRewardListener {
        TBVivaReward ad;
        /**
         * Set by onVideoRewarded, passed to onClose when the video closes, and cleared by Dispose.
         */
        boolean mRewarded;
        ToBidRewardedVideoAdapter() {
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }

        /**
         * Checks readiness once, then keeps rescheduling itself every 1000 ms through a Handler
         * built on the UI thread, and stops only when the ad turns ready.
         */
        private void pollingForReadyState() {
            if (ad.isReady())
                mCallback.onLoadSuccess();
            else
                cordova.getActivity().runOnUiThread(() -> {
                    new Handler().postDelayed(this::pollingForReadyState, 1000);
                });
        }

        @Override
        protected void Dispose() {
            mRewarded = false;
        }

        @Override
        protected void Load() {
            // A new SDK object starts its own load; an existing one may already hold a loaded ad,
            // so polling is enough to report readiness.
            if (ad == null) {
                TBVivaRewardRequest request = new TBVivaRewardRequest(mPlacementID, null, null);
                ad = new TBVivaReward(cordova.getActivity(), request);
                ad.setRewardedAdListener(this);
                ad.loadAd();
            } else
                pollingForReadyState();
        }

        @Override
        protected void Show() {
            // The SDK object can outlive its loaded ad, so readiness is checked again and an
            // expired result asks the caller to reload.
            if (!ad.isReady()) {
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD, "expired");
                return;
            }
            ad.show(cordova.getActivity(), null);
        }

        @Override
        public void onVideoAdClicked(AdInfo adInfo) {
            mCallback.onClick();
        }

        @Override
        public void onVideoAdClosed(AdInfo adInfo) {
            mCallback.onClose(mRewarded);
        }

        @Override
        public void onVideoAdLoadError(TBVivaError error, String placementId) {
            Log.e(TAG, error.getMessage());
            // Code 700650 ends the attempt with no retry and no callback; every other load error
            // schedules loadAd again after one second.
            if (700650 == error.getErrorCode())
                return;
            // retry loading after a second
            cordova.getActivity().runOnUiThread(() -> {
                // The Handler is built inside runOnUiThread so the delayed retry runs on the main
                // looper.
                new Handler().postDelayed(ad::loadAd, 1000);
            });
        }

        @Override
        public void onVideoAdLoadSuccess(String placementId) {
            mCallback.onLoadSuccess();
        }

        @Override
        public void onVideoAdPlayEnd(AdInfo adInfo) {
        }

        @Override
        public void onVideoAdPlayError(TBVivaError error, String placementId) {
            mCallback.onShowFailed(TranslateErrorCode(error), error.getMessage());
        }

        @Override
        public void onVideoAdPlayStart(AdInfo adInfo) {
            // Playback start is taken as the impression point, so onShow and the eCPM report both
            // happen here.
            mCallback.onShow();
            ((TBMiCordova)plugin).NotifyImpression(adInfo, CordovaAnalytics.ADType_RewardedVideo);
        }

        @Override
        public void onVideoRewarded(AdInfo adInfo, TBVivaRewardInfo rewardInfo) {
            // The SDK's own isReward flag decides the value, so a callback reporting no reward
            // still leaves the close unrewarded.
            mRewarded = rewardInfo.isReward();
        }
    }

    /**
     * Reports load success at most once per load, whether readiness comes first from polling or
     * from the SDK callback.
     */
    private static class ToBidInterstitialAdapter extends InterstitialADBase implements TBVivaInterstitialListener {
        TBVivaInterstitial ad;
        /**
         * Shared guard between polling and onInterstitialAdLoadSuccess; Load and Dispose reset it
         * so a new load can report again.
         */
        boolean mLoadSuccessCalled;
        ToBidInterstitialAdapter() {
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }

        private void pollingForReadyState() {
            // Exits once success has been reported, which also ends the one-second polling loop
            // started by Load.
            if (mLoadSuccessCalled) return;
            if (ad.isReady()) {
                mLoadSuccessCalled = true;
                mCallback.onLoadSuccess();
            } else
                cordova.getActivity().runOnUiThread(() -> {
                    new Handler().postDelayed(this::pollingForReadyState, 1000);
                });
        }

        @Override
        protected void Dispose() {
            mLoadSuccessCalled = false;
        }

        @Override
        protected void Load() {
            if (ad == null) {
                TBVivaInterstitialRequest request = new TBVivaInterstitialRequest(mPlacementID, null, null);
                ad = new TBVivaInterstitial(cordova.getActivity(), request);
                ad.setInterstitialAdListener(this);
            }
            // An ad already cached in the SDK object is reported at once; otherwise a new load
            // starts and polling runs alongside the listener.
            if (ad.isReady()) {
                mLoadSuccessCalled = true;
                mCallback.onLoadSuccess();
            } else {
                mLoadSuccessCalled = false;
                ad.loadAd();
                pollingForReadyState();
            }
        }

        @Override
        protected void Show() {
            if (ad.isReady()) {
                ad.show(cordova.getActivity(), null);
            } else {
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD, "expired");
            }
        }

        @Override
        public void onInterstitialAdClicked(AdInfo adInfo) {
            mCallback.onClick();
        }

        @Override
        public void onInterstitialAdClosed(AdInfo adInfo) {
            mCallback.onClose();
        }

        @Override
        public void onInterstitialAdLoadError(TBVivaError error, String placementId) {
            Log.e(TAG, error.getMessage());
            // Code 700650 gives up silently; any other error retries loadAd on the main looper one
            // second later.
            if (700650 == error.getErrorCode())
                return;
            // retry loading after a second
            cordova.getActivity().runOnUiThread(() -> {
                new Handler().postDelayed(ad::loadAd, 1000);
            });
        }

        @Override
        public void onInterstitialAdLoadSuccess(String placementId) {
            // Skipped when polling has already reported this load, so the base callback never sees
            // a second success.
            if (!mLoadSuccessCalled) {
                mLoadSuccessCalled = true;
                mCallback.onLoadSuccess();
            }
        }

        @Override
        public void onInterstitialAdPlayEnd(AdInfo adInfo) {}

        @Override
        public void onInterstitialAdPlayError(TBVivaError error, String placementId) {
            mCallback.onShowFailed(TranslateErrorCode(error), error.getMessage());
        }

        @Override
        public void onInterstitialAdPlayStart(AdInfo adInfo) {
            // Playback start counts as the impression and is reported as an interstitial.
            mCallback.onShow();
            ((TBMiCordova)plugin).NotifyImpression(adInfo, CordovaAnalytics.ADType_Interstitial);
        }
    }

    /**
     * Shows a single native ad inside the plugin's interstitial container, rendered either by the
     * SDK as an express view or by the plugin's own renderer.
     */
    private static class ToBidNativeInterstitialAdapter extends NativeInterstitialADBase implements TBVivaNative.NativeAdLoadListener, TBVivaNativeData.NativeAdInteractionListener, TBVivaNativeData.DislikeInteractionCallback {
        TBVivaNative mAD;

        /**
         * The item chosen by Show; it carries the interaction listeners until Dispose clears it.
         */
        TBVivaNativeData nativeAdData;

        ToBidNativeInterstitialAdapter() {
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }

        @Override
        protected void Dispose() {
            // Every item the SDK loaded is destroyed, not only the one that was shown.
            if (mAD != null) {
                List<TBVivaNativeData> adDataList = mAD.getNativeADDataList();
                if (adDataList != null) {
                    for (TBVivaNativeData adData : adDataList) {
                        if (adData != null) {
                            adData.destroy();
                        }
                    }
                }
            }
            nativeAdData = null;
            setDebugText("");
        }

        @Override
        protected void Load() {
            if (mAD == null) {
                // The request is built once per placement with the container's maximum width, a
                // height of 0 and a count of 1, and later loads reuse it.
                Size size = getNativeViewContainerMaxSize();
                Map<String, Object> localExtra = new HashMap<>();
                localExtra.put("ad_key_width", size.getWidth());
                localExtra.put("ad_key_height", 0);
                TBVivaNativeRequest request = new TBVivaNativeRequest(mPlacementID, null, 1, localExtra);
                mAD = new TBVivaNative(cordova.getContext(), request);
            }
            mAD.loadAd(this);
        }

        @Override
        protected void Show() {
            // Show always takes the first loaded item; an empty or missing list is treated as
            // expired and needs a reload.
            List<TBVivaNativeData> adDataList = mAD.getNativeADDataList();
            if (adDataList == null || adDataList.isEmpty()) {
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD, "ad list is empty");
                return;
            }
            nativeAdData = adDataList.get(0);
            nativeAdData.setInteractionListener(this);
            // Both listeners must be attached before rendering so that exposure, click and dislike
            // events reach this adapter.
            nativeAdData.setDislikeInteractionCallback(cordova.getActivity(), this);
            if (nativeAdData.isExpressAd())
                showExpressAD(nativeAdData);
            else
                showSelfRenderAD(nativeAdData);
        }

        /**
         * Express ads are drawn by the SDK: render() builds the view and getExpressAdView()
         * supplies it for the container.
         */
        private void showExpressAD(TBVivaNativeData adData) {
            ViewGroup container = GetNativeViewContainer();
            adData.render();
            container.addView(adData.getExpressAdView());
        }

        /**
         * Bridges the SDK's self-render callbacks to the plugin's NativeADRenderer, which owns the
         * layout and its child views.
         */
        private static class ToBidRenderer implements TBVivaNativeRender<TBVivaNativeData>, TBVivaNativeData.NativeADMediaListener {
            /**
             * Saved by createView and used again by renderAdView to pick which images or media to
             * bind.
             */
            int mPatternType;
            NativeADRenderer mGameADSRenderer;
            ViewGroup mADView;
            ToBidRenderer(NativeADRenderer renderer) {
                mGameADSRenderer = renderer;
            }

            @Override
            public View createView(Context context, int patternType) {
                mPatternType = patternType;
                // map the ToBid pattern type to the renderer's layout type
                int type = 0;
                // Patterns 1 and 2 use the single-image layout, 3 the image list and 4 video; any
                // other value leaves type at 0.
                switch (patternType) {
                    case 1:
                    case 2:
                        type = NativeADRenderer.AD_LAYOUT_IMAGE;
                        break;
                    case 3:
                        type = NativeADRenderer.AD_LAYOUT_IMAGE_LIST;
                        break;
                    case 4:
                        type = NativeADRenderer.AD_LAYOUT_VIDEO;
                        break;
                }
                return mADView = mGameADSRenderer.createView(context, type);
            }

            @Override
            public void renderAdView(View view, TBVivaNativeData data) {
                // Explicit view-id binding is only done for items whose network id is 22; all
                // other networks rely on the interaction binding below.
                if (data.getNetworkId() == 22) {
                    TBVivaViewBinder viewBinder = new TBVivaViewBinder.Builder(view.getId())
                            .titleId(mGameADSRenderer.getTitle().getId())
                            .descriptionTextId(mGameADSRenderer.getDesc().getId())
                            .callToActionId(mGameADSRenderer.getCTAButton().getId())
                            .iconImageId(mGameADSRenderer.getAdLogo().getId())
                            .mainImageId(mGameADSRenderer.getAdImage().getId())
                            .mediaViewIdId(mGameADSRenderer.getVideoContainer().getId())
                            .groupImage1Id(mGameADSRenderer.getImageListImage(0).getId())
                            .groupImage2Id(mGameADSRenderer.getImageListImage(1).getId())
                            .groupImage3Id(mGameADSRenderer.getImageListImage(2).getId())
                            .build();
                    data.registerViewBidder(viewBinder);
                }
                // Image, video, image-list and banner-zone views count as clicks, while the
                // call-to-action button goes in the creative list.
                List<View> clickViewList = new ArrayList<>();
                List<View> creativeViewList = new ArrayList<>();
                clickViewList.add(mGameADSRenderer.getAdImage());
                clickViewList.add(mGameADSRenderer.getVideoContainer());
                clickViewList.add(mGameADSRenderer.getImageListContainer());
                clickViewList.add(mGameADSRenderer.getADBannerZone());
                creativeViewList.add(mGameADSRenderer.getCTAButton());
                data.bindViewForInteraction(view.getContext(), view, clickViewList, creativeViewList, null);

                String ctaText = data.getCTAText();
                // The SDK's CTA text is used when present; an empty or null one falls back to
                // "Download".
                if (TextUtils.isEmpty(ctaText))
                    ctaText = "Download";
                mGameADSRenderer.setCTAText(ctaText);
                String icon = data.getIconUrl();
                if (!TextUtils.isEmpty(icon))
                    mGameADSRenderer.setAppLogoURL(icon);
                else
                    Log.d(TAG, "renderAdView: icon is empty");
                if (!TextUtils.isEmpty(data.getTitle()))
                    mGameADSRenderer.setTitle(data.getTitle());
                if (!TextUtils.isEmpty(data.getDesc()))
                    mGameADSRenderer.setDesc(data.getDesc());
                if (data.getAdLogo() != null)
                    mGameADSRenderer.setADLogo(data.getAdLogo());

                int i;
                String url;
                List<TBVivaImage> list = data.getImageList();
                // Pattern 3 fills up to three list images, skipping null URLs; patterns 1 and 2
                // use the first image; pattern 4 binds the video into the renderer's video
                // container.
                switch (mPatternType) {
                    case 3:
                        if (list != null)
                            for(i = 0; i < list.size() && i < 3; i++) {
                                url = list.get(i).getImageUrl();
                                if (url != null)
                                    mGameADSRenderer.setADImageListURL(i, url);
                            }
                        break;
                    case 1:
                    case 2:
                        if (list != null && !list.isEmpty()) {
                            url = list.get(0).getImageUrl();
                            mGameADSRenderer.setADImageURL(url);
                        }
                        break;
                    case 4:
                        data.setMediaListener(this);
                        data.bindMediaView(view.getContext(), mGameADSRenderer.getVideoContainer());
                        break;
                }
            }

            @Override
            public void onVideoLoad() {

            }

            @Override
            public void onVideoError(TBVivaError error) {

            }

            @Override
            public void onVideoStart() {

            }

            @Override
            public void onVideoPause() {

            }

            @Override
            public void onVideoResume() {

            }

            @Override
            public void onVideoCompleted() {

            }
        }

        /**
         * The SDK container wraps the ad at full width and content height, and the SDK fills it
         * through ToBidRenderer before it is added to the plugin container.
         */
        private void showSelfRenderAD(TBVivaNativeData adData) {
            NativeADRenderer renderer = GetNativeViewRenderer();
            TBVivaNativeContainer adView = new TBVivaNativeContainer(cordova.getContext());
            adView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            adData.connectAdToView(cordova.getActivity(), adView, new ToBidRenderer(renderer));
            GetNativeViewContainer().addView(adView);
        }

        @Override
        public void onADClicked(AdInfo adInfo) {
            mCallback.onClick();
            ((TBMiCordova)plugin).NotifyClick(adInfo);
        }

        @Override
        public void onADError(AdInfo adInfo, TBVivaError error) {
            mCallback.onShowFailed(TranslateErrorCode(error), error.getMessage());
        }

        @Override
        public void onADExposed(AdInfo adInfo) {
            mCallback.onShow();
            ((TBMiCordova)plugin).NotifyImpression(adInfo, CordovaAnalytics.ADType_Interstitial);
            // Shows the placements for debugging; for example placement p1 served by network x as
            // n1 gives "[tobid]p1" on one line and "[x]n1" on the next.
            setDebugText("[tobid]" + mPlacementID + "\n[" + adInfo.getNetworkName() + "]" + adInfo.getNetworkPlacementId());
        }

        @Override
        public void onADRenderSuccess(AdInfo adInfo, View view, float width, float height) {
        }

        @Override
        public void onError(TBVivaError adError, String placementId) {
            // The load-failure message passed on is the placement id, not the SDK's error text.
            mCallback.onLoadFailed(TranslateErrorCode(adError), placementId);
        }

        @Override
        public void onFeedAdLoad(String placementId) {
            mCallback.onLoadSuccess();
        }

        @Override
        public void onShow() {
            mCallback.onShow();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onSelected(int position, String value, boolean enforce) {
        }
    }

    /**
     * Creates a fresh SDK splash on each Show, loading straight into the given container and
     * showing there.
     */
    private static class ToBidSplash extends SplashADBase implements TBVivaSplashListener {
        TBVivaSplash ad;

        @Override
        protected void Dispose() {
            // Releases the splash object that the most recent Show created.
            ad.destroy();
        }

        @Override
        protected void Show(ViewGroup container) {
            TBVivaSplashRequest request = new TBVivaSplashRequest(mPlacementID, null, null);
            ad = new TBVivaSplash(cordova.getActivity(), request, this);
            ad.loadAdAndShow(container);
        }

        @Override
        public void onSplashAdSuccessPresent(AdInfo adInfo) {
            mCallback.onShow();
            ((TBMiCordova)plugin).NotifyImpression(adInfo, CordovaAnalytics.ADType_Splash);
        }

        @Override
        public void onSplashAdFailToPresent(TBVivaError adError, String placementId) {
            // Exception occurred showing the Ad.
            mCallback.onShowFailed(TranslateErrorCode(adError), adError.getMessage());
        }

        @Override
        public void onSplashAdClicked(AdInfo adInfo) {
            mCallback.onClick();
        }

        @Override
        public void onSplashClosed(AdInfo adInfo, TBVivaSplashEye splashEye) {
            mCallback.onClose();
        }

        @Override
        public void onSplashAdFailToLoad(TBVivaError error, String placementId) {
            mCallback.onLoadFailed(TranslateErrorCode(error), error.getMessage());
        }

        @Override
        public void onSplashAdSuccessLoad(String placementId) {
            mCallback.onLoadSuccess();
        }
    }

    /**
     * Runs a view-type banner: each Load builds a new SDK banner view, and the base plugin takes
     * it through getBannerView instead of calling Show.
     */
    private static class ToBidBannerAdapter extends BannerADBase implements TBVivaBannerListener {
        TBVivaBannerView ad;

        @Override
        protected void Dispose() {
            ad.destroy();
        }

        @Override
        protected void Load() {
            DisplayMetrics metrics = cordova.getContext().getResources().getDisplayMetrics();
            // The size asked for is 90% of the screen width and 10% of its height in dp; a
            // 1080x2400 px screen at density 3 gives 972/3 = 324 by 240/3 = 80.
            double width = metrics.widthPixels * 0.9;
            double height = metrics.heightPixels * 0.1;
            int adWidth = (int) (width / metrics.density);
            int adHeight = (int) (height / metrics.density);
            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("ad_key_width", adWidth);
            localExtra.put("ad_key_height", adHeight);
            TBVivaBannerRequest request = new TBVivaBannerRequest(mPlacementID, null, localExtra);
            // A new view replaces the field on every Load, so getBannerView returns the most
            // recent banner.
            ad = new TBVivaBannerView(cordova.getActivity());
            ad.setAdListener(this);
            ad.setAutoAnimation(true);
            ad.loadAd(request);
        }

        @Override
        protected void Show() {
            // Never used for this banner type; calling it throws.
            throw new UnsupportedOperationException("");
        }

        @Override
        protected View getBannerView() {
            return ad;
        }

        @Override
        protected boolean hasOnShowEvent() {
            // Tells the base class that onAdShown sends a real onShow event for this banner.
            return true;
        }

        @Override
        public void onAdAutoRefreshFail(TBVivaError error, String placementId) {
        }

        @Override
        public void onAdAutoRefreshed(AdInfo adInfo) {
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            mCallback.onClick();
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            mCallback.onClose();
        }

        @Override
        public void onAdLoadError(TBVivaError error, String placementId) {
            mCallback.onLoadFailed(TranslateErrorCode(error), error.getMessage());
        }

        @Override
        public void onAdLoadSuccess(String placementId) {
            mCallback.onLoadSuccess();
        }

        @Override
        public void onAdShown(AdInfo adInfo) {
            // Each banner impression reports onShow and eCPM analytics as a banner ad type.
            mCallback.onShow();
            ((TBMiCordova)plugin).NotifyImpression(adInfo, CordovaAnalytics.ADType_Banner);
        }
    }
}
