// Stand-in for Play asset delivery's state of one pack: its status is 4 when completed, 6 when
// failed.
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

    public String name() {
        return m_name;
    }

    public int status() {
        return m_status;
    }

    public long bytesDownloaded() {
        return m_downloaded;
    }

    public long totalBytesToDownload() {
        return m_total;
    }
}
