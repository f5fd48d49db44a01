package com.evrivio.resproxy;

/**
 * Answer of the native NativeManageStorage call: one item per index asked for.
 */
public interface StorageSizeCallback {
    void onComplete(StorageSizeStatItem[] storageSizeStatItems);
}
