/*
 * Wraps one feed ad from the ad SDK as a TBVivaNativeData, so the host framework can read its
 * text, images, app info, video hooks and download state, and can bind it to views.
 * connectAdToView stores the container, then builds a view through the render and places it in
 * that container; bindViewForInteraction registers a view for exposure and click tracking, waiting
 * until the view is attached to a window if needed. Registration first tries a NativeCustomAd
 * taken by reflection from the feed ad and wraps the view in a NativeAdView; if none is found it
 * uses MMFeedAd.registerView instead. Both paths send show, click and error events to
 * interactionListener and the adapter. The container, activity, listener and dislike callback are
 * plain fields read at registration or event time, so setters must run before registration where
 * noted.
 */
package com.renberix.mimo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.egrows.sdk.sdk.common.utils.ImageManager;
import com.miui.zeus.mimo.sdk.NativeCustomAd;
import com.miui.zeus.mimo.sdk.ad.nativead.NativeAdViewBinder;
import com.miui.zeus.mimo.sdk.ad.nativead.view.DirectDownloadView;
import com.miui.zeus.mimo.sdk.ad.nativead.view.NativeAdView;
import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.base.TBVivaLogUtil;
import com.renberix.sdk.custom.TBVivaCustomNativeAdapter;
import com.renberix.sdk.natives.TBVivaImage;
import com.renberix.sdk.natives.TBVivaNativeContainer;
import com.renberix.sdk.natives.TBVivaNativeData;
import com.renberix.sdk.natives.TBVivaNativeMediaListenerWrapper;
import com.renberix.sdk.natives.TBVivaNativePrivacyInfo;
import com.renberix.sdk.natives.TBVivaNativeRender;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MimoNativeAd extends TBVivaNativeData {
    /**
     * Set only in the constructor; every getter and both registration paths read it, and most
     * getters return "", 0 or null when it is null.
     */
    private MMFeedAd feedAd;
    /**
     * Used to build ad info for listener callbacks, to report show and click, and to supply the
     * network id.
     */
    private TBVivaCustomNativeAdapter adapter;
    /**
     * Created in the constructor and nulled by destroy; setVideoProgressUpdateInterval and
     * setMediaListener build a new one if it is null.
     */
    private TBVivaNativeMediaListenerWrapper mediaListenerWrapper;
    /**
     * Read when an ad event fires rather than when the view is registered, so a listener set after
     * registration still receives later events. Cleared by destroy.
     */
    private NativeAdInteractionListener interactionListener;
    private DislikeInteractionCallback dislikeCallback;
    /**
     * Set by connectAdToView even when no render is given; registration uses it as the parent when
     * interactView has no parent of its own.
     */
    private TBVivaNativeContainer container;
    /**
     * Only a non-null activity is stored; the dislike click handler is installed only if this is
     * non-null at registration time.
     */
    private Activity activity;

    // Download listener currently registered per feed ad.
    private Map<MMFeedAd, MMFeedAd.FeedAdAppDownLoadListener> downloadListeners = new WeakHashMap<>();

    private long startTimestamp = -1;
    private long endTimestamp = -1;

    /**
     * Creates the media listener wrapper at once, so progress intervals and media listeners can be
     * set before any view is bound.
     */
    public MimoNativeAd(MMFeedAd nativeAd, TBVivaCustomNativeAdapter adapter) {
        this.feedAd = nativeAd;
        this.adapter = adapter;
        mediaListenerWrapper = new TBVivaNativeMediaListenerWrapper(this);
    }

    @Override
    public void setVideoProgressUpdateInterval(int intervalMills) {
        // The wrapper is null after destroy, so it is rebuilt here instead of being dereferenced.
        if (mediaListenerWrapper == null) {
            mediaListenerWrapper = new TBVivaNativeMediaListenerWrapper(this);
        }
        mediaListenerWrapper.setVideoProgressUpdateInterval(intervalMills);
    }

    @Override
    public void bindImageViews(Context context, List<ImageView> imageViewList, int placeholder) {
        // imageViewList must not be null, since isEmpty is called on it directly; an empty list
        // binds nothing.
        if (feedAd == null || imageViewList.isEmpty()) {
            return;
        }
        // bind image view to load image
        int patternType = feedAd.getPatternType();
        // Uses raw SDK pattern values, not the mapped ones from getAdPatternType. Types 1 and 2
        // load only the first image into the first view; types 3 and 4 fill views pairwise; other
        // types, such as video, bind nothing.
        if (patternType == 1 || patternType == 2) {
            if (feedAd.getImageList() != null && feedAd.getImageList().size() > 0) {
                MMAdImage icon = feedAd.getImageList().get(0);
                if (icon != null) {
                    ImageManager.with(context).load(icon.getUrl()).placeholder(placeholder).error(placeholder).into(imageViewList.get(0));
                }
            }
        } else if (patternType == 4 || patternType == 3) {
            if (feedAd.getImageList() != null && feedAd.getImageList().size() > 0) {
                // Binds up to the shorter of the two lists; for example, 3 images and 2 views load
                // images 0 and 1 only, and the third image is ignored.
                int size = Math.min(imageViewList.size(), feedAd.getImageList().size());
                for (int i = 0; i < size; i++) {
                    MMAdImage image = feedAd.getImageList().get(i);
                    // A null image leaves its view untouched, but the index still advances, so
                    // later images keep their positions.
                    if (null == image) {
                        continue;
                    }
                    ImageManager.with(context).load(image.getUrl()).placeholder(placeholder).error(placeholder).into(imageViewList.get(i));
                }
            }
        }
    }

    @Override
    public void bindMediaView(Context context, ViewGroup viewGroup) {
        if (feedAd != null && viewGroup != null) {
            View mimoMediaView = feedAd.getVideoView(context);
            if (null != mimoMediaView) {
                // A view that already has a parent cannot be added to another one without an
                // IllegalStateException, so it is detached first; this lets the same video view be
                // bound again to a new group.
                if (mimoMediaView.getParent() != null) {
                    ((ViewGroup) mimoMediaView.getParent()).removeView(mimoMediaView);
                }
            }
            if (null != mimoMediaView) {
                // The video fills viewGroup; any children already in viewGroup are kept.
                viewGroup.addView(mimoMediaView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

        }
    }

    @Override
    public void bindViewForInteraction(Context context, View interactView, List<View> clickViewList, List<View> creativeViewList, View dislikeView) {
        // interactView must be non-null: both branches below call methods on it.
        if (feedAd == null) {
            return;
        }
        // Registration needs interactView attached to a window. If it is already attached,
        // registration runs directly and no listener is added, as registration reparents the view
        // and so attaches it again. Otherwise the listener runs it and removes itself on its
        // first call.
        if (!interactView.isAttachedToWindow()) {
            interactView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    registerNativeAdView(context, interactView, clickViewList, dislikeView, creativeViewList);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        } else {
            registerNativeAdView(context, interactView, clickViewList, dislikeView, creativeViewList);
        }
    }

    /**
     * Obtains the NativeCustomAd held by the MMFeedAd via reflection, or null if none is found.
     */
    private static NativeCustomAd findNativeCustomAd(MMFeedAd mimoAd) {
        try {
            // Only fields declared on the runtime class are scanned, not inherited ones. The first
            // field whose type is NativeCustomAd or a subtype is returned, even when its value is
            // null, which then leads to the fallback path.
            Field[] fields = mimoAd.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (NativeCustomAd.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    return (NativeCustomAd) field.get(mimoAd);
                }
            }
        } catch (Exception e) {
            // Any reflection failure is logged at debug level and treated as no NativeCustomAd
            // being found.
            TBVivaLogUtil.d(TBVivaLogUtil.TAG, "getNativeCustomAdByReflection failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Registers the ad view inside a NativeAdView via NativeCustomAd.registerAdView.
     * Falls back to registerView if no NativeCustomAd can be obtained.
     */

    private void registerNativeAdView(Context context,
                                      View interactView,
                                      List<View> clickViewList,
                                      View dislikeView,
                                      List<View> creativeViewList) {
        if (feedAd != null) {
            // Chooses the registration path: wrap in a NativeAdView when a NativeCustomAd is
            // found, otherwise use registerFeedView.
            NativeCustomAd nativeCustomAd = findNativeCustomAd(feedAd);
            if (nativeCustomAd != null) {
                // interactView's current parent will host the NativeAdView; a detached view falls
                // back to the container from connectAdToView.
                ViewGroup parent = (ViewGroup) interactView.getParent();
                if (parent == null) {
                    parent = container;
                }
                if (parent == null) {
                    // With no parent and no container, registration stops here and does not try
                    // the fallback path.
                    TBVivaLogUtil.e(TBVivaLogUtil.TAG, "doRegisterAdView: no container");
                    return;
                }
                // adView becomes the new parent of interactView, which fills it.
                NativeAdView adView = new NativeAdView(context);
                adView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                // remove interactView from parent to reparent it into NativeAdView
                if (interactView.getParent() != null) {
                    ((ViewGroup) interactView.getParent()).removeView(interactView);
                }
                // interactView is now inside adView, which is not yet attached; it is attached
                // again once adView is added to parent below.
                adView.addView(interactView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                // Invisible container holding the DirectDownloadView.
                DirectDownloadView directDownloadView = new DirectDownloadView(context);
                FrameLayout directDownloadContainer = new FrameLayout(context);
                // Alpha 0 hides the download view but does not stop it receiving touches. Because
                // it is added after interactView, it sits on top, so taps over the area it covers
                // reach it first.
                directDownloadContainer.setAlpha(0f);
                directDownloadContainer.addView(directDownloadView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                // Starts at 0 by 0; the layout listener below gives it the size and position of
                // the first creative view.
                adView.addView(directDownloadContainer, new FrameLayout.LayoutParams(0, 0));

                // Align directDownloadContainer to the position and size of the first creative view.
                View downloadButton = null;
                // Only the first creative view is tracked. With a null or empty list the download
                // container stays 0 by 0 and covers nothing.
                if (creativeViewList != null && !creativeViewList.isEmpty()) {
                    downloadButton = creativeViewList.get(0);
                }
                if (downloadButton != null) {
                    final View finalDownloadButton = downloadButton;
                    // Runs after every layout change of the button and is never removed, so the
                    // overlay follows the button whenever it moves or resizes.
                    downloadButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int[] buttonLoc = new int[2];
                            int[] adViewLoc = new int[2];
                            finalDownloadButton.getLocationOnScreen(buttonLoc);
                            adView.getLocationOnScreen(adViewLoc);
                            // Offsets are screen positions relative to adView; for example, a
                            // button at (100, 600) and adView at (0, 400) give margins of 100 left
                            // and 200 top.
                            int relX = buttonLoc[0] - adViewLoc[0];
                            int relY = buttonLoc[1] - adViewLoc[1];
                            int btnW = finalDownloadButton.getWidth();
                            int btnH = finalDownloadButton.getHeight();
                            FrameLayout.LayoutParams lp =
                                    (FrameLayout.LayoutParams) directDownloadContainer.getLayoutParams();
                            lp.width = btnW;
                            lp.height = btnH;
                            lp.leftMargin = relX;
                            lp.topMargin = relY;
                            // Margins only apply from the top-left corner when gravity is set;
                            // without gravity, FrameLayout places children at its default corner.
                            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
                            // Setting the params again requests a new layout, so the container
                            // moves to match the button.
                            directDownloadContainer.setLayoutParams(lp);

                        }
                    });
                }

                // Hidden image view for the binder
                ImageView adLogoView = new ImageView(context);
                // Kept GONE at 0 by 0 so the binder has an image view without it showing or taking
                // space.
                adLogoView.setVisibility(View.GONE);
                adView.addView(adLogoView, new FrameLayout.LayoutParams(0, 0));

                // The binder is given the hidden download view and logo image view, not the host's
                // own views.
                NativeAdViewBinder binder = new NativeAdViewBinder.Builder()
                        .setDirectDownloadView(directDownloadView)
                        .setImageView(adLogoView)
                        .build();

                // Replace the container's children with the ad view.
                parent.removeAllViews();
                parent.addView(adView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                // Registration happens after adView is attached under parent, which has just
                // become a child of the view tree.
                nativeCustomAd.registerAdView(adView, binder, new NativeCustomAd.NativeCustomAdInteractionListener() {
                    @Override
                    public void onRenderFail(int code, String msg) {
                        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "NativeCustomAd onRenderFail: " + code + " " + msg);
                        // A copy of TBVivaError.ERROR_AD_ADAPTER_PLAY receives this failure's code
                        // and message before it is passed on.
                        if (interactionListener != null && adapter != null) {
                            TBVivaError error = new TBVivaError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), TBVivaError.ERROR_AD_ADAPTER_PLAY.getMessage());
                            error.setMessage("renderFail code:" + code + " msg:" + msg);
                            interactionListener.onADError(adapter.getAdInFo(MimoNativeAd.this), error);
                        }
                    }

                    @Override
                    public void onAdShow() {
                        // Exposure goes to the host listener first and then to the adapter; the
                        // adapter call does not depend on a listener being set.
                        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "NativeCustomAd onAdShow");
                        if (interactionListener != null && adapter != null) {
                            interactionListener.onADExposed(adapter.getAdInFo(MimoNativeAd.this));
                        }
                        if (adapter != null) {
                            adapter.callNativeAdShow(MimoNativeAd.this);
                        }
                    }

                    @Override
                    public void onAdClick() {
                        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "NativeCustomAd onAdClick");
                        if (interactionListener != null && adapter != null) {
                            interactionListener.onADClicked(adapter.getAdInFo(MimoNativeAd.this));
                        }
                        if (adapter != null) {
                            adapter.callNativeAdClick(MimoNativeAd.this);
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        // Close is only logged; no listener or adapter is told.
                        TBVivaLogUtil.d(TBVivaLogUtil.TAG, "NativeCustomAd onAdClosed");
                    }
                });

                // The handler reads dislikeCallback when the view is clicked, so a callback set
                // later still applies, but the activity must already be set now.
                if (dislikeView != null && activity != null) {
                    dislikeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dislikeCallback != null) {
                                // Always sends the same fixed arguments, whatever the reason for
                                // the dislike.
                                dislikeCallback.onSelected(0, "mimo", true);
                            }
                        }
                    });
                }
            } else {
                TBVivaLogUtil.d(TBVivaLogUtil.TAG, "doRegisterAdView: cannot get NativeCustomAd, fallback to registerView");
                // The fallback does not receive creativeViewList, so no download overlay is built
                // on this path.
                registerFeedView(context, interactView, clickViewList, dislikeView);
            }
        }
    }

    /**
     * Fallback path: register clickable areas via MMFeedAd.registerView.
     *
     * @param context Page context.
     * @param interactView Ad view to register.
     * @param clickViewList Clickable view list.
     * @param dislikeView Dislike button.
     */
    private void registerFeedView(Context context, View interactView, List<View> clickViewList, View dislikeView) {
        // Same parent choice as the main path; if both are null, nothing is registered and nothing
        // is logged.
        ViewGroup container = (ViewGroup)interactView.getParent();
        if (container == null) {
            container = this.container;
        }
        if (container != null) {
            // 0 by 0 params passed to the SDK for the click area it places in the container.
            FrameLayout.LayoutParams clickParams = new FrameLayout.LayoutParams(0, 0);
            // clickViewList is passed as the set of clickable views; the interaction listener
            // below maps SDK events to host events.
            feedAd.registerView(context, container, interactView, clickViewList, null, clickParams,
                    new MMFeedAd.FeedAdInteractionListener() {
                        @Override
                        public void onAdShown(MMFeedAd ad) {
                            // Same reporting order as the NativeCustomAd path: listener first,
                            // then adapter.
                            if (interactionListener != null && adapter != null) {
                                interactionListener.onADExposed(adapter.getAdInFo(MimoNativeAd.this));
                            }
                            if (adapter != null) {
                                adapter.callNativeAdShow(MimoNativeAd.this);
                            }
                        }

                        @Override
                        public void onAdClicked(MMFeedAd ad) {
                            if (interactionListener != null && adapter != null) {
                                interactionListener.onADClicked(adapter.getAdInFo(MimoNativeAd.this));
                            }
                            if (adapter != null) {
                                adapter.callNativeAdClick(MimoNativeAd.this);
                            }
                        }

                        @Override
                        public void onAdError(MMFeedAd ad, MMAdError adError) {
                            if (interactionListener != null && adapter != null) {
                                // The copy keeps the play-error code, but its message is replaced
                                // with the SDK's code and message.
                                TBVivaError error = new TBVivaError(TBVivaError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), TBVivaError.ERROR_AD_ADAPTER_PLAY.getMessage());
                                // Reads adError's fields directly, so the error object must not
                                // be null.
                                error.setMessage("code : " + adError.errorCode + " msg : " + adError.errorMessage);
                                interactionListener.onADError(adapter.getAdInFo(MimoNativeAd.this), error);
                            }
                        }

                        @Override
                        public void onAdClosed(MMFeedAd ad) {
                        }
                    }, null);

            // Same dislike wiring as the main path, with the activity checked at registration
            // time.
            if (dislikeView != null && activity != null) {
                dislikeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dislikeCallback != null) {
                            dislikeCallback.onSelected(0, "mimo", true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void connectAdToView(Activity activity, TBVivaNativeContainer container, TBVivaNativeRender nativeRender) {
        // Stored before the render check, so a later bindViewForInteraction can use it as a parent
        // even when no render was given.
        this.container = container;
        if (nativeRender != null) {
            // The mapped pattern type from getAdPatternType, not the raw SDK value, decides which
            // layout the render creates.
            View adView = nativeRender.createView(activity, getAdPatternType());
            nativeRender.renderAdView(adView, this);
            if (container != null) {
                // The container keeps only the new ad view, which takes full width and its own
                // wrapped height.
                container.removeAllViews();
                container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Left empty: rendering happens in connectAdToView through the supplied TBVivaNativeRender.
     */
    @Override
    public void render() {
    }

    @Override
    public void destroy() {
        if (feedAd != null) {
            // Releases the SDK ad, but the feedAd reference is kept, so getters still call into
            // the destroyed ad.
            feedAd.destroy();
        }
        interactionListener = null;
        dislikeCallback = null;
        if (mediaListenerWrapper != null) {
            // The wrapper is destroyed and nulled; setMediaListener or
            // setVideoProgressUpdateInterval would create a new one.
            mediaListenerWrapper.destroy();
            mediaListenerWrapper = null;
        }
    }

    @Override
    public Object getOriginNativeAdData() {
        return feedAd;
    }

    @Override
    public AppInfo getAppInfo() {
        if (feedAd != null) {
            // The third argument is fixed at 0 and the seventh at "", since the feed ad supplies
            // no values for them here.
            return new TBVivaNativePrivacyInfo(
                    feedAd.getAppName(),
                    feedAd.getAppVersion(),
                    0,
                    feedAd.getPackageName(),
                    feedAd.getDeveloperName(),
                    feedAd.getPrivacyUrl(),
                    "",
                    feedAd.getPermissionUrl(),
                    feedAd.getIntroductionUrl());
        }
        return null;
    }

    @Override
    public int getAdPatternType() {
        // Maps SDK pattern types to host types: 2 becomes 1, 1 becomes 2, 3 and 4 both become 3, 5
        // becomes 4, and anything else, or a null ad, becomes 0.
        if (feedAd != null) {
            if (feedAd.getPatternType() == 2) {
                return 1;
            } else if (feedAd.getPatternType() == 1) {
                return 2;
            } else if (feedAd.getPatternType() == 4 || feedAd.getPatternType() == 3) {
                return 3;
            } else if (feedAd.getPatternType() == 5) {
                return 4;
            }
        }
        return 0;
    }

    @Override
    public Bitmap getAdLogo() {
        if (feedAd != null) {
            return feedAd.getAdLogo();
        }
        return null;
    }

    @Override
    public String getTitle() {
        if (feedAd != null) {
            return feedAd.getTitle();
        }
        return "";
    }

    @Override
    public String getDesc() {
        if (feedAd != null) {
            return feedAd.getDescription();
        }
        return "";
    }

    @Override
    public List<TBVivaImage> getImageList() {
        // Returns null, not an empty list, when the ad or its image list is missing or empty; null
        // entries are skipped.
        if (feedAd != null) {
            List<TBVivaImage> list = new ArrayList<>();
            List<MMAdImage> listMimo = feedAd.getImageList();
            if (listMimo != null && listMimo.size() > 0) {
                for (int i = 0; i < listMimo.size(); i++) {
                    MMAdImage image = listMimo.get(i);
                    if (image != null) {
                        // Each wrapper always reports itself valid and reads the URL and size from
                        // its MMAdImage each time it is asked.
                        list.add(new TBVivaImage() {

                            @Override
                            public boolean isValid() {
                                return true;
                            }

                            @Override
                            public String getImageUrl() {
                                return image.getUrl();
                            }

                            @Override
                            public int getWidth() {
                                return image.getWidth();
                            }

                            @Override
                            public int getHeight() {
                                return image.getHeight();
                            }
                            
                        });
                    }
                }
                return list;
            }
        }
        return null;
    }

    @Override
    public List<String> getImageUrlList() {
        if (feedAd != null) {
            List<MMAdImage> list = feedAd.getImageList();
            if (list != null && list.size() > 0) {
                // Entries with a null or empty URL are dropped, so the result can be an empty list
                // even when the source list is not empty.
                List<String> urlList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    MMAdImage image = list.get(i);
                    if (!TextUtils.isEmpty(image.getUrl())) {
                        urlList.add(image.getUrl());
                    }
                }
                return urlList;
            }
        }
        return null;
    }

    @Override
    public String getIconUrl() {
        // Returns "" rather than null when there is no icon, which matches getTitle and getDesc.
        if (feedAd != null) {
            MMAdImage image = feedAd.getIcon();
            if (image != null) {
                return image.getUrl();
            }
        }
        return "";
    }

    @Override
    public String getCTAText() {
        if (feedAd != null) {
            int interactionType = feedAd.getInteractionType();
            // Type 0 and unknown types use the SDK's own text; types 1, 2 or 3, and 4 get fixed
            // labels, with 2 and 3 sharing one label.
            switch (interactionType) {
                case 0:
                    return feedAd.getCTAText();
                case 1:
                    return "开始下载";
                case 2:
                case 3:
                    return "查看详情";
                case 4:
                    return "立即拨打";
                default:
                    return feedAd.getCTAText();
            }
        }
        return "";
    }

    @Override
    public int getInteractionType() {
        if (feedAd != null) {
            int interactionType = feedAd.getInteractionType();
            // SDK type 1 maps to 1, types 2 to 4 map to 2, and every other value maps to 0; type 1
            // is also the only type setDownloadListener acts on.
            switch (interactionType) {
                case 1:
                    return 1;
                case 2:
                case 3:
                case 4:
                    return 2;
                default:
                    return 0;
            }
        }
        return 0;
    }

    @Override
    public void setInteractionListener(NativeAdInteractionListener listener) {
        // A null listener is ignored, so it cannot be used to clear the current one; only destroy
        // clears it.
        if (listener != null) {
            interactionListener = listener;
        }
    }

    @Override
    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
        // Each argument is stored only when non-null, so either one can be updated alone.
        if (activity != null) {
            this.activity = activity;
        }

        if (callback != null) {
            this.dislikeCallback = callback;
        }
    }
    
    @Override
    public boolean isExpressAd() {
        return false;
    }
    
    @Override
    public boolean isNativeDrawAd() {
        return false;
    }

    @Override
    public View getExpressAdView() {
        return null;
    }

    @Override
    public void setMediaListener(NativeADMediaListener mediaListener) {
        if (mediaListener != null) {
            // Builds the wrapper with the listener if destroy removed it; otherwise the listener
            // is set on the existing wrapper.
            if (mediaListenerWrapper == null) {
                mediaListenerWrapper = new TBVivaNativeMediaListenerWrapper(this, mediaListener);
            } else {
                mediaListenerWrapper.setNativeADMediaListener(mediaListener);
            }
        }
    }

    @Override
    public long getVideoDuration() {
        if (feedAd != null) {
            // Uses the SDK's duration whenever the ad exists; the base class value is used only
            // when feedAd is null.
            return feedAd.getVideoDuration();
        }
        return super.getVideoDuration();
    }

    @Override
    public TBVivaImage getVideoCoverImage() {
        if (feedAd != null) {
            // The cover has no known size, so width and height are 0; the URL is read from the ad
            // each time it is asked.
            return new TBVivaImage() {
                @Override
                public boolean isValid() {
                    return true;
                }

                @Override
                public String getImageUrl() {
                    return feedAd.getVideoCoverImage();
                }

                @Override
                public int getWidth() {
                    return 0;
                }

                @Override
                public int getHeight() {
                    return 0;
                }
            };
        }
        return super.getVideoCoverImage();
    }

    @Override
    public CustomizeVideo getCustomizeVideo() {
        if (feedAd != null) {
           // Maps host playback reports to SDK calls: completed goes to reportVideoFinish and
           // resume goes to reportVideoContinue. Preload has no SDK counterpart and does nothing.
           return new CustomizeVideo(){
                @Override
                public String getVideoUrl(){
                    return feedAd.getVideoUrl();
                }

                @Override
                public void reportVideoStart(){
                    feedAd.reportVideoStart();
                }

                @Override
                public void reportVideoError(long position, int what, int extra){
                    feedAd.reportVideoError(position, what, extra);
                }

                @Override
                public void reportVideoPreload(){
                }

                @Override
                public void reportVideoCompleted(){
                    feedAd.reportVideoFinish();
                }

                @Override
                public void reportVideoResume(long position){
                    feedAd.reportVideoContinue(position);
                }

                @Override
                public void reportVideoPause(long position){
                    feedAd.reportVideoPause(position);
                }
            };
        }
        return super.getCustomizeVideo();
    }


    @Override
    public void setDownloadListener(AppDownloadListener listener) {
        if (feedAd != null) {
            // Only download ads, SDK interaction type 1, get a listener; for other types the call
            // does nothing.
            if (feedAd.getInteractionType() == 1) {
                MMFeedAd.FeedAdAppDownLoadListener downloadListener = new MMFeedAd.FeedAdAppDownLoadListener() {
                    @Override
                    public void onDownLoadProgress(MMFeedAd ad, int progress) {
                        if (isCurrentListener() && listener != null) {
                            // Progress is sent as a value out of a total of 100, with empty file
                            // and app names.
                            listener.onDownloadActive(100, progress, "", "");
                        }
                    }

                    @Override
                    public void onIdle(MMFeedAd ad) {
                        if (isCurrentListener() && listener != null) {
                            listener.onIdle();
                        }
                    }

                    @Override
                    public void onDownLoadFinished(MMFeedAd ad) {
                        if (isCurrentListener() && listener != null) {
                            // The SDK gives no byte counts or names here, so zeros and empty
                            // strings are passed on.
                            listener.onDownloadFinished(0, "", "");
                        }
                    }

                    @Override
                    public void onDownloadPause(MMFeedAd ad) {
                        if (isCurrentListener() && listener != null) {
                            listener.onDownloadPaused(0, 0, "", "");
                        }
                    }

                    @Override
                    public void onDownloadFailed(MMFeedAd ad) {
                        if (isCurrentListener() && listener != null) {
                            listener.onDownloadFailed(0, 0, "", "");
                        }
                    }

                    @Override
                    public void onInstalled(MMFeedAd ad) {
                        if (isCurrentListener() && listener != null) {
                            listener.onInstalled("", "");
                        }
                    }

                    // Only the most recently registered listener forwards events.
                    private boolean isCurrentListener() {
                        // Compares by identity with the entry stored for the same feedAd; a
                        // listener replaced by a later call stays silent even if the SDK still
                        // calls it.
                        return downloadListeners.get(feedAd) == this;
                    }
                };
                // The SDK listener is set before the map entry is stored, so a callback arriving
                // between these two lines is dropped by isCurrentListener.
                feedAd.setDownLoadListener(downloadListener);
                downloadListeners.put(feedAd, downloadListener);
            }
        }
    }

    @Override
    public int getNetworkId() {
        if (adapter != null) {
            // Returns the adapter's channel id, or 0 when there is no adapter.
            return adapter.getChannelId();
        }
        return 0;
    }
}
