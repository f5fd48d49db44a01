/*
 * A Cordova plugin base that connects JavaScript actions to ad SDK adapters, which subclasses
 * supply through the abstract create methods. execute routes each action. Before the SDK is ready,
 * every action except init goes into mExecQueue and is replayed one at a time after OnInitSuccess,
 * once any splash has closed. Per-placement cache maps keep interstitial, rewarded video, banner
 * and splash state. Events-handler objects receive adapter callbacks, update their cache item,
 * settle the stored Cordova callbacks and send "readystatechange" events through the kept listener
 * callback. Default SharedPreferences store the splash placement and the background interval that
 * onResume checks.
 */
package cordova.plugins.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evrivio.sdanalytics.CordovaAnalytics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import logging.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses return adapters from the create methods, where null means the format is unsupported,
 * and name the plugin for preference keys, analytics and exclusivity. Queued actions stay queued
 * until the subclass calls OnInitSuccess.
 */
public abstract class ADPluginBase extends CordovaPlugin {

    /**
     * Adapter lifetime. With ONE_PER_PLACEMENT the interstitial and video paths keep the same
     * object and give it a fresh events handler after each close, and splashes go into
     * mSplashCache. With the other values the interstitial cache item drops its object after
     * close.
     */
    public static final int INSTANCE_TYPE_ONE_PER_LOAD = 0;
    public static final int INSTANCE_TYPE_ONE_PER_IMPRESSION = 1;
    public static final int INSTANCE_TYPE_ONE_PER_PLACEMENT = 2;

    /**
     * Sent through raiseADEvent together with an object holding adUnitType, adUnitId and isReady.
     */
    public static final String EVENT_READY_STATE_CHANGE = "readystatechange";

    private static final String TAG = "ADPluginBase";
    /**
     * Kept callback from setADEventsListener. Every event is sent on it with keepCallback, so one
     * context carries many results. onReset clears it.
     */
    private CallbackContext mADEventsListener;

    /**
     * Keyed by ad type name: the CordovaAnalytics type constants or "NativeInterstitial". Filled
     * from init's "Units" or from adsSetUnitIDs, and read by beginPreloadADs and as the default
     * video placement.
     */
    private Map<String,String> mCurrentPlacementIDsMap;
    /**
     * Values from init's "Init" object. They take precedence over config.xml in
     * getPluginPreference and stay null until an init supplies them.
     */
    private Map<String, String> mPluginPreferencesFromConfig;
    /**
     * Read only for REWARDED_VIDEO_SHOW_TIMEOUT, in seconds, when playAD passes no options. The
     * map is created empty in pluginInitialize.
     */
    private Map<String,Integer> mAdsSettingsFromConfig;

    /**
     * Seconds: the default for how long the app must stay in the background before onResume shows
     * a splash again. Also the default interval argument of updateSplashUnitID.
     */
    private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL = 300;
    /**
     * Default banner cache lifetime in seconds. onLoadSuccess sets the expiry to the load time
     * plus cacheTTL*1000 ms.
     */
    public static final int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;
    /**
     * Values of getBannerADType. SHOW and SHOW_DISPOSE let the adapter draw and toggle the
     * container. VIEW inserts the adapter's view and removes it on hide. DATA and any other value
     * make BannerADEventsHandler.showBanner and hideBanner throw.
     */
    public static final int BANNER_AD_NOT_SUPPORTED=0;
    public static final int BANNER_AD_TYPE_SHOW=1;
    public static final int BANNER_AD_TYPE_VIEW=2;
    public static final int BANNER_AD_TYPE_DATA=3;
    public static final int BANNER_AD_TYPE_SHOW_DISPOSE=4;

    /**
     * Codes passed to callbackContext.error. Code 0 means success in the close and load helpers.
     * EXPIRED_REQUIRE_RELOAD makes a failed video show load a new ad and retry.
     */
    public static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    public static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    public static final int AD_ERROR_CODE_ERROR = -3;
    public static final int AD_ERROR_CODE_USER_CANCELED = -4;
    public static final int AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD = -5;

    /**
     * mSDKInitialized is set by OnInitSuccess and stops queueing. mSDKInitializeInvoked makes a
     * repeated init answer success without running again.
     */
    private boolean mSDKInitialized =false;
    private boolean mSDKInitializeInvoked =false;
    /**
     * Both are created on first use. mBannerContainer is a child of mADContainer.
     */
    private LinearLayout mADContainer = null;
    private LinearLayout mBannerContainer = null;

    /**
     * Set in onPause. onResume turns it into seconds spent in the background.
     */
    private Date mPauseTime =null;

    /**
     * The init call parked by tryGetDelayInitAction, cleared when trySaveActionToQueue replays it.
     */
    public ExecQueueItem delayInitItem=null;

    /**
     * Set by setBannerNoMargin. GetBannerContainer then skips the bottom padding.
     */
    private boolean mBannerNoMargin=false;
    private boolean mRewardedVideoAllowMultiplePreload =false;
    private boolean mBannerCacheDisabled =false;
    /**
     * Epoch ms of the last splash close. onResume shows no splash within 10 s of it.
     */
    private long mPopADCloseTime =0 ;
    /**
     * mBannerCooldown is in seconds, where 0 means no cooldown. mNextBannerCooldownTime is the
     * epoch ms before which showBanner does nothing.
     */
    private long mBannerCooldown=0;
    private long mNextBannerCooldownTime=0;



    /**
     * Static, so shared by all plugin instances. disableADSJson comes from init's "DisableADS",
     * chapter from setChapter. bStartInit becomes true once a delayed init is replayed, and after
     * that DelayInit is no longer honoured.
     */
    public static JSONObject disableADSJson=null;
    public static int chapter=0;
    public static boolean bStartInit=false;

    /**
     * Cap on the loadedVideoList size per placement. preloadNextVideo stops at it, and
     * onVideoLoadedSuccess only schedules another load below it.
     */
    public final int MAX_NUM_PRELOADED_VIDEOS = 2;

    /**
     * Ad network identifiers passed to IADAnalyticsListener, one for the serving network and one
     * for the mediation layer.
     */
    public enum ADN_ID{
        UNKNOWN,
        CSJ,
        PANGLE,
        TENCENT,
        BAIDU,
        KLEVIN,
        SIGMOB,
        KUAISHOU,
        MINTEGRAL,
        META,
        ADMOB,
        TAPTAP,
        ADX,
        CROSS_PROMOTION,
        HELIUM,
        CHARTBOOST,
        ONEWAY,
        VUNGLE,
        UNITYADS,
        IRONSOURCE,
        ADTIMING,
        APPLOVIN,
        TAPJOY,
        ADSCOPE,
        QUMENG,
        OPPO,
        ADMATE,
        INMOBI,
        VIVOADN,
        HUAWEI,
        HONOR,
        TRADPLUS,
        TOPON,
        MIMO,
        GROMORE,
        TOBID

    }

    /**
     * Analytics sink that subclasses feed through NotifyImpression and NotifyClick. The longer
     * onImpression overload also carries the bid type and the CPM.
     */
    public interface IADAnalyticsListener {
        void onImpression(ADN_ID adnID, String adnPlacementID, ADN_ID mediaID, String mediaPlacementID);
        void onImpression(ADN_ID adnID, String adnPlacementID, ADN_ID mediaID, String mediaPlacementID, String bidType, double cpm);
        void onClick(ADN_ID adnID, String adnPlacementID, ADN_ID mediaID, String mediaPlacementID);
    }

    /**
     * Static and a HashSet, so registering the same listener twice keeps one entry, and listeners
     * hear from every plugin instance.
     */
    private static Set<IADAnalyticsListener> sADAnalyticsListeners = new HashSet<IADAnalyticsListener>();

    /**
     * Called by subclasses when an ad is displayed. It forwards to each registered listener in set
     * order.
     */
    protected static void NotifyImpression(ADN_ID adnID, String adnPlacementID, ADN_ID mediaID, String mediaPlacementID){
        for (IADAnalyticsListener listener : sADAnalyticsListeners)
            listener.onImpression(adnID, adnPlacementID, mediaID, mediaPlacementID);
    }

    protected static void NotifyImpression(ADN_ID adnID, String adnPlacementID, ADN_ID mediaID, String mediaPlacementID, String bidType, double cpm){
        for (IADAnalyticsListener listener : sADAnalyticsListeners)
            listener.onImpression(adnID, adnPlacementID, mediaID, mediaPlacementID, bidType, cpm);
    }

    protected static void NotifyClick(ADN_ID adnID, String adnPlacementID, ADN_ID mediaID, String mediaPlacementID){
        for (IADAnalyticsListener listener : sADAnalyticsListeners)
            listener.onClick(adnID, adnPlacementID, mediaID, mediaPlacementID);
    }

    /**
     * Listeners stay registered until UnregisterADAnalyticsListener removes the same object.
     */
    public static void RegisterADAnalyticsListener(IADAnalyticsListener listener){
        sADAnalyticsListeners.add(listener);
    }

    public static void UnregisterADAnalyticsListener(IADAnalyticsListener listener){
        sADAnalyticsListeners.remove(listener);
    }

    /**
     * Builds the native ad layout for native formats. It looks up the layout by resource name,
     * finds children by tag through Util, and gives setters that fill them, with Glide for remote
     * images.
     */
    public static class NativeADRenderer{
        public static final int  AD_LAYOUT_IMAGE=1;
        public static final int  AD_LAYOUT_VIDEO=2;
        public static final int  AD_LAYOUT_IMAGE_LIST=3;

        ViewGroup adBannerZone;
        ViewGroup mADView;
        TextView txtTitle;
        TextView txtDesc;
        Button btnCTA;
        ImageView adLogo;

        ImageView adNetworkLogo;
        ImageView adImage;
        ImageView[] adImageListItems;
        LinearLayout adImageListContainer;
        FrameLayout adVideoContainer;

        NativeADRenderer(){

        }

        /**
         * The layout id is resolved by name at run time, so the app package must contain that
         * layout. Inflating with a null root leaves the view unattached for the caller to add.
         * adLayoutType 1, 2 or 3 makes only the image, the video frame or the image list visible.
         * Other values leave the layout's own visibility.
         */
        public ViewGroup createView(Context context,int adLayoutType){
            Resources r=context.getApplicationContext().getResources();
            int nLayout=r.getIdentifier("lantanix_native_interstitial_ad_item", "layout", context.getApplicationContext().getPackageName());

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            mADView = (ViewGroup) layoutInflater.inflate(nLayout, null);

            adBannerZone=Util.getViewGroupByTag(mADView, "adBanner");
            txtTitle=Util.getTextViewByTag(mADView, "txtTitle");
            txtDesc=Util.getTextViewByTag(mADView, "txtDesc");
            btnCTA=Util.getButtonByTag(mADView, "CTAButton");
            adLogo=Util.getImageViewByTag(mADView, "appLogo");
            adNetworkLogo=Util.getImageViewByTag(mADView, "adNetworkLogo");
            adImage=Util.getImageViewByTag(mADView, "appImage");
            adVideoContainer=(FrameLayout) Util.getViewByTag(mADView, "adVideoContainer");
            adImageListContainer=(LinearLayout)Util.getViewByTag(mADView, "imageListContainer");

            // The array follows the order Util.getViewsByTag returns. getImageListImage and
            // setADImageListURL index into it.
            List<View> listItems = Util.getViewsByTag(adImageListContainer, "imageListItem");
            adImageListItems=new ImageView[listItems.size()];
            for(int i=0;i<listItems.size();i++) adImageListItems[i]=(ImageView)listItems.get(i);

            if(adLayoutType==NativeADRenderer.AD_LAYOUT_IMAGE){
                adImage.setVisibility(View.VISIBLE);
            }else if(adLayoutType==NativeADRenderer.AD_LAYOUT_VIDEO){
                adVideoContainer.setVisibility(View.VISIBLE);
            }else if(adLayoutType==NativeADRenderer.AD_LAYOUT_IMAGE_LIST){
                adImageListContainer.setVisibility(View.VISIBLE);
            }

            return mADView;
        }

        public void showADImage(){
            adImage.setVisibility(View.VISIBLE);
        }

        public void hideADImage(){
            adImage.setVisibility(View.INVISIBLE);
        }

        /**
         * nIndex must be below the number of tagged items in the layout, or the array access
         * throws.
         */
        public ImageView getImageListImage(int nIndex){
            return adImageListItems[nIndex];
        }

        public View getADBannerZone() {
            return adBannerZone;
        }

        /**
         * Glide ties the request to mADView and loads it asynchronously, so the logo appears after
         * this returns.
         */
        public void setAppLogoURL(String url){
            Glide.with(mADView)
                    .load(url)
                    .into(this.adLogo);
        }

        public void setTitle(String title) {
            this.txtTitle.setText(title);
        }

        public TextView getTitle() { return this.txtTitle;   }

        /**
         * Unlike the title, setting a description also reveals its view.
         */
        public void setDesc(String desc) {
            this.txtDesc.setText(desc);
            this.txtDesc.setVisibility(View.VISIBLE);
        }

        public TextView getDesc() { return this.txtDesc;   }

        public void setCTAText(String cta) {
            this.btnCTA.setText(cta);
        }

        public Button getCTAButton(){
            return this.btnCTA;
        }

        public void setADImageURL(String url){
            Glide.with(mADView)
                    .load(url)
                    .into(adImage);
        }

        public void setADImageListURL(int nIndex, String url){
            Glide.with(mADView)
                    .load(url)
                    .into(getImageListImage(nIndex));
        }

        public void setADLogo(Bitmap bmp) {
            this.adNetworkLogo.setImageBitmap(bmp);
            this.adNetworkLogo.setVisibility(View.VISIBLE);
        }

        /**
         * Getting the video frame also makes it visible, whatever layout type createView used.
         */
        public ViewGroup getVideoContainer(){
            this.adVideoContainer.setVisibility(View.VISIBLE);
            return adVideoContainer;
        }

        public ImageView getAdImage(){
            return this.adImage;
        }

        public ImageView getAdLogo(){
            return this.adLogo;
        }

        public LinearLayout getImageListContainer(){ return this.adImageListContainer; }
    }

    /**
     * Common state of every adapter. setParameters must run before Load or Show. The cache code
     * calls it again to attach a new events handler when an object is reused.
     */
    private static class SDKADAdapterBase{
        private int mInstanceType =INSTANCE_TYPE_ONE_PER_LOAD;
        protected String mPlacementID;
        protected IADEventsHandler mCallback;
        protected CordovaInterface cordova;
        protected ADPluginBase plugin;
        protected String mUIName;

        public final int getInstanceType(){ return mInstanceType; }
        protected void setInstanceType(int instanceType){ mInstanceType = instanceType; }

        /**
         * cordova is copied from the plugin, so the plugin must have been initialized by Cordova
         * first.
         */
        public final void setParameters(ADPluginBase plugin, String placementID, String UIName, IADEventsHandler callback){
            this.plugin = plugin;
            this.cordova = plugin.cordova;
            mPlacementID = placementID;
            mCallback = callback;
            mUIName = UIName;
        }
    }

    /**
     * Callbacks that adapters raise. The handlers here record onClick and pass that flag into
     * onClose(boolean) when the no-argument onClose arrives.
     */
    public interface IADEventsHandler{
        public void onShow();
        public void onShowFailed(int errorCode, String errorMsg);
        public void onClick();
        public void onClose(boolean clicked);
        public void onLoadSuccess();
        public void onLoadFailed(int errorCode, String errorMsg);
        public void onClose();
    }

    /**
     * Native interstitial. ShowInternal stores the show options before calling Show, so
     * GetNativeViewContainer can read the button setup from them during Show.
     */
    public abstract static class NativeInterstitialADBase extends InterstitialADBase{
        ViewGroup mNativeADRootViewGroup;
        ViewGroup mNativeInterstitialContentContainer;
        JSONObject showOptions;
        private String mDebugText;

        /**
         * Inflates the container layout only once per adapter. Passing the ad container as parent
         * attaches it there. The close button is wired at that time. Every call then rebuilds the
         * buttons from showOptions, rebinds the debug tap counter, reapplies the debug text and
         * makes the ad container visible. It returns the inner content group that the subclass
         * fills.
         */
        protected ViewGroup GetNativeViewContainer(){
            LinearLayout parentContainer=getADContainerOf(this.plugin);
            if(this.mNativeADRootViewGroup==null){
                Resources r=this.cordova.getContext().getApplicationContext().getResources();
                int nLayoutResID=r.getIdentifier("lantanix_native_interstitial_container", "layout", this.cordova.getContext().getApplicationContext().getPackageName());
                LayoutInflater layoutInflater = LayoutInflater.from(this.cordova.getContext());
                this.mNativeADRootViewGroup=(ViewGroup) layoutInflater.inflate(nLayoutResID, parentContainer);

                this.mNativeInterstitialContentContainer=Util.getViewGroupByTag(this.mNativeADRootViewGroup, "NativeADContentContainer");

                View closeButton= Util.getViewByTag(this.mNativeADRootViewGroup, "NativeADCloseButton");
                if(closeButton!=null){
                    closeButton.setClickable(true);
                    closeButton.setFocusable(true);
                    closeButton.setOnClickListener(v -> close());
                }

            }

            // The layout must contain views with these four tags. The code below uses them without
            // null checks.
            TextView btnPromotionText= (TextView) Util.getViewByTag(this.mNativeADRootViewGroup, "btnPromotionText");
            TextView btnPromotionTextEdge= (TextView) Util.getViewByTag(this.mNativeADRootViewGroup, "btnPromotionTextEdge");
            TextView btnLinkText= (TextView) Util.getViewByTag(this.mNativeADRootViewGroup, "btnLinkText");
            TextView contactSupportArea = (TextView) Util.getViewByTag(this.mNativeADRootViewGroup, "txtContactSupport");
            TextView[] btnPromotionTexts=new TextView[]{btnPromotionText, btnPromotionTextEdge};
            TextView[] btnLinkTexts=new TextView[]{btnLinkText};
            // buttons[i] pairs with showOptions.buttons[i]. Index 0 is the promotion text with its
            // outline copy, index 1 the link text. Only the first view of each group gets the
            // click listener.
            TextView[][] buttons=new TextView[][]{btnPromotionTexts, btnLinkTexts};

            // Draws the edge copy as a 5-pixel stroke outline of the same text.
            btnPromotionTextEdge.getPaint().setStrokeWidth(5);
            btnPromotionTextEdge.getPaint().setStyle(Paint.Style.STROKE);

            btnPromotionText.setVisibility(View.GONE);
            btnPromotionText.setFocusable(true);

            btnPromotionTextEdge.setVisibility(View.GONE);

            btnLinkText.setVisibility(View.GONE);
            btnLinkText.setFocusable(false);

            // Example: buttons [{"text":"Go","data":{"id":1},"close":true}, null]. Both promotion
            // views show "Go", the first is clickable and a tap sends "uiclick" with {"id":1} and
            // then closes. The link stays hidden. isNull is also true past the array end, so a
            // one-entry array hides the link.
            if(this.showOptions!=null){
                JSONArray jsonButtons=this.showOptions.optJSONArray("buttons");
                if(jsonButtons!=null){
                    for(int i=0;i<buttons.length;i++){
                        // a non-null entry shows the button, a "data" entry makes it clickable
                        boolean bShow=!jsonButtons.isNull(i);
                        String buttonText=null;
                        View.OnClickListener buttonListener=null;
                        if(bShow){
                            JSONObject button=jsonButtons.optJSONObject(i);
                            buttonText=button.optString("text");
                            boolean bCloseOnClick=button.optBoolean("close", false);
                            if(button.has("data")==true){
                                final Object data=button.opt("data");
                                buttonListener = v -> {
                                    raiseADEventOf(plugin, "uiclick", data);
                                    if (bCloseOnClick == true) {
                                        close();
                                    }
                                };
                            }
                        }
                        TextView[] textViews=buttons[i];
                        boolean bPickFirstView=true;
                        for(TextView tv:textViews){
                            tv.setVisibility(bShow==true?View.VISIBLE:View.GONE);
                            if(bShow){
                                tv.setText(buttonText);
                            }
                            if(bPickFirstView==true){
                                tv.setClickable(buttonListener!=null);
                                tv.setOnClickListener(buttonListener);
                                bPickFirstView=false;
                            }
                        }
                    }
                }
            }

            // Replaced on every call. The tenth tap since the last ShowInternal reveals the debug
            // text view. Later taps change nothing.
            contactSupportArea.setOnClickListener(view -> {
              this.debug_click_count++;
              if(this.debug_click_count==10){
                  TextView txtDebugInfo=(TextView) Util.getViewByTag(this.mNativeADRootViewGroup, "txtDebugInfo");
                  if(txtDebugInfo!=null){
                      txtDebugInfo.setVisibility(View.VISIBLE);
                  }
              }
            });

            // setDebugText may have run before the root view existed. Reapplying the stored text
            // here makes it appear.
            setDebugText(this.mDebugText);

            parentContainer.setVisibility(View.VISIBLE);
            return this.mNativeInterstitialContentContainer;
        }

        protected NativeADRenderer GetNativeViewRenderer(){
            return new NativeADRenderer();
        }

        /**
         * Resets the debug tap count for each show.
         */
        @Override
        protected void ShowInternal(JSONObject options){
            this.showOptions=options;
            this.debug_click_count =0;
            Show();
        }
        int debug_click_count;

        /**
         * Empties the native content and hides the whole ad container, which also holds the banner
         * sub-container. Then it reports onClose. The interstitial handler treats that as a
         * successful finish and schedules a reload.
         */
        protected void close(){
            this.mNativeInterstitialContentContainer.removeAllViews();
            getADContainerOf(plugin).setVisibility(View.GONE);
            mCallback.onClose();
        }

        /**
         * Width in dp is the measured decor width divided by density, minus 82 dp of side margins.
         * Height is fixed at 400. Example: 1080 px at density 2.625 gives 411 dp, so the size is
         * 329x400. Before layout the measured width is 0, which gives -82.
         */
        protected Size getNativeViewContainerMaxSize(){
            DisplayMetrics metrics=this.cordova.getContext().getResources().getDisplayMetrics();
            int w=(int)(this.cordova.getActivity().getWindow().getDecorView().getMeasuredWidth()/metrics.density)-41*2;
            return new Size(w, 400);
        }

        protected static class NativeInterstitialADInfo{
            public String appName;
            public String appDesc;
        }

        /**
         * null becomes empty. The text is stored so the next GetNativeViewContainer applies it if
         * the view does not exist yet.
         */
        protected void setDebugText(String text){
            if (text == null)
                text = "";
            mDebugText=text;

            if(mNativeADRootViewGroup!=null){
                TextView txtDebugInfo=(TextView) Util.getViewByTag(this.mNativeADRootViewGroup, "txtDebugInfo");
                if(txtDebugInfo!=null){
                    txtDebugInfo.setText(text);
                }else{
                    Log.d(TAG, "setDebugText: txtDebugInfo is null");
                }
            }else{
                Log.d(TAG, "setDebugText: mNativeADRootViewGroup is null");
            }
        }
    }

    public abstract static class InterstitialADBase extends SDKADAdapterBase{
        protected abstract void Load();
        protected abstract void Show();
        /**
         * The plain interstitial ignores the show options. The native subclass overrides this to
         * keep them.
         */
        protected void ShowInternal(JSONObject options){
            Show();
        }
        protected abstract void Dispose();
    }

    /**
     * A non-static inner class, so each instance belongs to a plugin object. The notify hooks let
     * the adapter report display, click and close.
     */
    public abstract class NativeADBase extends SDKADAdapterBase{

        protected abstract void Load();

        protected abstract void notifyADShow();
        protected abstract void notifyADClick();
        protected abstract void notifyADClose();
    }

    /**
     * Result channel of loadNativeAD. Failures carry only the message.
     */
    private interface INativeADLoadedEvents{
        void onLoadSuccess(NativeADBase ad);
        void onLoadFailed(String errorMsg);
    }

    /**
     * forceReward makes the next close count as completed, and showLoadedVideo clears it before
     * each show. pickBestVideoForPlay sorts by getSortScore in ascending order, so lower scores
     * play first.
     */
    public abstract static class RewardedVideoADBase extends SDKADAdapterBase{
        protected abstract void Dispose();
        protected abstract void Load();
        protected abstract void Show();
        public boolean forceReward=false;
        public int getSortScore(){ return 0; }
    }

    public abstract static class SplashADBase extends SDKADAdapterBase {
        protected abstract void Dispose();
        protected abstract void Show(ViewGroup container);
    }

    /**
     * ShowBanner sets mBannerContainer before setParameters and Load. GetBannerContainer records
     * that the adapter asked for it.
     */
    public abstract static class BannerADBase extends SDKADAdapterBase {
        protected ViewGroup mBannerContainer;
        private boolean mContainerUsed=false;

        protected ViewGroup GetBannerContainer(){
            this.mContainerUsed=true;
            return this.mBannerContainer;
        }

        public boolean containerUsed(){
            return this.mContainerUsed;
        }

        protected abstract void Dispose();
        protected abstract boolean hasOnShowEvent();
        protected abstract View getBannerView();
        protected abstract void Load();
        protected abstract void Show();
    }

    /**
     * One per banner cache item. It shows and hides according to the plugin's banner type. Load
     * success stamps the expiry and shows the banner only if the item is still wanted.
     */
    private static class BannerADEventsHandler implements IADEventsHandler {
        boolean mClicked = false;
        int mBannerShowMethod;
        CordovaInterface cordova;
        BannerCacheItem item;
        ADPluginBase plugin;
        LinearLayout mBannerContainer;
        View mBannerView;

        /**
         * new Handler() binds to the calling thread's looper. The execute paths call this on the
         * UI thread. An exception from Show is printed and ignored, and onShow is still raised for
         * adapters that report no show event of their own.
         */
        private void ShowBanner_Show(){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (item.banner!=null) {
                        try {
                            mBannerContainer.setVisibility(View.VISIBLE);
                            item.banner.Show();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        if(item.banner.hasOnShowEvent()==false)
                            item.eventsHandler.onShow();
                    }
                }
            });
        }
        /**
         * Takes the adapter's view and adds it to the given container. The concrete plugin's
         * simple class name picks the layout: one name adds the view with default params. Another
         * sizes it to 90% of screen width and 10% of height, with a left margin that centres it.
         * Example: 1080x2400 gives 972x240 with a margin of 54. Every other plugin gets full width
         * at the bottom centre.
         */
        private void ShowBanner_View(LinearLayout bannerContainer){
            mBannerView=item.banner.getBannerView();
            if(mBannerView!=null){
                String PluginName=plugin.getClass().getSimpleName();
                mBannerContainer=bannerContainer;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mBannerView.setVisibility(View.VISIBLE);

                        if ("TradPlusCordova".equals(PluginName)){
                            mBannerContainer.addView(mBannerView);
                        }else if ("TopOnCordova".equals(PluginName)){
                            DisplayMetrics metrics=cordova.getContext().getResources().getDisplayMetrics();
                            int width = (int) (metrics.widthPixels*0.9);
                            int height = (int) (metrics.heightPixels*0.1);
                            LinearLayout.LayoutParams bannerLayoutParams=new LinearLayout.LayoutParams(width,height);
                            bannerLayoutParams.gravity=Gravity.BOTTOM;
                            bannerLayoutParams.leftMargin=(metrics.widthPixels-width)/2;
                            mBannerContainer.addView(mBannerView,bannerLayoutParams);
                        }else{
                            LinearLayout.LayoutParams bannerLayoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            bannerLayoutParams.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
                            mBannerContainer.addView(mBannerView,bannerLayoutParams);
                        }

                        if(item.banner.hasOnShowEvent()==false)
                            item.eventsHandler.onShow();
                    }
                });
            }else{
                Log.e(TAG, "banner view is null when invoke showBanner");
            }
        }
        /**
         * The plugin field is not set here. ShowBanner assigns it right after construction.
         */
        public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout container, int type){
            this.cordova = cordova;
            this.item=item;
            this.mBannerShowMethod=type;
            this.mBannerContainer=container;
        }
        /**
         * Hides the banner first, then disposes it and resets every flag and the expiry. The next
         * ShowBanner then creates and loads a new adapter. Used on load failure and when a cached
         * banner has expired.
         */
        void disposeBanner(){
            if (item.banner!=null){
                hideBanner();
                item.banner.Dispose();
                item.banner=null;
            }
            item.shown=false;
            item.loaded=false;
            item.visible=false;
            item.expireTime=null;
        }
        /**
         * SHOW only hides the container and keeps the loaded adapter for the next show.
         * SHOW_DISPOSE drops the adapter, so the next show loads again.
         */
        private void hideBanner_show(int type){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (BANNER_AD_TYPE_SHOW==type){
                        mBannerContainer.setVisibility(View.GONE);
                    }else if(BANNER_AD_TYPE_SHOW_DISPOSE==type){
                        if (item.banner!=null){
                            item.banner.Dispose();
                            item.banner=null;
                            disposeBanner();
                        }
                    }
                }
            });
        }
        /**
         * Runs on the UI thread. It removes the inserted view and forgets both references, so a
         * second hide does nothing.
         */
        private void hideBanner_view(){
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(mBannerView!=null && mBannerContainer!=null){
                        mBannerContainer.removeView(mBannerView);
                        mBannerView=null;
                        mBannerContainer=null;
                    }
                }
            });
        }

        /**
         * HideBanner calls this only for a visible item. DATA and unknown types throw.
         */
        public void hideBanner(){
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    hideBanner_show(mBannerShowMethod);
                    break;
                case BANNER_AD_TYPE_VIEW:
                    hideBanner_view();
                    break;
                case BANNER_AD_TYPE_DATA:
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        public void showBanner(LinearLayout bannerContainer){
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW:
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                    ShowBanner_Show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(bannerContainer);
                    break;
                case BANNER_AD_TYPE_DATA:
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }
        /**
         * The clicked flag is not used here. Every close starts the banner cooldown.
         */
        @Override
        public void onClose(boolean clicked){
            plugin.onBannerDismissed();
        }
        @Override
        public void onClick() {
            mClicked =true;
        }
        /**
         * Example: cacheTTL 60 at time T gives an expiry of T+60000 ms. The banner shows only if
         * visible is still true, because HideBanner may have cleared it while loading.
         */
        @Override
        public void onLoadSuccess() {
            item.loaded=true;
            item.expireTime=new Date();
            item.expireTime.setTime(item.expireTime.getTime()+item.cacheTTL*1000);
            if(item.visible)
                showBanner(this.mBannerContainer);
        }
        /**
         * With the banner cache disabled, the expiry drops to epoch 0. The next ShowBanner after a
         * hide then disposes this banner and loads a new one.
         */
        @Override
        public void onShow(){
            item.shown=true;
            if(isBannerCacheDisabled(plugin)==true)
                item.expireTime.setTime(0);
        }
        @Override
        public void onShowFailed(int errorCode, String errorMsg) { }
        /**
         * Disposing lets the next ShowBanner retry from scratch.
         */
        @Override
        public void onLoadFailed(int errorCode, String errorMsg) { disposeBanner(); }
    }

    /**
     * visible means the caller wants the banner shown and is set before loading ends. loaded
     * follows onLoadSuccess, shown follows onShow. expireTime is null until the first load.
     */
    private static class BannerCacheItem{
        String placementID;
        int cacheTTL=BANNER_AD_DEFAULT_EXPIRE_TIME;
        BannerADBase banner=null;
        BannerADEventsHandler eventsHandler=null;
        boolean loaded=false;
        boolean shown=false;
        boolean visible=false;
        boolean clicked=false;
        Date expireTime=null;
        CallbackContext completeCallback=null;
    }

    /**
     * Caches keyed by placement ID. mSplashCache holds only ONE_PER_PLACEMENT splashes. Other
     * splashes are created for each show.
     */
    private Map<String,InterstitialCacheItem> mInterstitialCache=new ArrayMap<String,InterstitialCacheItem>();
    private Map<String,BannerCacheItem> mBannerCache=new ArrayMap<String,BannerCacheItem>();
    private Map<String,VideoCacheItem> mVideoCache=new ArrayMap<String,VideoCacheItem>();
    private Map<String,SplashADBase> mSplashCache=new ArrayMap<String,SplashADBase>();

    /**
     * Last placement passed to ShowBanner. The hideBanner action and onReset hide only this one.
     */
    private String mBannerPlacementID;

    /**
     * Created by trySaveActionToQueue before init. Set back to null when drained or on reset.
     */
    private Queue<ExecQueueItem> mExecQueue=null;

    /**
     * One captured execute call, replayed as is after init or for a delayed init.
     */
    static class ExecQueueItem{
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    /**
     * At most one loadingVideo and one playingVideo at a time, while loadedVideoList holds ready
     * ads. playAfterLoaded with completeCallback marks a pending play, and showTimeoutTimer limits
     * how long it waits.
     */
    private static class VideoCacheItem extends ADCacheItemBase{
        List<RewardedVideoADBase> loadedVideoList=new ArrayList<RewardedVideoADBase>();
        RewardedVideoADBase playingVideo;
        RewardedVideoADBase loadingVideo;
        boolean playAfterLoaded;
        boolean rewarded;
        CallbackContext completeCallback;
        Timer showTimeoutTimer;
        long playWaitTimeoutSettingInMS=0L;

        List<CallbackContext> loadCallbacks=new ArrayList<>();
        Date mPlayRequestTime;
        String getADType(){ return "RewardedVideo"; }
    }

    /**
     * getADType and placementID make up the readystatechange payload in createParameters.
     */
    private static abstract class ADCacheItemBase{
        ADPluginBase plugin;
        String placementID;
        abstract String getADType();
        boolean isNative;
    }

    /**
     * loadingInProgress stops parallel loads. placementInfo keeps the latest options and is reused
     * by the reload scheduled after close.
     */
    private static class InterstitialCacheItem extends ADCacheItemBase {
        boolean loaded;
        InterstitialADEventsHandler eventsHandler;
        InterstitialADBase Interstitial;
        boolean loadingInProgress;
        boolean playAfterLoaded;
        boolean shown; // shown but not complete yet
        CallbackContext completeCallback;
        boolean rewarded;
        List<CallbackContext> loadCallbacks=new ArrayList<>();
        JSONObject placementInfo;
        String getADType(){ return "Interstitial"; }
    }

    /**
     * Callers handle a null result: interstitial and video report a load failure, splash runs its
     * close callback at once, and native reports "not supported".
     */
    protected abstract InterstitialADBase createInterstitial();
    protected abstract NativeADBase createNative();
    protected abstract RewardedVideoADBase createVideo();
    protected abstract SplashADBase createSplash();
    protected abstract BannerADBase createBanner();
    protected abstract NativeInterstitialADBase createNativeInterstitial();

    /**
     * Used in preference keys, analytics reports and the exclusivity check, so it must stay stable
     * across launches.
     */
    protected abstract String getPluginName();
    /**
     * Called during init after the "Init" preferences are stored and before the placement IDs are
     * applied.
     */
    protected abstract void adsPluginInitialize();

    /**
     * One per armed interstitial adapter. When the adapter is disposed it is invalidated, so late
     * callbacks are logged and dropped.
     */
    private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG = "InterstitialADEventsHandler";
        private InterstitialCacheItem mItem;
        private boolean mInvalided = false;
        protected boolean mClicked =false;

        public InterstitialADEventsHandler(InterstitialCacheItem item){
            mItem = item;
        }
        public void invalidate(){ mInvalided = true; }

        @Override
        public void onShow() {
            if(mInvalided){
                LOG.w(TAG, "onShow invoked after invalidated!");
            }
        }
        @Override
        public void onShowFailed(int adErrorCode, String errorMsg) {
            if(mInvalided){
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(adErrorCode, errorMsg);
        }
        @Override
        public void onClose(boolean clicked) {
            LOG.d(TAG, "onClose");
            if(mInvalided){
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }

            if (clicked) {
                CloseADWithError(0, null);
            }else {
                CloseADWithError(0, null);
            }
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }

        @Override
        public void onClick() {
            mClicked =true;
        }
        /**
         * Three guards: invalidated, already loaded, not loading. Load callbacks are swapped out
         * before being called, so a callback that registers again lands in the new list. Then a
         * pending play shows at once, or listeners learn the placement is ready.
         */
        @Override
        public void onLoadSuccess() {
            if(mInvalided){
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }
            if(mItem.loaded){
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }
            if(!mItem.loadingInProgress){
                LOG.e(TAG, "onLoadSuccess invoked more than once???");
                return;
            }
            mItem.loadingInProgress=false;
            mItem.loaded=true;
            if(!mItem.loadCallbacks.isEmpty()){
                List<CallbackContext> callbacks=mItem.loadCallbacks;
                mItem.loadCallbacks=new ArrayList<>();
                for(CallbackContext cc:callbacks)
                    cc.success();
            }
            if(mItem.playAfterLoaded){
                mItem.shown=true;
                mItem.Interstitial.ShowInternal(mItem.placementInfo);
            }else {
                raiseReadyStateChangeOf(mItem.plugin, mItem, true);
            }
        }
        /**
         * Clears the loading flag and then shares the close cleanup, which fails any pending play
         * and the load callbacks with errorCode.
         */
        @Override
        public void onLoadFailed(int errorCode, String errorMsg) {
            if(mInvalided){
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }
            mItem.loadingInProgress =false;
            CloseADWithError(errorCode, errorMsg);
        }

        /**
         * Posts to the current thread's looper, so the calling thread must have one. Cleanup runs
         * after the adapter callback returns.
         */
        private void CloseADWithError(int errorCode, String errorMsg) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errorCode, errorMsg);
                }
            });
        }

        /**
         * The result goes to the play callback, which may be asked for before the load finished,
         * and before the load finished to the load callbacks too. Code 0 means success, so an
         * ordinary close resolves the play.
         */
        private void CloseADWithError_posted(int errorCode, String errorMsg) {
            if(mItem.completeCallback!=null){
                if(errorCode==0)
                    mItem.completeCallback.success();
                else
                    mItem.completeCallback.error(errorCode);
            }
            if(!mItem.loaded){
                if(!mItem.loadCallbacks.isEmpty()){
                    List<CallbackContext> callbacks=mItem.loadCallbacks;
                    mItem.loadCallbacks=new ArrayList<>();
                    for(CallbackContext cc:callbacks){
                        if(errorCode==0)
                            cc.success();
                        else
                            cc.error(errorCode);
                    }
                }
            }
            // The old handler is invalidated before any reuse. A ONE_PER_PLACEMENT object gets a
            // new handler, so late callbacks from the past cycle reach the dead one.
            if(mItem.Interstitial!=null){
                mItem.Interstitial.Dispose();
                mItem.eventsHandler.invalidate();
                mItem.eventsHandler=null;
                if(mItem.Interstitial.getInstanceType()!=INSTANCE_TYPE_ONE_PER_PLACEMENT)
                    mItem.Interstitial=null;
                else{
                    mItem.eventsHandler=new InterstitialADEventsHandler(mItem);
                    mItem.Interstitial.setParameters(mItem.plugin, mItem.placementID, null, mItem.eventsHandler);
                }
            }

            // Returns the item to idle so the reload below starts a new load cycle.
            mItem.loadingInProgress=false;
            mItem.loaded=false;
            mItem.playAfterLoaded=false;
            mItem.shown=false;
            mItem.rewarded=false;
            mItem.completeCallback=null;
            mItem.loadCallbacks.clear();
            // Three seconds later the placement is reloaded from its last placementInfo with no
            // callbacks. This runs on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ADPluginBase.preloadInterstitialAdOf(mItem.plugin, mItem.placementInfo, null, null);
                }
            },3000L);
        }
    }

    /**
     * Helpers for code inside the anonymous classes below.
     */
    private ADPluginBase plugin(){ return this; }
    private CordovaInterface cordova(){ return this.cordova; }

    /**
     * Example: an interstitial item for "u1" gives {"adUnitType":"Interstitial","adUnitId":"u1"}.
     */
    private JSONObject createParameters(ADCacheItemBase item) throws JSONException {
        JSONObject options=new JSONObject();
        options.put("adUnitType", item.getADType());
        options.put("adUnitId", item.placementID);
        return options;
    }

    /**
     * Static accessors let the static nested handlers read this plugin's private settings.
     */
    static boolean isBannerCacheDisabled(ADPluginBase me){
        return me.mBannerCacheDisabled;
    }

    static long getBannerCooldown(ADPluginBase plugin){ return plugin.mBannerCooldown;}
    static long getNextBannerCooldownTime(ADPluginBase plugin){ return plugin.mNextBannerCooldownTime; }

    /**
     * Created once and laid over the activity content, filling it, with bottom-centre gravity.
     * Banners, splashes and native interstitials all draw in it.
     */
    private LinearLayout GetADContainer(){
        if(this.mADContainer!=null)
            return  this.mADContainer;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout adContainer = new LinearLayout(this.cordova().getContext());
        lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        this.mADContainer = adContainer;
        this.cordova().getActivity().addContentView(adContainer, lp);
        return this.mADContainer;
    }

    static LinearLayout getADContainerOf(ADPluginBase me){
        return me.GetADContainer();
    }

    /**
     * Created once inside the ad container. From API 31 the bottom padding is the bottom-left
     * rounded-corner radius, or 0 with no corner; below that it is the stable bottom inset. The
     * padding goes on the outer container unless setBannerNoMargin ran first. It is computed only
     * on creation.
     */
    private ViewGroup GetBannerContainer(){
        if(this.mBannerContainer!=null)
            return this.mBannerContainer;
        LinearLayout container=GetADContainer();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
        LinearLayout subContainer=new LinearLayout(this.cordova().getContext());
        int nBottomPadding=0;
        int sdkVersion=Build.VERSION.SDK_INT;
        WindowInsets insets=container.getRootWindowInsets();
        if(sdkVersion>=31){
            RoundedCorner corner=insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
            nBottomPadding=corner!=null?corner.getRadius():0;
        }else{
            nBottomPadding=insets.getStableInsetBottom();
        }
        container.addView(subContainer, lp);
        this.mBannerContainer=subContainer;
        if(this.mBannerNoMargin==false){
            container.setPadding(0, 0, 0, nBottomPadding);
        }
        return this.mBannerContainer;
    }

    /**
     * Takes effect only if called before the first banner container is built.
     */
    protected void setBannerNoMargin(){
        this.mBannerNoMargin=true;
    }

    /**
     * Lets preloadNextVideo load while a video is cached or playing, up to
     * MAX_NUM_PRELOADED_VIDEOS.
     */
    protected void setRewardedVideoAllowMultiplePreload(){
        this.mRewardedVideoAllowMultiplePreload=true;
    }

    /**
     * On the UI thread, tries a splash and starts draining the queue once it closes, or at once
     * without one. mSDKInitialized is set before that runs, so new actions go straight through
     * while older queued ones wait. A second call shows the splash again but does not repeat the
     * preload.
     */
    protected final void OnInitSuccess(){
        this.cordova().getActivity().runOnUiThread(()->{
            TryShowSplashAD(()->{
                if(this.mExecQueue!=null)
                    InvokeNextQueuedExecItem();
            });
        });

        if(mSDKInitialized)
            return;
        mSDKInitialized=true;

        beginPreloadADs();
    }

    /**
     * Init's "Init" values win. Otherwise the config.xml preference is returned, or null.
     */
    protected String getPluginPreference(String key) {
        String pref = null;

        if (mPluginPreferencesFromConfig != null) {
            pref = mPluginPreferencesFromConfig.get(key);
            if (pref != null) return pref;
        }

        return webView.getPreferences().getString(key, null);
    }

    /**
     * Preloads a video for the RewardedVideo unit, with no callbacks. For interstitials a
     * "NativeInterstitial" unit wins when the subclass supports that format; otherwise the plain
     * Interstitial unit is used.
     */
    private void beginPreloadADs(){
        String placementID= mCurrentPlacementIDsMap.get(CordovaAnalytics.ADType_RewardedVideo);
        if(placementID!=null)
            PreloadVideo(placementID, null, null, 0);

        placementID = mCurrentPlacementIDsMap.get("NativeInterstitial");
        if(placementID!=null && this.supportsNativeInterstitial()){
            JSONObject parameters = new JSONObject();
            try {
                parameters.put("nativeAdUnitId", placementID);
            } catch (JSONException e) {
            }
            PreloadInterstitialAd(parameters, null, null);
        }else{
            placementID = mCurrentPlacementIDsMap.get(CordovaAnalytics.ADType_Interstitial);
            if(placementID!=null){
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("adUnitId", placementID);
                } catch (JSONException e) {
                }
                PreloadInterstitialAd(parameters, null, null);
            }
        }
    }

    /**
     * Gets the exclusive claim first and answers -1 if another plugin holds it. args[0] may carry
     * "Init", "Units" and "DisableADS". Preferences are stored before adsPluginInitialize so the
     * subclass can read them, and units are applied after it.
     */
    private void ads_plugin_init_from_javascript(JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(!canInitializeExclusively()) {
            callbackContext.error(-1);
            return;
        }
        if(mSDKInitializeInvoked){
            callbackContext.success();
            return;
        }
        mSDKInitializeInvoked=true;
        JSONObject object=args.getJSONObject(0);
        JSONObject pluginPreferences=object.optJSONObject("Init");
        JSONObject placementIDs=object.optJSONObject("Units");
        disableADSJson=object.optJSONObject("DisableADS");
        if(pluginPreferences!=null){
            mPluginPreferencesFromConfig =new HashMap<>();
            Iterator<String> iterator=pluginPreferences.keys();
            while(iterator.hasNext()){
                String key=iterator.next();
                String value=pluginPreferences.getString(key);
                mPluginPreferencesFromConfig.put(key, value);
            }
        }

        adsPluginInitialize();

        if(placementIDs!=null)
            ads_plugin_set_placementIDs_from_javascript(placementIDs, null);
        callbackContext.success();
    }

    /**
     * A false value for a key removes that placement; any other value is stored as its string
     * form. When the SDK is already up, preloading restarts with the new IDs. A call from the
     * script is then answered; init passes no callback.
     */
    private void ads_plugin_set_placementIDs_from_javascript(JSONObject config, CallbackContext callbackContext) throws JSONException {
        if(config!=null){
            Iterator<String> iterator=config.keys();
            while(iterator.hasNext()){
                String key=iterator.next();
                boolean bValid=config.optBoolean(key, true);
                if(!bValid){
                    mCurrentPlacementIDsMap.remove(key);
                }else {
                    String placementID = config.getString(key);
                    mCurrentPlacementIDsMap.put(key, placementID);
                }
            }
        }
        if(mSDKInitialized){
            beginPreloadADs();
        }
        if(callbackContext!=null)
            callbackContext.success();
    }

    /**
     * One per video adapter load. mVideo identifies the adapter, so the cache item can tell stale
     * callbacks apart.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG = "VideoADEventsHandler";
        private VideoCacheItem mItem;
        private boolean mInvalided = false;
        private boolean mClicked =false;
        private boolean mLoaded=false;
        private RewardedVideoADBase mVideo;

        public VideoADEventsHandler(VideoCacheItem item){
            mItem = item;
        }
        public static void setVideo(VideoADEventsHandler me, RewardedVideoADBase video){  me.mVideo =video; }
        public void invalidate(){ mInvalided = true; }

        /**
         * Marks the static playing video for resetForceReward and reports a successful play to
         * analytics.
         */
        @Override
        public void onShow() {
            if(mInvalided){
                LOG.w(TAG, "onShow invoked after invalidated!");
                return;
            }
            setPlayingVideo(mVideo);
            mItem.plugin.ReportVideoPlayResult(mItem, true); // claim success
        }
        @Override
        public void onShowFailed(int adErrorCode, String errorMsg) {
            if(mInvalided){
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }
            // Invalidating first drops any later callbacks from this adapter before the plugin
            // picks another video or fails the play.
            invalidate();
            mItem.plugin.onVideoShowFailed(mItem, mVideo, adErrorCode, errorMsg);
        }
        @Override
        public void onClose(boolean clicked) {
            LOG.d(TAG, "onClose");
            // Cleared even when invalidated, so resetForceReward no longer reaches this adapter.
            setPlayingVideo(null);
            if(mInvalided){
                LOG.w(TAG, "onClose invoked after invalidated!");
                return;
            }

            if(INSTANCE_TYPE_ONE_PER_IMPRESSION==mVideo.getInstanceType()) {
                if (INSTANCE_TYPE_ONE_PER_LOAD == mVideo.getInstanceType())
                    invalidate();
            }

            // A forced reward turns the close into a completion. The flag is cleared so it does
            // not carry over.
            if(mVideo.forceReward) {
                mVideo.forceReward=false;
                clicked=true;
            }
            mItem.plugin.onVideoShowCompleted(mItem, mVideo, clicked);
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }

        @Override
        public void onClick() {
            mClicked =true;
        }
        @Override
        public void onLoadSuccess() {
            if(mInvalided){
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }
            // Each load gets a new handler, so mLoaded guards duplicates within one load only.
            if(mLoaded){
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            mLoaded=true;

            onVideoLoadedSuccessOf(mItem.plugin, mItem, mVideo);
        }
        @Override
        public void onLoadFailed(int errorCode, String errorMsg) {
            if(mInvalided){
                LOG.w(TAG, "onLoadFailed invoked after invalidated!");
                return;
            }

            // Invalidates before reporting, so a later success from the same adapter is ignored.
            invalidate();
            onVideoLoadedFailedOf(mItem.plugin, mItem, mVideo, errorCode, errorMsg);
        }
    }

    /**
     * Parks an "adsPluginInit" that asks for "DelayInit", with its callback, and returns it so
     * execute stops there. This happens only before init and only while bStartInit is false. The
     * parked item is replayed by trySaveActionToQueue when the first other action arrives.
     */
    private ExecQueueItem tryGetDelayInitAction(String action, JSONArray args, CallbackContext callbackContext) {
        if(!mSDKInitialized) {
            if ("adsPluginInit".equals(action)){
                JSONObject config = args.optJSONObject(0);
                if (ADPluginBase.bStartInit==false && config != null && config.optBoolean("DelayInit")) {
                    ExecQueueItem delayItem = new ExecQueueItem();
                    delayInitItem = delayItem;
                    delayItem.action = action;
                    delayItem.args = args;
                    delayItem.callbackContext = callbackContext;
                    return delayItem;
                }
            }
        }
        return null;
    }

    /**
     * Before init every action except init is queued and true is returned. The three setup actions
     * only wait. Any other action also replays a parked delayed init on the next loop turn.
     * Example: init with DelayInit is parked, then "preloadVideo" is queued and starts the init,
     * and after OnInitSuccess the queue runs preloadVideo.
     */
    private boolean trySaveActionToQueue(String action, JSONArray args, CallbackContext callbackContext) {
        if(!mSDKInitialized && !"adsPluginInit".equals(action)){
            if(mExecQueue==null){
                mExecQueue=new ArrayDeque<>();
            }
            ExecQueueItem item=new ExecQueueItem();
            item.action=action;
            item.args=args;
            item.callbackContext=callbackContext;
            mExecQueue.add(item);
            if("updateSplashUnitID".equals(action) || "setADEventsListener".equals(action) || "adsSetUnitIDs".equals(action)){
                return true;
            }else if (delayInitItem != null) {
                // bStartInit is set before the replay, so tryGetDelayInitAction does not park the
                // init again.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ExecQueueItem item = delayInitItem;
                        try {
                            bStartInit = true;
                            delayInitItem=null;
                            execute(item.action, item.args, item.callbackContext);
                        } catch (Exception e) {
                            // the init call gets the error, as Cordova answers an action that throws
                            if(item!=null)
                                item.callbackContext.error(e.getMessage());
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("setChapter".equals(action)) {
            setConditionalData(args);
            return true;
        }
        ExecQueueItem delayInitAction = tryGetDelayInitAction(action, args, callbackContext);
        if(delayInitAction!=null)
            return true;
        if(trySaveActionToQueue(action, args, callbackContext))
            return true;
        switch (action){
            case "adsPluginInit":
                ads_plugin_init_from_javascript(args, callbackContext);
                break;
            case "adsSetUnitIDs":
                ads_plugin_set_placementIDs_from_javascript(args.getJSONObject(0), callbackContext);
                break;
            case "updateSplashUnitID":
                updateSplashUnitID(args.getString(0), args.optInt(1, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL));
                break;
            // Timeout in ms: options.timeout in seconds (default 12), else the
            // REWARDED_VIDEO_SHOW_TIMEOUT setting, else 12000. Example: {"timeout":5} gives 5000.
            case "playAD":
                String placementID=args.optString(0);
                JSONObject options=args.optJSONObject(1);
                long pwto=0L;
                if(options!=null){
                    pwto=options.optLong("timeout", 12)*1000;
                }else if(mAdsSettingsFromConfig.containsKey("REWARDED_VIDEO_SHOW_TIMEOUT")){
                    int sec = 12;
                    Integer intSec =mAdsSettingsFromConfig.get("REWARDED_VIDEO_SHOW_TIMEOUT");
                    if(intSec!=null)
                        sec = intSec.intValue();
                    pwto=sec*1000;
                }else{
                    pwto=12000;
                }
                long finalPwto = pwto;
                this.cordova().getActivity().runOnUiThread(()->{
                    ShowVideo(placementID, callbackContext, finalPwto);
                });
                break;
            case "hideBanner":
                this.cordova().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HideBanner(getBannerPlacementID(ADPluginBase.this));
                    }
                });
                break;
            // The cooldown is checked when the UI thread runs: nothing happens while a cooldown is
            // set and now is not past its end. The bannerType option picks the SHOW or VIEW path,
            // and other values do nothing.
            case "showBanner":{
                JSONObject bannerOptions=args.getJSONObject(0);
                String bannerPlacementID=bannerOptions.getString("adUnitId");
                final int cacheTTL=bannerOptions.optInt("cacheTTL", BANNER_AD_DEFAULT_EXPIRE_TIME);
                final int bannerType=bannerOptions.optInt("bannerType", BANNER_AD_TYPE_SHOW);
                final String uiName = bannerOptions.optString("uiName", null);
                this.cordova().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if((0 == getBannerCooldown(ADPluginBase.this))
                                || (System.currentTimeMillis() > getNextBannerCooldownTime(ADPluginBase.this))){
                            if (BANNER_AD_TYPE_SHOW==bannerType){
                                ShowBanner(bannerPlacementID,cacheTTL, uiName);
                            }else if (BANNER_AD_TYPE_VIEW==bannerType){
                                showNativeBannerOf(ADPluginBase.this, bannerPlacementID, uiName);
                            }
                        }
                    }
                });
            }
            break;
            // interstitialAd passes the callback as the play callback, preloadInterstitialAd as a
            // load callback.
            case "interstitialAd":{
                JSONObject placementInfo=args.getJSONObject(0);
                this.cordova().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementInfo, null, callbackContext);
                    }
                });
            }
            break;
            case "preloadInterstitialAd":{
                JSONObject placementInfo=args.getJSONObject(0);
                this.cordova().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementInfo, callbackContext, null);
                    }
                });
            }
            break;
            case "preloadVideo":{
                String videoPlacementID=args.optString(0);
                this.cordova().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadVideo(videoPlacementID, callbackContext, null, 0L);
                    }
                });
            }
            break;
            case "loadNativeAD":{
                String nativePlacementID=args.getString(0);
                this.cordova().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeADOf(ADPluginBase.this, nativePlacementID, callbackContext);
                    }
                });
            }
            break;
            // This kept context receives every later event.
            case "setADEventsListener":
                this.setADEventsListener(callbackContext);
                break;
            case "onNativeShow":
            case "onNativeClick":
                onNativeEvent(action, args);
                break;
            // Cordova reports false as an invalid action. The callback also gets the message.
            default:
                callbackContext.error("action [" + action + "] not supported");
                return false;
        }

        return true;
    }

    private void onNativeEvent(String action, JSONArray args){

    }

    /**
     * Static, so it outlives the plugin instance. onDestroy sets it, and the next qualifying
     * resume then shows a splash whatever the interval.
     */
    private static boolean mRestarted =false;

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        mPauseTime =new Date();
    }

    /**
     * Example: a cooldown of 30 closing at T blocks showBanner until T+30000 ms.
     */
    protected void onBannerDismissed(){
        if(this.mBannerCooldown>0){
            this.mNextBannerCooldownTime=System.currentTimeMillis()+this.mBannerCooldown*1000;
        }
    }

    /**
     * Does nothing before init. No splash within 10 s of a splash close. Otherwise a splash shows
     * when the pause exceeded the stored interval or after a restart. Example: interval 300 and
     * 200 s away shows nothing, 301 s shows one. With no recorded pause, the time away counts as
     * 0.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if(mSDKInitialized==false){
            return;
        }
        int pausedSeconds=0;
        if(mPauseTime!=null){
            Date now=new Date();
            long deltaMS=now.getTime()-mPauseTime.getTime();
            pausedSeconds=(int)(deltaMS/1000);
            long nLastADCloseDeltaTime=(now.getTime()- mPopADCloseTime)/1000;
            if(nLastADCloseDeltaTime<10){
                return;
            }
        }
        int showInterval=PreferenceManager.getDefaultSharedPreferences(this.cordova.getContext()).getInt("ads_splash_bg_interval_"+getPluginName(), ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
        if(this.mRestarted==false && pausedSeconds<=showInterval){
            return;
        }
        this.mRestarted=false;
        TryShowSplashAD(()->{ });
    }

    /**
     * Final, and Cordova calls it before any execute, so the maps exist for every action.
     */
    @Override
    protected final void pluginInitialize() {
        super.pluginInitialize();

        mCurrentPlacementIDsMap = new HashMap<>();
        mAdsSettingsFromConfig = new HashMap<>();
    }

    /**
     * Safe to call with no timer. showLoadedVideo uses it to stop the wait deadline.
     */
    private void CancelLoadTimer(VideoCacheItem item){
        if(item!=null) {
            if (item.showTimeoutTimer != null) {
                item.showTimeoutTimer.cancel();
                item.showTimeoutTimer = null;
            }
        }
    }

    /**
     * The task fires on the Timer's own thread and does its work on the UI thread. If the play is
     * still pending at the deadline, it fails with AD_ERROR_CODE_NOT_AVAILABLE_YET. A load still
     * in progress continues, and its video stays cached for a later play.
     */
    private void SetupLoadTimer(VideoCacheItem item, long timeoutInMS){
        item.showTimeoutTimer=new Timer();
        item.showTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cordova().getActivity().runOnUiThread(()->{
                    // Cleared first so CancelLoadTimer will not cancel a timer that has already
                    // fired.
                    item.showTimeoutTimer=null;
                    if(item.playAfterLoaded){
                        item.playAfterLoaded=false;
                        CallbackContext completeCallback=item.completeCallback;
                        item.completeCallback=null;
                        completeCallback.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
                        ReportVideoPlayResult(item, false); //claim failure
                    }
                });
            }
        }, timeoutInMS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.mRestarted =true;
    }
    /**
     * Drops queued actions and the event listener, and hides the last banner shown.
     */
    @Override
    public void onReset() {
        super.onReset();
        mExecQueue=null;
        mADEventsListener=null;
        HideBanner(mBannerPlacementID);
    }

    /**
     * Acts only on visible items. Clearing visible first also stops a load in progress from
     * showing later.
     */
    public void HideBanner(String placementID){
        if(placementID==null) return;
        BannerCacheItem item = mBannerCache.get(placementID);
        if(item!=null){
            if(item.visible){
                item.visible=false;
                item.eventsHandler.hideBanner();
            }
        }
    }

    /**
     * Playing is a preload with a play callback, so the same cache and load logic serves both.
     */
    void ShowVideo(String placementID, CallbackContext callbackContext, long playWaitTimeoutSettingInMS){
        PreloadVideo(placementID, null, callbackContext, playWaitTimeoutSettingInMS);
    }

    /**
     * A null placement falls back to the configured RewardedVideo unit. Without one both callbacks
     * fail. A second play while one is pending or playing fails with AD_ERROR_CODE_ERROR. Load
     * callbacks are settled at once when a video is ready. A play shows the best ready video, or
     * loads one and starts the wait timer, and reports whether the cache was hit.
     */
    private void PreloadVideo(String placementID, CallbackContext loadCallbackContext, CallbackContext playCallbackContext, long playWaitTimeoutSettingInMS){
        boolean bPlay=playCallbackContext!=null;
        if(placementID==null)
            placementID=mCurrentPlacementIDsMap.get(CordovaAnalytics.ADType_RewardedVideo);
        if(placementID==null){
            if(playCallbackContext!=null)
                playCallbackContext.error(AD_ERROR_CODE_ERROR);
            if(loadCallbackContext!=null)
                loadCallbackContext.error(AD_ERROR_CODE_ERROR);
            return;
        }

        VideoCacheItem item=mVideoCache.get(placementID);
        if(bPlay && item!=null && (item.playAfterLoaded || item.playingVideo!=null)){
            playCallbackContext.error(AD_ERROR_CODE_ERROR);
            return;
        }
        if(item==null){
            item=new VideoCacheItem();
            item.plugin=plugin();
            item.placementID=placementID;
            item.playAfterLoaded=false;
            item.rewarded=false;
            item.playingVideo=null;
            item.loadingVideo=null;

            mVideoCache.put(placementID, item);
        }

        if(loadCallbackContext!=null){
            item.loadCallbacks.add(loadCallbackContext);
            if(!item.loadedVideoList.isEmpty())
                invokeVideoLoadCallbacks(item, 0, null);
        }

        if(bPlay){
            item.playWaitTimeoutSettingInMS=playWaitTimeoutSettingInMS;
            item.playAfterLoaded=true;
            item.completeCallback=playCallbackContext;
            item.mPlayRequestTime=new Date();
            boolean bCacheHit=true;
            RewardedVideoADBase playVideo=pickBestVideoForPlay(item);
            if(playVideo!=null){
                this.showLoadedVideo(item, playVideo);
            }else{
                preloadNextVideo(item);
                SetupLoadTimer(item, item.playWaitTimeoutSettingInMS);
                bCacheHit=false;
            }
            CordovaAnalytics.ReportADCacheEfficiency(this.cordova.getContext(), bCacheHit, CordovaAnalytics.ADType_RewardedVideo, getPluginName(), placementID);
            return;
        }

        preloadNextVideo(item);
    }

    /**
     * Static across instances. Set on show and cleared on close, so resetForceReward reaches only
     * the video on screen.
     */
    private static RewardedVideoADBase playingVideo;

    /**
     * Sorts ascending and takes the first entry. Example: scores [3,1,2] pick the score-1 video.
     * When the list empties, listeners hear the placement is no longer ready.
     */
    private RewardedVideoADBase pickBestVideoForPlay(VideoCacheItem item){
        if(item.loadedVideoList.isEmpty())
            return null;
        item.loadedVideoList.sort((o1, o2)->{
            int score1=o1.getSortScore();
            int score2=o2.getSortScore();
            return score1-score2;
        });

        RewardedVideoADBase video = item.loadedVideoList.remove(0);
        if(item.loadedVideoList.isEmpty())
            raiseReadyStateChange(item, false);
        return video;
    }

    /**
     * Sets or clears the forced reward on the video now playing. It has no effect when none is
     * playing.
     */
    public static void resetForceReward(boolean force){
        RewardedVideoADBase video=playingVideo;
        if(video!=null)
            video.forceReward=force;
    }

    /**
     * Reports once per play request, because the request time is cleared. The delta is ms from the
     * play request to the outcome.
     */
    protected void ReportVideoPlayResult(VideoCacheItem item, boolean bSuccess){
        if(item.mPlayRequestTime!=null) {
            Date now = new Date();
            long lDelta = now.getTime() - item.mPlayRequestTime.getTime();
            CordovaAnalytics.ReportADResult(item.plugin.cordova.getContext(), CordovaAnalytics.ADType_RewardedVideo, item.plugin.getPluginName(), item.placementID, bSuccess, lDelta);
            item.mPlayRequestTime=null;
        }
    }

    /**
     * Swaps the list out before calling, then resolves each callback with success for code 0 or
     * the code as the error.
     */
    private void invokeVideoLoadCallbacks(VideoCacheItem item, int nErrCode, String errMsg){
        if(!item.loadCallbacks.isEmpty()){
            List<CallbackContext> loadCallbacks = item.loadCallbacks;
            item.loadCallbacks=new ArrayList<>();
            for(CallbackContext cc:loadCallbacks){
                if(nErrCode==0)
                    cc.success();
                else
                    cc.error(nErrCode);
            }
        }
    }

    /**
     * The callback is cleared before use, so each play is answered once.
     */
    private void invokeVideoCompleteCallback(VideoCacheItem item, int nErrCode, String errMsg){
        if(item.completeCallback!=null){
            CallbackContext completeCallback= item.completeCallback;
            item.completeCallback=null;
            if(nErrCode==0)
                completeCallback.success();
            else
                completeCallback.error(nErrCode);
        }
    }

    /**
     * Ignores results that are not the current load. The order is add, settle the load callbacks,
     * serve a pending play, then raise ready state only when emptiness changed. Example: empty
     * list with a play pending; the video is added and taken for play, the list stays empty, and
     * no event is raised.
     */
    private void onVideoLoadedSuccess(VideoCacheItem item, RewardedVideoADBase video){
        if(item.loadingVideo!=video || video==null) {
            LogUtil.log(TAG, "[onVideoLoadedSuccess]state error");
            return;
        }

        item.loadingVideo= null;

        boolean noVideoLoaded = item.loadedVideoList.isEmpty();

        item.loadedVideoList.add(video);

        invokeVideoLoadCallbacks(item, 0, null);

        if(item.playAfterLoaded){
            RewardedVideoADBase playVideo=pickBestVideoForPlay(item);
            if(playVideo!=null){
                this.showLoadedVideo(item, playVideo);
            }else{
                LogUtil.log(TAG, "[onVideoLoadedSuccess] cannot find loaded video for play");
            }
        }

        boolean allVideoLoaded = item.loadedVideoList.isEmpty();
        if(noVideoLoaded!=allVideoLoaded)
            raiseReadyStateChange(item, !allVideoLoaded);

        // While fewer than MAX_NUM_PRELOADED_VIDEOS are cached, another load is tried after 5 s on
        // the main looper. preloadNextVideo still applies its own limits.
        if(item.loadedVideoList.size()<MAX_NUM_PRELOADED_VIDEOS)
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadNextVideoOf(ADPluginBase.this, item);
                }
            },5000);
    }

    /**
     * A mismatch is only logged and handling continues. A pending play fails only when no loaded
     * video is left to serve it.
     */
    private void onVideoLoadedFailed(VideoCacheItem item, RewardedVideoADBase video, int nErrCode, String errMsg){
        if(item.loadingVideo!=video) {
            LogUtil.log(TAG, "[onVideoLoadedFailed]state error");
        }

        item.loadingVideo=null;

        invokeVideoLoadCallbacks(item, nErrCode, errMsg);

        if(item.playAfterLoaded){
            if(item.loadedVideoList.isEmpty()){
                item.playAfterLoaded=false;
                invokeVideoCompleteCallback(item, nErrCode, errMsg);
            }
        }
    }

    /**
     * Disposes the failed video. The next loaded video is shown if there is one. Otherwise an
     * expired ad triggers a new load with the play still pending, and any other error fails the
     * play and reports failure.
     */
    protected void onVideoShowFailed(VideoCacheItem item, RewardedVideoADBase video, int nErrCode, String errMsg){

        if(item.playingVideo!=video){
            LogUtil.log(TAG, "[onVideoShowFailed]state error");
            return;
        }

        item.playingVideo=null;
        video.Dispose();

        boolean bExpired=false;
        if(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD==nErrCode)
            bExpired=true;

        if(!item.loadedVideoList.isEmpty()){
            RewardedVideoADBase playVideo=pickBestVideoForPlay(item);
            if(playVideo!=null){
                this.showLoadedVideo(item, playVideo);
                return;
            }
            if(bExpired) {
                RetryLoadAndShowNewVideo(item);
            } else {
                invokeVideoCompleteCallback(item, nErrCode, errMsg);
                ReportVideoPlayResult(item, false); //claim failure
            }
        }else{
            if(bExpired){
                RetryLoadAndShowNewVideo(item);
            }else {
                invokeVideoCompleteCallback(item, nErrCode, errMsg);
                ReportVideoPlayResult(item, false); //claim failure
            }
        }
    }

    /**
     * Puts the play back to pending so the next load success shows it.
     */
    private void RetryLoadAndShowNewVideo(VideoCacheItem item){
        item.playAfterLoaded=true;
        preloadNextVideo(item);
    }

    /**
     * A ONE_PER_PLACEMENT video is marked as loading at once, which keeps preloadNextVideo from
     * starting another load. After 1 s it reloads with a new handler. The play resolves with
     * success when completed, or with USER_CANCELED.
     */
    protected void onVideoShowCompleted(VideoCacheItem item, RewardedVideoADBase video, boolean completed){
        if(item.playingVideo!=video) {
            LogUtil.log(TAG, "[onVideoShowCompleted]state error");
            return;
        }

        item.playingVideo=null;
        video.Dispose();

        if (INSTANCE_TYPE_ONE_PER_PLACEMENT == video.getInstanceType()) {
            // the same ad object is reused for the placement: reload it after a short delay, on
            // the main looper
            item.loadingVideo = video;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoADEventsHandler newEventsHandler = new VideoADEventsHandler(item);
                    VideoADEventsHandler.setVideo(newEventsHandler, item.loadingVideo);
                    video.setParameters(item.plugin, item.placementID, null, newEventsHandler);

                    video.Load();
                }
            }, 1000);
        }
        if(completed)
            invokeVideoCompleteCallback(item, 0, null);
        else
            invokeVideoCompleteCallback(item, AD_ERROR_CODE_USER_CANCELED, "user canceled");
    }

    /**
     * If another video is playing, this one returns to the ready list. Otherwise the deadline is
     * cancelled and the play cleared before Show, and a follow-up preload is tried within its
     * limits.
     */
    private void showLoadedVideo(VideoCacheItem item, RewardedVideoADBase video) {
        if(item.playingVideo!=null){
            LogUtil.log(TAG, "[showLoadedVideo] playingVideo is not null");
            item.loadedVideoList.add(video);
            return;
        }

        CancelLoadTimer(item);
        video.forceReward=false;
        item.playAfterLoaded=false;
        item.playingVideo =video;
        video.Show();

        preloadNextVideo(item);
    }

    /**
     * The native ID is used only when the subclass supports native interstitials; otherwise
     * adUnitId is used. Example: {"nativeAdUnitId":"n1","adUnitId":"i1"} without native support
     * uses "i1". placementInfo is replaced on each call. An idle item starts loading, a loaded,
     * unshown item with a play pending shows now, and a load in progress serves the play in
     * onLoadSuccess.
     */
    private void PreloadInterstitialAd(JSONObject placementInfo, CallbackContext loadCallbackContext, CallbackContext playCallbackContext){
        boolean bNative=false;
        String placementID = null;
        if(placementInfo.has("nativeAdUnitId")){
            placementID=placementInfo.optString("nativeAdUnitId");
            bNative=supportsNativeInterstitial();
        }

        if(!bNative && placementInfo.has("adUnitId")){
            placementID=placementInfo.optString("adUnitId");
        }

        InterstitialCacheItem item=mInterstitialCache.get(placementID);
        if(item==null){
            item=new InterstitialCacheItem();
            item.plugin=plugin();
            item.placementID=placementID;
            item.isNative=bNative;
            item.loaded=false;
            item.playAfterLoaded=false;
            item.shown=false;
            item.rewarded=false;
            item.Interstitial=null;

            mInterstitialCache.put(placementID, item);
        }

        item.placementInfo=placementInfo;
        if(loadCallbackContext!=null) {
            item.loadCallbacks.add(loadCallbackContext);
        }

        if(playCallbackContext!=null) {
            item.playAfterLoaded=true;
            item.completeCallback=playCallbackContext;
        }

        if(item.Interstitial==null){
            InterstitialADEventsHandler eventsHandler=new InterstitialADEventsHandler(item);
            item.eventsHandler=eventsHandler;
            if(bNative)
                item.Interstitial=createNativeInterstitial();
            else
                item.Interstitial=createInterstitial();
            if(item.Interstitial==null){
                item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "createInterstitial failed");
                return;
            }
            item.Interstitial.setParameters(this, placementID, null, eventsHandler);
        }

        if(item.loaded==false && item.loadingInProgress==false){
            item.loadingInProgress =true;
            item.Interstitial.Load();
        }else if(item.loaded && !item.shown && item.playAfterLoaded){
            raiseReadyStateChange(item, false);
            item.shown=true;
            item.Interstitial.ShowInternal(placementInfo);
        }
    }

    /**
     * After attaching, replays the current readiness of every cached video and interstitial
     * placement, so the script catches up with preloads made before.
     */
    void setADEventsListener(CallbackContext callbackContext){
        if(this.mADEventsListener!=null)
            Log.e(TAG, "[setADEventsListener] invoked more than once!");
        this.mADEventsListener=callbackContext;

        for(VideoCacheItem item:mVideoCache.values())
            raiseReadyStateChange(item, !item.loadedVideoList.isEmpty());
        for(InterstitialCacheItem item:mInterstitialCache.values())
            raiseReadyStateChange(item, item.loaded && !item.shown);
    }

    /**
     * Sends a multipart result of the event name followed by the data. Only data whose exact class
     * is String, JSONObject or JSONArray is attached; other objects send the name alone.
     * keepCallback keeps the listener open.
     */
    private void raiseADEvent(String event, Object data) {
        if(this.mADEventsListener==null)
            return;
        CallbackContext callbackContext= this.mADEventsListener;
        List<PluginResult> resultMessages=new ArrayList<>();
        PluginResult eventResult=new PluginResult(PluginResult.Status.OK, event);
        resultMessages.add(eventResult);
        if(data!=null){
            PluginResult dataResult=null;
            Class<?> objectCls=data.getClass();
            if(objectCls.equals(String.class))
                dataResult=new PluginResult(PluginResult.Status.OK, (String)data);
            else if(objectCls.equals(JSONObject.class))
                dataResult=new PluginResult(PluginResult.Status.OK, (JSONObject)data);
            else if(objectCls.equals(JSONArray.class))
                dataResult=new PluginResult(PluginResult.Status.OK, (JSONArray)data);
            if(dataResult!=null)
                resultMessages.add(dataResult);
        }

        PluginResult result=new PluginResult(PluginResult.Status.OK, resultMessages);

        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Static wrappers like this let nested classes and posted runnables reach private instance
     * methods.
     */
    private static void preloadNextVideoOf(ADPluginBase me, VideoCacheItem item) {
        me.preloadNextVideo(item);
    }

    /**
     * Limits: one load at a time; without multiple preload, nothing while any video is cached or
     * playing; never at the list cap. Example with multiple preload: one playing and one ready
     * still loads, two ready stops. A null adapter fails through the handler while loadingVideo is
     * null, so the stale-load check still matches.
     */
    private void preloadNextVideo(VideoCacheItem item){
        if(item.loadingVideo!=null)
            return; // loading in progress...

        int numCachedVideos=(item.playingVideo==null?0:1)+item.loadedVideoList.size();

        if(numCachedVideos>0 && ! rewardedVideoAllowMultiplePreload())
            return;

        if(item.loadedVideoList.size()>=MAX_NUM_PRELOADED_VIDEOS)
            return;

        VideoADEventsHandler eventsHandler=new VideoADEventsHandler(item);
        RewardedVideoADBase video = createVideo();
        item.loadingVideo=video;
        if(video==null){
            eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "video ad not supported");
            return;
        }
        VideoADEventsHandler.setVideo(eventsHandler, video);
        video.setParameters(this, item.placementID, null, eventsHandler);
        item.loadingVideo.Load();
    }

    static private void advanceExecQueue(ADPluginBase me){
        me.InvokeNextQueuedExecItem();
    }

    /**
     * Runs one item per loop turn, and each turn posts the next. Because init is done, execute
     * runs the action directly. Exceptions are dropped and the queue moves on. An empty poll
     * resets the queue to null.
     */
    private void InvokeNextQueuedExecItem() {

        final ExecQueueItem item=this.mExecQueue.poll();
        if(item==null){
            this.mExecQueue =null;
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {

                try{
                    execute(item.action, item.args, item.callbackContext);
                }catch (Exception ex){

                }
                advanceExecQueue(ADPluginBase.this);
            }
        });

    }

    /**
     * Probes once by creating a native interstitial. The created object is discarded.
     */
    private boolean supportsNativeInterstitialTested=false, supportsNativeInterstitialResult=false;
    private boolean supportsNativeInterstitial(){
        if(!supportsNativeInterstitialTested){
            supportsNativeInterstitialTested=true;
            supportsNativeInterstitialResult=createNativeInterstitial()!=null;
        }
        return supportsNativeInterstitialResult;
    }

    private static void onVideoLoadedSuccessOf(ADPluginBase me, VideoCacheItem item, RewardedVideoADBase video) {
        me.onVideoLoadedSuccess(item, video);
    }

    private static void onVideoLoadedFailedOf(ADPluginBase me, VideoCacheItem item, RewardedVideoADBase video, int errCode, String errMsg){
        me.onVideoLoadedFailed(item, video, errCode, errMsg);
    }

    private static void loadNativeADOf(ADPluginBase me, String placementID, CallbackContext callbackContext) {
        me.loadNativeAD(placementID, callbackContext);
    }

    /**
     * Maps the native load result to the Cordova callback: success, or the error message.
     */
    private void loadNativeAD(String placementID, CallbackContext callbackContext) {
        loadNativeAD(placementID, null, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {
                callbackContext.success();
            }

            @Override
            public void onLoadFailed(String errorMsg) {
                callbackContext.error(errorMsg);
            }
        });
    }

    /**
     * Only load results are forwarded. Show, click and close events from this adapter are ignored
     * here.
     */
    private void loadNativeAD(String placementID, String uiName, INativeADLoadedEvents callbackHandler){
        final NativeADBase ad=createNative();
        if(ad==null){
            callbackHandler.onLoadFailed("native ad not supported");
            return;
        }
        ad.setParameters(this, placementID, uiName, new IADEventsHandler() {
            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errorCode, String errorMsg) {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onClose(boolean clicked) {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onLoadSuccess() {
                callbackHandler.onLoadSuccess(ad);
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMsg) {
                callbackHandler.onLoadFailed(errorMsg);
            }
        });

        ad.Load();
    }

    private static void showNativeBannerOf(ADPluginBase me, String placementID, String uiName){
        me.ShowNativeBanner(placementID, uiName);
    }

    /**
     * Loads a native ad under the given UI name. The load outcome is not acted on here.
     */
    private void ShowNativeBanner(String placementID, String uiName){
        loadNativeAD(placementID, uiName, new INativeADLoadedEvents(){

            @Override
            public void onLoadSuccess(NativeADBase ad) {
            }

            @Override
            public void onLoadFailed(String errorMsg) {
            }
        });
    }

    private static void preloadInterstitialAdOf(ADPluginBase me, JSONObject placementInfo, CallbackContext loadCallbackContext, CallbackContext playCallbackContext){
        me.PreloadInterstitialAd(placementInfo, loadCallbackContext, playCallbackContext);
    }

    private static String getBannerPlacementID(ADPluginBase me){
        return me.mBannerPlacementID;
    }

    private static void setPopADCloseTime(ADPluginBase me, long time) {
        me.mPopADCloseTime = time;
    }

    /**
     * A JSON error while building the payload drops the event.
     */
    private void raiseReadyStateChange(ADCacheItemBase item, boolean isReady){
        try {
            JSONObject params=createParameters(item);
            params.put("isReady",isReady);
            this.raiseADEvent(EVENT_READY_STATE_CHANGE, params);
        } catch (JSONException e) {
        }
    }

    static void raiseReadyStateChangeOf(ADPluginBase me, ADCacheItemBase item, boolean isReady) { me.raiseReadyStateChange(item, isReady); }
    static void raiseADEventOf(ADPluginBase me, String event, Object data) { me.raiseADEvent(event, data); }

    protected abstract int getBannerADType();

    /**
     * Remembers the placement for hides. A visible item returns early. An expired banner is
     * disposed first. Visible is set before loading, so onLoadSuccess shows it. A new adapter gets
     * the ad container and the plugin's banner type. Creation or load exceptions reset the item.
     * An already loaded banner is shown at once.
     */
    void ShowBanner(String placementID, int cacheTTL, String uiName){
        BannerCacheItem item=mBannerCache.get(placementID);
        if(item==null){
            item=new BannerCacheItem();
            item.placementID=placementID;
            item.cacheTTL=cacheTTL;
            mBannerCache.put(placementID, item);
        }

        mBannerPlacementID=placementID;

        if(item.visible)
            return;
        if(item.expireTime!=null && new Date().getTime()>= item.expireTime.getTime()){
            item.eventsHandler.disposeBanner();
            Log.d(TAG, "banner expired,dispose old one");
        }
        item.visible=true;
        if(item.banner==null){
            item.eventsHandler=new BannerADEventsHandler(this.cordova, item, GetADContainer(), getBannerADType());
            item.eventsHandler.plugin=plugin();
            // Exceptions from creating or loading the adapter are swallowed; the item is left
            // hidden and without a banner, so a later show tries again.
            try {
                item.banner = this.createBanner();
                if (item.banner != null) {
                    item.banner.mBannerContainer=GetBannerContainer();
                    item.banner.setParameters(this, placementID, uiName, item.eventsHandler);
                    item.banner.Load();
                    Log.d(TAG, "load new banner");
                }
            }catch(Exception ex){
                item.banner=null;
                item.visible=false;
            }
        }else if(item.loaded){
            item.eventsHandler.showBanner(GetADContainer());
        }
    }

    /**
     * Runs the close callback on close, on show failure and on load failure, then disposes the
     * splash. Only a real close records the time that onResume checks.
     */
    private class SplashADEventsHandler implements IADEventsHandler{

        private Runnable closeCallback;
        private boolean mClicked=false;
        private SplashADBase splash;

        public SplashADEventsHandler(Runnable closeCallback, SplashADBase splash){
            this.closeCallback=closeCallback;
            this.splash=splash;
        }

        @Override
        public void onShow() {
        }
        @Override
        public void onShowFailed(int adErrorCode, String errorMsg) {
            closeCallback.run();
            splash.Dispose();
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        @Override
        public void onClose(boolean clicked) {
            closeCallback.run();
            splash.Dispose();

            ADPluginBase.setPopADCloseTime(ADPluginBase.this, new Date().getTime());
        }

        @Override
        public void onClick() {
            mClicked =true;
        }

        @Override
        public void onLoadSuccess() {
        }

        @Override
        public void onLoadFailed(int adErrorCode, String errorMsg) {
            closeCallback.run();
            splash.Dispose();
        }
    }

    /**
     * The placement comes from preferences written by updateSplashUnitID. Without one, or when no
     * splash can be created or its Show throws, closeCallback runs at once. Otherwise the events
     * handler runs it on close or failure.
     */
    private void TryShowSplashAD(Runnable closeCallback){
        String PLACEMENT_ID_KEY = "ads_splash_unit_id_"+getPluginName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.cordova.getContext());
        String placementID=prefs.getString(PLACEMENT_ID_KEY, null);
        if(placementID==null){
            closeCallback.run();
            return;
        }
        SplashADBase splash=this.mSplashCache.get(placementID);
        if(splash==null){
            splash=this.createSplash();
        }
        if(splash==null){
            closeCallback.run();
            return;
        }
        // Only ONE_PER_PLACEMENT splashes are cached. Each show still gets a new events handler.
        if(splash.getInstanceType()==INSTANCE_TYPE_ONE_PER_PLACEMENT)
            mSplashCache.put(placementID, splash);

        SplashADEventsHandler eventsHandler=new SplashADEventsHandler(closeCallback, splash);
        splash.setParameters(plugin(), placementID, null, eventsHandler);
        try {
            splash.Show(GetADContainer());
        }catch (Exception ex){
            LOG.e(TAG, ex.getLocalizedMessage());
            closeCallback.run();
        }
    }

    static void setPlayingVideo(RewardedVideoADBase video) {
        playingVideo=video;
    }

    protected boolean rewardedVideoAllowMultiplePreload() {
        return this.mRewardedVideoAllowMultiplePreload;
    }

    /**
     * In seconds, as onBannerDismissed multiplies by 1000. 0 turns the cooldown off.
     */
    public void setBannerCooldown(long cooldown){
        this.mBannerCooldown=cooldown;
    }

    /**
     * A null or empty placement is stored as null, which SharedPreferences treats as removal, so
     * TryShowSplashAD then finds no splash. The interval is in seconds.
     */
    private void updateSplashUnitID(String placementID, int nShowInterval) {
        String PLACEMENT_ID_KEY = "ads_splash_unit_id_"+getPluginName();
        String SHOW_INTERVAL_KEY = "ads_splash_bg_interval_"+getPluginName();
        PreferenceManager.getDefaultSharedPreferences(this.cordova.getContext()).edit()
                .putString(PLACEMENT_ID_KEY, placementID==null||placementID.isEmpty()?null:placementID)
                .putInt(SHOW_INTERVAL_KEY, nShowInterval)
                .apply();
    }

    /**
     * args[0] is the chapter, args[1] the SharedPreferences key of a stored {"chapter":n}.
     * Examples with 3 stored under "k": (5,"k") sets 5 and stores 5; (0,"k") sets 3 and writes
     * nothing; (5,"") sets 5 and writes nothing. A stored value that is not a JSON object throws
     * out of execute.
     */
    private void setConditionalData(JSONArray args) throws JSONException {
        int nConditionValue=args.optInt(0);

        String conditionKey=args.optString(1);
        JSONObject conditionData = null;
        int adsConditionalDataValue=0;

        if (!conditionKey.isEmpty()) {
            SharedPreferences sharedPreferences = this.cordova.getContext().getSharedPreferences("ads_conditional_data", Context.MODE_PRIVATE);
            String conditionDataString = sharedPreferences.getString(conditionKey, null);
            if (conditionDataString != null && !conditionDataString.isEmpty()) {
                conditionData = new JSONObject(conditionDataString);
            }
            if(conditionData!=null){
                adsConditionalDataValue = conditionData.optInt("chapter", 0);
            }
        }

        if (nConditionValue != 0 && nConditionValue != adsConditionalDataValue) {
            chapter=nConditionValue;
        } else {
            chapter=adsConditionalDataValue;
        }

        if(chapter!=0 && adsConditionalDataValue!=chapter){
            if(!conditionKey.isEmpty()){
                SharedPreferences sharedPreferences = this.cordova.getContext().getSharedPreferences("ads_conditional_data", Context.MODE_PRIVATE);
                JSONObject updatedValue=new JSONObject();
                updatedValue.put("chapter",chapter);
                sharedPreferences.edit().putString(conditionKey, updatedValue.toString()).apply();
            }
        }
    }

    /**
     * True only when MultiPluginCoordinator accepts this plugin's name. On false, init answers -1.
     */
    protected final boolean canInitializeExclusively(){
        return MultiPluginCoordinator.trySetCurrentStartedPluginName(getPluginName());
    }

    /**
     * With this set, a banner's expiry becomes 0 once it shows, so each show after a hide loads a
     * new banner.
     */
    protected final void disableBannerCache(){
        this.mBannerCacheDisabled=true;
    }

}
