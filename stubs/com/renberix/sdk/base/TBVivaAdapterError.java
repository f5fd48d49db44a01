// Stand-in for the ToBid mediation SDK's adapter error: what a custom network adapter reports.
package com.renberix.sdk.base;

import com.renberix.sdk.TBVivaError;

public class TBVivaAdapterError {
    private final int code;
    private final String externalCode;
    private final String message;

    public TBVivaAdapterError(int code, String message) {
        this(code, null, message);
    }

    public TBVivaAdapterError(int code, String externalCode, String message) {
        this.code = code;
        this.externalCode = externalCode;
        this.message = message;
    }

    /** The error as the mediation hands it to the app: the network's code and message. */
    public TBVivaError toError() {
        return new TBVivaError(code, message);
    }

    @Override
    public String toString() {
        return "TBVivaAdapterError{code=" + code + ", externalCode=" + externalCode + ", message=" + message + "}";
    }
}
