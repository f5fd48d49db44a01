// Stand-in for the ToBid mediation SDK's holder of a native ad's video listener and its
// progress interval.
package com.renberix.sdk.natives;

public class TBVivaNativeMediaListenerWrapper {
    private TBVivaNativeData data;
    private TBVivaNativeData.NativeADMediaListener listener;
    private int progressIntervalMillis;

    public TBVivaNativeMediaListenerWrapper(TBVivaNativeData data) {
        this(data, null);
    }

    public TBVivaNativeMediaListenerWrapper(TBVivaNativeData data, TBVivaNativeData.NativeADMediaListener listener) {
        this.data = data;
        this.listener = listener;
    }

    public void setVideoProgressUpdateInterval(int intervalMillis) {
        progressIntervalMillis = intervalMillis;
    }

    public void setNativeADMediaListener(TBVivaNativeData.NativeADMediaListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        data = null;
        listener = null;
    }
}
