// Stand-in for the Mimo ad service behind the SDK's loaders: it answers each ad request on the main
// looper and supplies the placeholder creatives (small solid images in this folder). By default a
// request fills and a reward ad rewards; a test sets what the next request gets instead.
package com.xiaomi.ad.mediation.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public final class MimoAdService {
    public static final String TAG = "MimoAdService";
    public static final String IMAGE = "image.png";
    public static final String ICON = "icon.png";
    public static final String LOGO = "logo.png";

    // Settings for the next ad request only; the request takes them and they return to the
    // defaults.
    /** The next request finds no ad (an empty answer). */
    public static boolean nextNoFill;
    /** Non-zero: the next request fails with this error code. */
    public static int nextErrorCode;
    /** The next reward ad reports its reward as not valid. */
    public static boolean nextNoReward;
    /** Non-zero: the next reward ad loads but fails to play with this error code. */
    public static int nextPlayErrorCode;
    /** The next feed ad's pattern (1 small image, 2 large image, 3 and 4 three images, 5 video). */
    public static int nextPatternType = 2;
    /** The next feed ad's interaction (0 none, 1 app download, 2 web page, 3 deep link, 4 call). */
    public static int nextInteractionType = 2;
    /** The next feed ad comes without a NativeCustomAd renderer. */
    public static boolean nextWithoutCustomAd;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** What one request was answered with. */
    public static final class Answer {
        public final boolean fill;
        public final int errorCode;
        public final boolean reward;
        public final int playErrorCode;
        public final int patternType;
        public final int interactionType;
        public final boolean customAd;

        Answer() {
            fill = !nextNoFill;
            errorCode = nextErrorCode;
            reward = !nextNoReward;
            playErrorCode = nextPlayErrorCode;
            patternType = nextPatternType;
            interactionType = nextInteractionType;
            customAd = !nextWithoutCustomAd;
        }
    }

    private MimoAdService() {
    }

    /** Takes the settings for one request and puts them back to the defaults. */
    public static Answer request(String kind, String placementId) {
        Answer answer = new Answer();
        nextNoFill = false;
        nextErrorCode = 0;
        nextNoReward = false;
        nextPlayErrorCode = 0;
        nextPatternType = 2;
        nextInteractionType = 2;
        nextWithoutCustomAd = false;
        Log.d(TAG, kind + " request " + placementId + ": fill=" + answer.fill + " error=" + answer.errorCode);
        return answer;
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    public static String url(String name) {
        return MimoAdService.class.getResource(name).toString();
    }

    public static Bitmap bitmap(String name) {
        try (InputStream in = MimoAdService.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "creative " + name, e);
            return null;
        }
    }

    public static int dp(Context context, int dips) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The creative image; a click on it is a click on the ad. */
    public static ImageView creative(Context context, String name, View.OnClickListener onClick) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmap(name));
        image.setContentDescription("ad");
        image.setOnClickListener(onClick);
        return image;
    }

    /** A frame holding the creative with a close button in its top right corner. */
    public static FrameLayout frame(Context context, String name, View.OnClickListener onClick, String closeText, View.OnClickListener onClose) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(creative(context, name, onClick), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setText(closeText);
        close.setContentDescription("close");
        close.setOnClickListener(onClose);
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return frame;
    }
}
