// Stand-in for Play asset delivery's location of an installed pack: its storage method (1 = inside
// the APK's assets, where its path is null).
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final int m_storageMethod;
    private final String m_path;

    AssetPackLocation(int storageMethod, String path) {
        m_storageMethod = storageMethod;
        m_path = path;
    }

    public String path() {
        return m_path;
    }

    public int packStorageMethod() {
        return m_storageMethod;
    }
}
