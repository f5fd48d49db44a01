package com.evrivio.resproxy;

/**
 * Bytes and files one index takes, filled by the native side and read by manageStorage.
 */
public class StorageSizeStatItem {
    public String indexName;
    public String versionHash;
    public long readonlyBytes;

    public long storagePrivateBytes;
    public int storagePrivateFiles;

    public long storageSharedBytes;
    public int storageSharedFiles;

    public long cachePrivateBytes;
    public int cachePrivateFiles;

    public long cacheSharedBytes;
    public int cacheSharedFiles;
}
