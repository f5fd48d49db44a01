// Stand-in for the analytics SDK's image loader: hands each request on to Glide.
package com.egrows.sdk.sdk.common.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageManager {
    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager with(Context context) {
        return new ImageManager(context);
    }

    public Request load(String url) {
        return new Request(context, url);
    }

    public static class Request {
        private final Context context;
        private final String url;
        private int placeholder;
        private int error;

        Request(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        public Request placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        public Request error(int resId) {
            error = resId;
            return this;
        }

        public void into(ImageView view) {
            Glide.with(context).load(url).placeholder(placeholder).error(error).into(view);
        }
    }
}
