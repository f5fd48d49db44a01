// Stand-in for the Mimo ad SDK's native ad root view: a plain frame the renderer registers.
package com.miui.zeus.mimo.sdk.ad.nativead.view;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context) {
        super(context);
    }
}
