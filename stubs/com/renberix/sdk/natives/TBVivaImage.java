// Stand-in for the ToBid mediation SDK's native ad image: url and size.
package com.renberix.sdk.natives;

public interface TBVivaImage {
    boolean isValid();

    String getImageUrl();

    int getWidth();

    int getHeight();
}
