// Stand-in for the ToBid mediation SDK's native renderer: the app makes the ad view and fills it.
package com.renberix.sdk.natives;

import android.content.Context;
import android.view.View;

public interface TBVivaNativeRender<T> {
    View createView(Context context, int patternType);

    void renderAdView(View view, T data);
}
