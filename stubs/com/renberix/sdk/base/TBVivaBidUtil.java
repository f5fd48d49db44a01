// Stand-in for the ToBid mediation SDK's number helper: parses an int, 0 when it is not one.
package com.renberix.sdk.base;

public class TBVivaBidUtil {
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
