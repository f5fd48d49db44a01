// Stand-in for Play asset delivery's location of an installed pack (obfuscated API as the app
// calls it): c() storage method (1 = inside the APK's assets, where b(), the path, is null).
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final int m_storageMethod;
    private final String m_path;

    AssetPackLocation(int storageMethod, String path) {
        m_storageMethod = storageMethod;
        m_path = path;
    }

    public String b() {
        return m_path;
    }

    public int c() {
        return m_storageMethod;
    }
}
