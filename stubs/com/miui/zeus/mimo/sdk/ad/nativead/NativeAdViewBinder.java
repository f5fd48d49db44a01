// Stand-in for the Mimo ad SDK's native view binder: names the views the renderer fills in.
package com.miui.zeus.mimo.sdk.ad.nativead;

import android.widget.ImageView;

import com.miui.zeus.mimo.sdk.ad.nativead.view.DirectDownloadView;

public class NativeAdViewBinder {
    private final DirectDownloadView directDownloadView;
    private final ImageView imageView;

    private NativeAdViewBinder(Builder builder) {
        directDownloadView = builder.directDownloadView;
        imageView = builder.imageView;
    }

    public DirectDownloadView getDirectDownloadView() {
        return directDownloadView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public static class Builder {
        private DirectDownloadView directDownloadView;
        private ImageView imageView;

        public Builder setDirectDownloadView(DirectDownloadView view) {
            directDownloadView = view;
            return this;
        }

        public Builder setImageView(ImageView view) {
            imageView = view;
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
