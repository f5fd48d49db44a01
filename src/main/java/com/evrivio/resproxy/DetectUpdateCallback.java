package com.evrivio.resproxy;

/**
 * Answer of the native side to NativeDetectUpdate: the index's revision (-1 when it is not found)
 * and the bytes its writable cache holds.
 */
public interface DetectUpdateCallback {
    void onComplete(int revision, int writableIndexSize);
}
