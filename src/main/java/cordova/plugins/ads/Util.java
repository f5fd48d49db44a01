/*
 * Static helpers that look up Android resource IDs by name and find views under a parent by their
 * tag. All tag lookups go through getViewsByTag, a recursive walk that gathers every matching
 * descendant; the typed getters take its first result and cast it.
 */
package cordova.plugins.ads;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class Util {
    /**
     * Throws ClassCastException when the first tagged view is not a Button; null passes through.
     */
    public static Button getButtonByTag(ViewGroup parentView, String tag) {
        return (Button) getViewByTag(parentView, tag);
    }

    public static ImageView getImageViewByTag(ViewGroup parentView, String tag) {
        return (ImageView) getViewByTag(parentView, tag);
    }

    /**
     * Resolves against the application context's package name and returns 0 when no layout has
     * that name.
     */
    public static int getLayoutID(Context context, String layoutName) {
        Resources r = context.getApplicationContext().getResources();
        return r.getIdentifier(layoutName, "layout", context.getApplicationContext().getPackageName());
    }

    /**
     * An unknown name gives identifier 0, so getString then throws Resources.NotFoundException.
     */
    public static String getResString(Context context, String resName) {
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return context.getResources().getString(id);
    }

    public static int getResStringID(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "string", context.getPackageName());
    }

    public static TextView getTextViewByTag(ViewGroup parentView, String tag) {
        return (TextView) getViewByTag(parentView, tag);
    }

    /**
     * Returns the first view in getViewsByTag order, or null when none match.
     */
    public static View getViewByTag(ViewGroup parentView, String tag) {
        ArrayList<View> views = getViewsByTag(parentView, tag);
        if (!views.isEmpty()) {
            return views.get(0);
        }
        return null;
    }

    /**
     * Skips tagged views that are not ViewGroups and returns the first one that is.
     */
    public static ViewGroup getViewGroupByTag(ViewGroup parentView, String tag) {
        ArrayList<View> views = getViewsByTag(parentView, tag);
        for (int k = 0; k < views.size(); k++) {
            View v = views.get(k);
            if (v instanceof ViewGroup) {
                return ((ViewGroup) v);
            }
        }
        return null;
    }

    /**
     * Searches only descendants, never parentView's own tag, and adds a group's matches before the
     * group itself: A(tag "x") holding B(tag "x") yields [B, A]. Null tags or tags that are not
     * equal strings never match.
     */
    public static ArrayList<View> getViewsByTag(ViewGroup parentView, String tag) {
        ArrayList<View> views = new ArrayList<>();
        int childCount = parentView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parentView.getChildAt(i);

            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }

        return views;
    }
}
