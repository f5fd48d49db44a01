// Stand-in for the ToBid mediation SDK's error type: a code and a message. The two shared
// adapter errors are mutable, as in the SDK; errors from a network carry the network's code.
package com.renberix.sdk;

public class TBVivaError {
    public static TBVivaError ERROR_AD_ADAPTER_LOAD = new TBVivaError(600001, "adapter load error");
    public static TBVivaError ERROR_AD_ADAPTER_PLAY = new TBVivaError(600002, "adapter play error");

    private final int errorCode;
    private String message;

    public TBVivaError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "TBVivaError{" + errorCode + ", " + message + "}";
    }
}
