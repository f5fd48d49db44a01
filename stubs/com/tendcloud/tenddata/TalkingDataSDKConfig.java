// Stand-in for the TalkingData analytics SDK's configuration object: keeps the switches it is given.
package com.tendcloud.tenddata;

public class TalkingDataSDKConfig {
    boolean imeiAndMeidEnabled;
    boolean appListEnabled;
    boolean macEnabled;
    boolean locationEnabled;

    public TalkingDataSDKConfig setIMEIAndMEIDEnabled(boolean enabled) {
        imeiAndMeidEnabled = enabled;
        return this;
    }

    public TalkingDataSDKConfig setAppListEnabled(boolean enabled) {
        appListEnabled = enabled;
        return this;
    }

    public TalkingDataSDKConfig setMACEnabled(boolean enabled) {
        macEnabled = enabled;
        return this;
    }

    public TalkingDataSDKConfig setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        return this;
    }
}
