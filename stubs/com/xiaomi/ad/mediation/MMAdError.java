// Stand-in for the Mimo ad SDK's error: a code with its message; the external code is the code as
// the ad network reported it.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public int errorCode;
    public String errorMessage;
    public String externalErrorCode;

    public MMAdError(int errorCode) {
        this.errorCode = errorCode;
        this.errorMessage = errorCode == -100 ? "no ad" : "ad request failed with code " + errorCode;
        this.externalErrorCode = String.valueOf(errorCode);
    }

    @Override
    public String toString() {
        return "MMAdError{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "', externalErrorCode=" + externalErrorCode + "}";
    }
}
