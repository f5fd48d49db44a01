// Stand-in for the ToBid mediation SDK's app privacy info of a download ad.
package com.renberix.sdk.natives;

public class TBVivaNativePrivacyInfo implements TBVivaNativeData.AppInfo {
    private final String appName;
    private final String appVersion;
    private final long appSize;
    private final String packageName;
    private final String developerName;
    private final String privacyUrl;
    private final String permissionInfo;
    private final String permissionUrl;
    private final String introductionUrl;

    public TBVivaNativePrivacyInfo(String appName, String appVersion, long appSize, String packageName, String developerName,
                                   String privacyUrl, String permissionInfo, String permissionUrl, String introductionUrl) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.appSize = appSize;
        this.packageName = packageName;
        this.developerName = developerName;
        this.privacyUrl = privacyUrl;
        this.permissionInfo = permissionInfo;
        this.permissionUrl = permissionUrl;
        this.introductionUrl = introductionUrl;
    }
}
