package com.evrivio.resproxy;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * The body of one served resource. The native side either points it at an asset (openAsset) or
 * fills it from any thread (write) and ends it (end); reads wait for data or the end.
 */
public class URLResponseStream extends InputStream {
    private final AssetManager m_assetManager;
    private final boolean m_failOnError;
    private final ArrayDeque<byte[]> m_chunks = new ArrayDeque<byte[]>();
    private int m_chunkPos = 0;
    private boolean m_ended = false;
    private int m_errCode = 0;
    private InputStream m_asset = null;

    /**
     * failOnError: a stream ended with an error code throws on read instead of just ending.
     */
    public URLResponseStream(AssetManager assetManager, boolean failOnError) {
        m_assetManager = assetManager;
        m_failOnError = failOnError;
    }

    /** Serves the app's asset at path; false when there is none. */
    public boolean openAsset(String path) {
        try {
            m_asset = m_assetManager.open(path, AssetManager.ACCESS_STREAMING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void write(byte[] data, int len) {
        byte[] chunk = new byte[len];
        System.arraycopy(data, 0, chunk, 0, len);
        m_chunks.add(chunk);
        notifyAll();
    }

    /** Ends the body; errCode 0 is a good end. */
    public synchronized void end(int errCode) {
        m_errCode = errCode;
        m_ended = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (m_asset != null) {
            return m_asset.read(b, off, len);
        }
        while (m_chunks.isEmpty() && !m_ended) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (m_chunks.isEmpty()) {
            if (m_errCode != 0 && m_failOnError) {
                throw new IOException("resource ended with error " + m_errCode);
            }
            return -1;
        }
        byte[] chunk = m_chunks.peek();
        int n = Math.min(len, chunk.length - m_chunkPos);
        System.arraycopy(chunk, m_chunkPos, b, off, n);
        m_chunkPos += n;
        if (m_chunkPos == chunk.length) {
            m_chunks.poll();
            m_chunkPos = 0;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (m_asset != null) {
            m_asset.close();
        }
    }
}
