package com.evrivio.resproxy;

/**
 * Progress and end of the native Preload and PreloadRes calls.
 */
public interface PreloadCallback {
    void onComplete();

    void onProgress(int cur, int total, int indexSize);
}
