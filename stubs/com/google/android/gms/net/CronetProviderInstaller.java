// Stand-in for Google Play services' Cronet provider installer: there are no Play services
// here, so the provider cannot be installed, the task fails and downloads use URLConnection.
package com.google.android.gms.net;

import android.content.Context;

import tasks.Task;

public class CronetProviderInstaller {
    public static Task installProvider(Context context) {
        return Task.forException(new IllegalStateException("Google Play services are not available"));
    }
}
