// Stand-in for Play asset delivery's state of one pack (obfuscated API as the app calls it):
// g() name, h() status (4 = completed, 6 = failed), d() bytes downloaded, i() bytes in all.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String m_name;
    private final int m_status;
    private final long m_downloaded;
    private final long m_total;

    AssetPackState(String name, int status, long downloaded, long total) {
        m_name = name;
        m_status = status;
        m_downloaded = downloaded;
        m_total = total;
    }

    public String g() {
        return m_name;
    }

    public int h() {
        return m_status;
    }

    public long d() {
        return m_downloaded;
    }

    public long i() {
        return m_total;
    }
}
