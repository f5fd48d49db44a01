// Stand-in for the Mimo ad SDK's download button view: a plain clickable view.
package com.miui.zeus.mimo.sdk.ad.nativead.view;

import android.content.Context;
import android.view.View;

public class DirectDownloadView extends View {
    public DirectDownloadView(Context context) {
        super(context);
    }
}
