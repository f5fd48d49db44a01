// Stand-in for the ToBid mediation SDK's base of a custom network's init proxy: the network
// reports how its initialisation went through callInitSuccess/callInitFail.
package com.renberix.sdk.custom;

import android.content.Context;

import com.renberix.sdk.base.TBVivaLogUtil;

import java.util.Map;

public abstract class TBVivaCustomAdapterProxy {
    public abstract int getAdapterSdkVersion();

    public abstract int baseOnToBidCustomAdapterVersion();

    public abstract String getNetworkSdkVersion();

    public abstract void initializeADN(Context context, Map<String, Object> configInfo);

    public abstract void notifyPrivacyStatusChange();

    public void callInitSuccess() {
        TBVivaLogUtil.d(TBVivaLogUtil.TAG, getClass().getSimpleName() + " network " + getNetworkSdkVersion() + " initialized");
    }

    public void callInitFail(int code, String msg) {
        TBVivaLogUtil.e(TBVivaLogUtil.TAG, getClass().getSimpleName() + " network init failed: " + code + " " + msg);
    }
}
