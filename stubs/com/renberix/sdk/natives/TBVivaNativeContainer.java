// Stand-in for the ToBid mediation SDK's native ad container: the view a native ad is put in.
package com.renberix.sdk.natives;

import android.content.Context;
import android.widget.FrameLayout;

public class TBVivaNativeContainer extends FrameLayout {
    public TBVivaNativeContainer(Context context) {
        super(context);
    }
}
