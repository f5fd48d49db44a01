// Stand-in for the Mimo ad SDK's init listener: told once whether the SDK started.
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int errCode);
}
