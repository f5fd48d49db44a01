package com.evrivio.resproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.google.android.gms.net.CronetProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPluginPathHandler;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * Acts in three roles at once: as a Cordova plugin through execute and the URI hooks, as a
 * WebViewAssetLoader path handler through handle, and as the asset pack state listener through
 * onStateUpdate.
 */
public class ResProxy extends CordovaPlugin implements WebViewAssetLoader.PathHandler,AssetPackStateUpdateListener {

    static final String TAG = "ResProxy";

    /**
     * Created in Start with five threads and null until then. Its non-null state is also Start's
     * guard against running twice. It runs HttpURLConnection downloads, Cronet callbacks and
     * RunOnWorkerThread tasks.
     */
    ExecutorService threadPool;
    /**
     * Built lazily in DownloadURL, and only after m_cronetInitialized has been set by initCronet's
     * install callback. If the build throws, the flag is cleared, so later downloads stay on
     * HttpURLConnection.
     */
    CronetEngine cronetEngine = null;
    boolean m_cronetInitialized = false;
    private static String s_apkPath = null;

    /**
     * Channel name from getPackageChannelName, set in pluginInitialize and embedded in every
     * download's Referer header.
     */
    String m_urlReferer;
    /**
     * Set in pluginInitialize. Until then, the static shouldInterceptRequest answers 500.
     */
    private static ResProxy s_instance ;

    /**
     * matches() must cover the whole relative path. For example, "app12/index.html",
     * "app3-zh-cht/index.html" and "lobby/js/init.js" match, but "app11/index.html" does not.
     */
    static final Pattern RE_OLD_CDVFILE_PROTOCOL_REPLACE_FILES = Pattern.compile("(lobby/js/init.js|lobby/sdk/gameApi.js|" +
            "app(1|2|3|4|5|6|7|8|9|10|12|13|14|15|1001|1002|2001|2002|2101|2201|2301|2302|2311|3000|3001|3333|9001|9999)(-zh-cht)?/index.html|beta3333/index.html)");
    static final String PROTOCOL_PREFIX = "https://localhost/";
    static final String CDVFILE_PREFIX = "cdvfile";

    /**
     * Splits a path into its first segment and the remainder. For example, "/lobby/js/init.js"
     * gives index "lobby" and resource "js/init.js". The first segment may be empty, as in "//x".
     */
    private static final Pattern RE_URL = Pattern.compile("/([^/]*)/(.*)");
    /**
     * Maps an index name to the set of resource names served through handleOpenForRead.
     * dumpResourceUsageList writes it out as ini hint files.
     */
    private Map<String, Set<String>> m_resourceUseageLog;
    /**
     * Filled by the detectUpdate action when the revision is zero or more. handle serves only
     * indexes listed here.
     */
    private Set<String> m_loadedIndexes = new HashSet<String>();
    private AssetPackManager m_assetPackManager = null;
    /**
     * Keyed by pack name. An entry's presence makes RequestAssetPack ignore repeat requests until
     * ReleaseAssetPack removes it.
     */
    private Map<String, AssetPackDownloadState> m_assetPackDownloadStates = null;

    // fallback mime types for extensions the system MimeTypeMap doesn't know
    private final Map<String, String> BACKUP_MIME_TYPES = new HashMap<String, String>() {
        {
            put("js", "application/javascript");
            put("html", "text/html");
            put("htm", "text/html");
            put("css", "text/css");
            put("svg", "image/svg+xml");
            put("png", "image/png");
            put("jpg", "image/jpeg");
            put("jpeg", "image/jpeg");
            put("gif", "image/gif");
            put("json", "application/json");
            put("xml", "application/xml");
            put("xhtml", "application/xhtml+xml");
            put("otf", "application/x-font-otf");
            put("ttf", "application/x-font-ttf");
            put("eot", "application/vnd.ms-fontobject");
            put("woff", "application/x-font-woff");
            put("woff2", "application/x-font-woff2");
            put("mp4", "video/mp4");
            put("webm", "video/webm");
            put("ogg", "video/ogg");
            put("mp3", "audio/mpeg");
            put("wav", "audio/wav");
            put("ogv", "audio/ogg");
            put("aac", "audio/aac");
            put("oga", "audio/ogg");
            put("m4a", "audio/mp4");
            put("weba", "audio/webm");
            put("opus", "audio/opus");
        }
    };

    static {
        // Loads the native library when the class is initialized. Every native method below
        // depends on it, and a load failure surfaces as an UnsatisfiedLinkError at that point.
        System.loadLibrary("resproxy");
    }

    /*CDN节点定义*/
    static class CDNItem
    {
        /**
         * Filled from each "start" entry: url from position 0, region from position 1 and priority
         * from position 2. cdnPathBias comes from the optional position 3 and is otherwise null.
         */
        String url;
        String region;
        long priority;
        String cdnPathBias;         //如果要用不同的CNDPath,可以在这里指定
    }

    /**
     * Per-pack bookkeeping for RequestAssetPack. location holds the result of getPackLocation,
     * which is null when the pack is not installed. infoTask holds the pending getPackStates
     * query.
     */
    class AssetPackDownloadState {
        Task infoTask;
        AssetPackLocation location;
    };

    class AssetPackRequestContext {

    };



    /**
     * Called only from Start, which returns its boolean as the outcome of the "start" action. The
     * arguments are positional, so their order must match the native side.
     */
    native boolean NativeStart(String requestBaseUrl, String assetsChannelName,
                               CDNItem[] servers, String localCachePath, String appName,
                               AssetManager assetManager,Context context,String intialCacheTxtFile);

    /**
     * Callers treat true as meaning the stream will carry the resource body. They treat false as
     * not found, which becomes a 404 or a FileNotFoundException.
     */
    native boolean BeginProcessResRequest(String indexName,String resName,URLResponseStream outputStream);

    /**
     * The result arrives via DetectUpdateCallback.onComplete(revision, writableIndexSize). The
     * detectUpdate action marks the index as loaded only when the revision is zero or more.
     */
    native void NativeDetectUpdate(String indexName,DetectUpdateCallback callback);

    /**
     * Completion and progress arrive through PreloadCallback. The preload action forwards progress
     * as kept-alive plugin results.
     */
    native void Preload(String indexName,PreloadCallback callback);

    native void PreloadRes(String indexName,String pathName,PreloadCallback callback);

    /**
     * Reports per-index storage statistics through StorageSizeCallback, which the manageStorage
     * action turns into a JSON array.
     */
    native void NativeManageStorage(String[] servers,boolean is2G3G,StorageSizeCallback callback);

    native void DeleteCachedRes(String indexName,String versionHash);

    /**
     * Called once per received chunk with the cumulative byte count, the expected total and the
     * chunk size. The total is -1 from URLConnection and 0 from Cronet when no length is known.
     */
    native void DownloadProgress(int ctxID,int downloadedLen,int totalLen,int lastRecvedChunkLen);

    /**
     * errCode is 200 on success and -1 on I/O failures. Cronet cancellations pass the HTTP status
     * instead, or -1 when that status was 200.
     */
    native void DownloadComplete(int ctxID,int errCode,int downloadedLen);

    /**
     * Receives back the opaque pointer that native code handed to RunOnWorkerThread, now on a pool
     * thread.
     */
    native void RunOnWorkerThreadCB(long obj);

    native void NativeAssetPackProgress(String assetPackName, int downloadedLen,int totalLen);

    /**
     * localPath is an asset URL or a file path on success (code 200) and null with code 404.
     */
    native void NativeAssetPackComplete(String assetPackName, int errCode,String localPath);

    /**
     * Dropping the map entry lets a later RequestAssetPack for the same name start again. The
     * manager is also asked to remove the pack's files.
     */
    public void ReleaseAssetPack(String assetPackName) {
        m_assetPackDownloadStates.remove(assetPackName);
        m_assetPackManager.removePack(assetPackName);
    }

    /**
     * Lets native code run work off the calling thread by passing a pointer back on the pool. It
     * requires Start to have created threadPool first.
     */
    void RunOnWorkerThread(long obj) {
        final long ptr = obj;
        threadPool.execute(new Runnable() {
            public void run() {
                RunOnWorkerThreadCB(ptr);
            }
        });
    }

    void DetectUpdate(final String indexName,final DetectUpdateCallback callback) {
        NativeDetectUpdate(indexName,callback);
    }

    /**
     * Installs the Cronet provider asynchronously. Until the task succeeds, downloads use
     * HttpURLConnection, and a failure is only logged.
     */
    private void initCronet() {
        CronetProviderInstaller.installProvider(cordova.getContext()).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    m_cronetInitialized = true;
                    return;
                }
                Log.i(TAG, "GMS cronet not available");
            }
        });
    }

    /**
     * Runs on the pool. It streams the body into "<name>.downloading" and then renames it to the
     * final name, so a partial download never sits under the final name.
     */
    void DownloadURL_URLRequest(final String url,final String localFileName,final int ctxID,final String referer)
    {
        threadPool.execute(new Runnable() {
            public void run() {
                InputStream is = null;
                FileOutputStream outputStream = null;
                HttpURLConnection httpConn = null;
                try {
                    final URL aURL = new URL(url);

                    final URLConnection conn = aURL.openConnection();
                    // The connection times out after 5 s and a read stalls out after 10 s. Either
                    // timeout raises an exception, which ends in DownloadComplete with -1.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    if (referer != null) {
                        conn.setRequestProperty("Referer",referer);
                    }

                    if (conn instanceof HttpURLConnection) {
                        httpConn = (HttpURLConnection)conn;

                        if (conn instanceof HttpsURLConnection) {
                            HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
                        }
                    }

                    is = new BufferedInputStream(conn.getInputStream());

                    final String finalFileName = localFileName;
                    // For example, "cache/a.png" is written as "cache/a.png.downloading" until the
                    // transfer finishes.
                    final String tmpFileName = localFileName + ".downloading";
                    final File file = new File(finalFileName);

                    // getParent is null for a bare file name, and new File(null) then throws a
                    // NullPointerException, which the catch reports as -1.
                    File dirFile = new File(file.getParent());
                    if (!dirFile.exists())
                    {
                        dirFile.mkdirs();
                    }
                    outputStream = new FileOutputStream(tmpFileName);

                    // This is -1 when the server sends no length. It is passed to DownloadProgress
                    // unchanged.
                    int contentLen = conn.getContentLength();

                    int total = 0;
                    byte data[] = new byte[1024 * 4];
                    int count = is.read(data);
                    while (count >= 0) {
                        outputStream.write(data, 0, count);

                        total += count;
                        // If reads return 4096, 4096 and 1808 bytes, progress reports the totals
                        // 4096, 8192 and 10000 with chunk sizes matching each read.
                        DownloadProgress(ctxID,total,contentLen,count);

                        count = is.read(data);
                    }
                    // Closing before the rename flushes all bytes and releases the handle on the
                    // temp file.
                    outputStream.close();

                    if (httpConn != null) {
                        httpConn.disconnect();
                    }


                    File tmpFile = new File(tmpFileName);
                    // If the rename fails but a regular file already exists at the target, that
                    // file is accepted as the result. Otherwise the thrown IOException routes to
                    // the catch.
                    boolean success  = tmpFile.renameTo(file);
                    if(success) {
                        DownloadComplete(ctxID,200,total);
                    } else {
                        Logger.error(TAG, "rename file returned error:[" + tmpFile.getAbsolutePath() + "]=>[" + file.getAbsolutePath() + "]");
                        // fall back, if out put fle exists and is normal file, return success otherwise return error
                        if(file.exists() && file.isFile()) {
                            Logger.warn(TAG, "file already exists before download complete,using exist one:" + file.getAbsolutePath());
                        } else  {
                            Logger.error(TAG, "file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                        DownloadComplete(ctxID,200,total);

                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
                    // Every exception in the block, including the rename failure, reports -1 with
                    // zero bytes so the native side can retry.
                    DownloadComplete(ctxID,-1,0);
                } finally {
                    // The streams and the connection are released on every path, errors included.
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (outputStream != null) outputStream.close();
                    } catch (IOException e) {
                    }
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Issues an asynchronous Cronet request whose callbacks run on threadPool. The local class
     * keeps the state of a single transfer.
     */
    void DownloadURL_Cronet(final String url,final String localFileName,final int ctxID,final String referer)
    {
        class CronetCB extends UrlRequest.Callback {
            public String url;
            public String filePath;
            public int ctxID;
            /**
             * Stays 0 unless a content-length header arrives in onResponseStarted.
             */
            private int m_contentLength;
            private int m_currentPos;
            /**
             * Opened only for a 200 response. m_tempFileChannel, taken from this stream, is where
             * onReadCompleted writes.
             */
            private FileOutputStream m_tempFile;
            private String m_tempFilePath;
            private FileChannel m_tempFileChannel;

            public CronetCB(String _url,String _filePath,int _ctxID)
            {
                url = _url;
                filePath = _filePath;
                ctxID = _ctxID;
            }

            // Closes the temp file (and with it its channel) of a download that did not succeed.
            private void closeTempFile() {
                try {
                    if (m_tempFile != null) {
                        m_tempFile.close();
                    }
                } catch (IOException e) {
                }
                m_tempFileChannel = null;
                m_tempFile = null;
            }

            @Override
            public void onCanceled(UrlRequest request, UrlResponseInfo errorInfo) {
                // The temp file is closed but left on disk. The next download of the same file
                // truncates it when it reopens the file.
                closeTempFile();
                Logger.warn(TAG, "download error. url:" + url + " errorInfo:" + "canceled");
                int error = errorInfo.getHttpStatusCode();
                // A 200 is turned into -1 so that a cancellation never reads as success. A
                // response cancelled in onResponseStarted, say a 404, passes its own status.
                if(error == 200) {
                    error = -1;
                }
                long contentLen = errorInfo.getReceivedByteCount();
                // The received byte count is narrowed from long to int for the native callback.
                DownloadComplete(ctxID,error,(int)contentLen);
            }

            @Override
            public void onFailed(UrlRequest request, UrlResponseInfo errorInfo, CronetException e) {
                closeTempFile();
                Logger.warn(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
                DownloadComplete(ctxID,-1,0);
            }

            @Override
            public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception {
                // position() is the number of bytes Cronet placed in the buffer for this read.
                // flip exposes them to the channel write, and clear readies the buffer for the
                // next read.
                int readLen = byteBuffer.position();
                byteBuffer.flip();
                m_tempFileChannel.write(byteBuffer);
                m_currentPos += readLen;
                byteBuffer.clear();
                // The next read is requested before progress is reported. The request finishes
                // through onSucceeded once no more data remains.
                request.read(byteBuffer);

                DownloadProgress(ctxID,m_currentPos,m_contentLength,readLen);
            }

            @Override
            public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception {
                request.followRedirect();
            }

            @Override
            public void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception {
                Log.i(TAG,"[" +info.getNegotiatedProtocol() +"]" + info.getUrl() );

                // Only a 200 opens the temp file. Any other status, 206 or 304 included, cancels
                // the request, and onCanceled then reports that status.
                if (200 == info.getHttpStatusCode()) {
                    // The request was successful. read the response body from the
                    // onReadCompleted() callback.
                    String finalFileName = filePath;
                    String tmpFileName = finalFileName + ".downloading";
                    final File file = new File(finalFileName);

                    // This creates the parent directories the same way as the HttpURLConnection
                    // path, so the temp file can be opened.
                    File dirFile = new File(file.getParent());
                    if (!dirFile.exists())
                    {
                        dirFile.mkdirs();
                    }

                    Map<String, List<String>> headers = info.getAllHeaders();
                    // Only the first value of the header list is used. If the header is absent,
                    // m_contentLength keeps 0 and progress is reported with a total of 0.
                    List<String> contentLens = headers.get("content-length");
                    if(contentLens != null) {
                        m_contentLength = Integer.parseInt(contentLens.get(0));
                    }
                    m_tempFilePath = tmpFileName;
                    m_tempFile = new FileOutputStream(m_tempFilePath);
                    m_tempFileChannel = m_tempFile.getChannel();

                    // A single 100 KiB direct buffer is reused by every read of this request.
                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(100 * 1024);
                    m_currentPos = 0;
                    request.read(byteBuffer);
                } else {
                    request.cancel();
                }
            }

            @Override
            public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
                try
                {
                    // Closing first flushes the channel's bytes, and clearing the fields keeps
                    // them from being used again.
                    m_tempFile.close();
                    m_tempFileChannel = null;
                    m_tempFile = null;

                    final File file = new File(filePath);
                    File tmpFile = new File(m_tempFilePath);

                    // The rename fallback matches DownloadURL_URLRequest: an existing regular file
                    // at the target is accepted, and otherwise an IOException leads to -1.
                    boolean success  = tmpFile.renameTo(file);
                    if(success) {
                        DownloadComplete(ctxID,200,(int)info.getReceivedByteCount());
                    } else {
                        Logger.error(TAG, "rename file returned error:[" + tmpFile.getAbsolutePath() + "]=>[" + file.getAbsolutePath() + "]");
                        // fall back, if out put fle exists and is normal file, return success otherwise return error
                        if(file.exists() && file.isFile()) {
                            Logger.warn(TAG, "file already exists before download complete,using exist one:" + file.getAbsolutePath());
                        } else  {
                            Logger.error(TAG, "file rename failed and out file not exists,return error for retry");
                            throw new IOException("file rename failed and out file not exists,throw error for retry");
                        }
                        DownloadComplete(ctxID,200,(int)info.getReceivedByteCount());
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "download error. url:" + url + " errorInfo:" + e.getMessage());
                    DownloadComplete(ctxID,-1,0);
                }
            }
        }

        CronetCB callback = new CronetCB(url,localFileName,ctxID);
        // threadPool is the executor for every callback, so the callbacks run on pool threads and
        // not on the caller's.
        UrlRequest.Builder builder = cronetEngine.newUrlRequestBuilder(url, callback,threadPool);
        if (referer != null) {
            builder.addHeader("Referer",referer);
        }
        UrlRequest request = builder.build();
        request.start();
        Log.d(TAG,"[req]" + url);
    }

    void DownloadURL(final String url,final String localFileName,final int ctxID,String indexName)
    {
        String referer = null;
        if(m_urlReferer != null) {
            referer = "http://resproxy." + m_urlReferer + "." + indexName;
        } else {
            referer = "http://resproxy.unknownchannel." + indexName;
        }

        // The engine is built once, on the first download after the provider install succeeded,
        // with QUIC, Brotli and HTTP/2 enabled.
        if (m_cronetInitialized && cronetEngine == null) {
            try {
                CronetEngine.Builder myBuilder = new CronetEngine.Builder(cordova.getContext());
                cronetEngine = myBuilder
                        .enableQuic(true)
                        .enableBrotli(true)
                        .enableHttp2(true)
                        .build();

            } catch (Exception e) {
                Logger.exception(TAG,"cronet enging creation failed",e);
                m_cronetInitialized = false;
                cronetEngine = null;
            }
        }

        Log.d(TAG,"download file:" + url);
        // A null engine selects HttpURLConnection. This covers Cronet being unavailable, not yet
        // installed or having failed to build.
        if(cronetEngine == null) {
            DownloadURL_URLRequest(url,localFileName,ctxID,referer);
        } else {
            DownloadURL_Cronet(url,localFileName,ctxID,referer);
        }
    }

    /**
     * A second call returns true without calling NativeStart again, whatever the first call
     * returned, because threadPool is already set.
     */
    boolean Start(CDNItem[] nodes,String intialCacheTxtFile,String region)
    {
        if(threadPool != null) {
            return true;
        }
        threadPool = Executors.newFixedThreadPool(5);
        Context context = this.cordova.getActivity();
        File storageDirectory = null;

        //step1: check prev cache path ( previous cache path is stored in lastCachePath.txt )
        try {
            // The first line of lastCachePath.txt holds the previous cache path. A missing line
            // gives new File(null), which throws, and the empty catch then moves on to step 2.
            File lastCachePathFile = new File(context.getFilesDir(), "lastCachePath.txt");
            if (lastCachePathFile.exists() && lastCachePathFile.isFile()) {

                BufferedReader bufReader = new BufferedReader(new FileReader(lastCachePathFile));
                // Read the first line
                String lastCachePath = bufReader.readLine();
                bufReader.close();

                File lastCacheDir = new File(lastCachePath);
                File lastCacheIndexDir = new File(lastCacheDir, "index");

                // The previous directory is reused only if it and its "index" subdirectory both
                // exist and isStorageUseable accepts it, so cached content stays where it was.
                if(lastCacheDir.exists() && lastCacheDir.isDirectory() && lastCacheIndexDir.exists() && lastCacheIndexDir.isDirectory() && isStorageUseable(lastCacheDir)) {
                    // check used storage.
                    storageDirectory = lastCacheDir;
                }
            }
        } catch (Exception e) {

        }

        // step2: if prev cache path is not exists, check removable storage
        if(storageDirectory == null)
        {
            //get application storage directory
            //preferebly secondary, finally prime
            File[] externalStorageArray = context.getExternalFilesDirs(null);
            // Takes the first app-specific external directory that is not emulated and passes
            // isStorageUseable, which is typically removable storage.
            if (externalStorageArray != null) {
                for (File f : externalStorageArray) {
                    // 外置
                    if (f != null && isExternalStorageEmulated(f) == false && isStorageUseable(f)) {
                        storageDirectory = f;
                        break;
                    }
                }
            }

        }

        // setp3: use primary external path if it is not emulated
        if(storageDirectory == null)
        {
            //get application storage directory
            File externalStorage = context.getExternalFilesDir(null);
            if(externalStorage != null && Environment.isExternalStorageEmulated() == false && isStorageUseable(externalStorage)) {
                storageDirectory = externalStorage;
            }

        }

        // step4: use internal directory
        if(storageDirectory == null) {
            // Internal files storage is the final fallback and bypasses the emulation check below.
            storageDirectory = context.getFilesDir();
        } else {
            //emulated storage outside the app cache dir is replaced by the app cache dir
            boolean bCacheDirInAppCache=storageDirectory.getAbsolutePath().startsWith(context.getCacheDir().getAbsolutePath());
            if(bCacheDirInAppCache==false){
                try {
                    // Environment.isExternalStorageEmulated(File) throws for a path on an unknown
                    // storage device. The catch then keeps the chosen directory.
                    boolean bIsEmulated=Environment.isExternalStorageEmulated(storageDirectory);
                    if(bIsEmulated){
                        storageDirectory=context.getCacheDir();
                    }
                }catch(Exception ex){
                    //noop
                }
            }
        }

        String cachePath = storageDirectory.getAbsolutePath();

        //write current path to lastCachePath.txt
        try {
            // This file is rewritten on every successful selection, so the next launch's step 1
            // finds the same directory. A write failure is only logged.
            File lastCachePathFile = new File(context.getFilesDir(), "lastCachePath.txt");
            BufferedWriter cachePathWriter = new BufferedWriter(new FileWriter(lastCachePathFile));
            cachePathWriter.write(cachePath);
            cachePathWriter.newLine();
            cachePathWriter.close();
        } catch (Exception e) {
            Logger.error(TAG, "cannot write to previous cache file:" + e.getMessage());
        }


        //build content realm from metadata, falling back to the version code
        if(region == null || region.isEmpty()){
            // Without a region argument, the metadata value LobbyContentRealm is used, falling
            // back to the version code, such as "42". If the lookup throws, for instance because
            // there is no metadata bundle, the region stays "".
            region = "";
            int versionCode = 1;
            try {
                Context ctxRuntime = this.cordova.getActivity();
                String packageName = ctxRuntime.getPackageName();
                PackageInfo packageInfo = ctxRuntime.getPackageManager().getPackageInfo(packageName, 0);
                ApplicationInfo appInfo = ctxRuntime.getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                versionCode = packageInfo.versionCode;
                region = appInfo.metaData.getString("LobbyContentRealm",Integer.toString(versionCode));
            } catch (Exception e) {

            }
        }

        // private cache dir
        File pvCacheDir = context.getCacheDir();
        // The app cache directory is used when it exists, and the chosen cache path is used
        // otherwise.
        String pvCacheDirName;
        // test existence
        if (pvCacheDir.isDirectory() && pvCacheDir.exists()) {
            pvCacheDirName = pvCacheDir.getAbsolutePath();
        } else {
            // fall back to cachePath
            pvCacheDirName = cachePath;
        }
        return NativeStart("file:///android_asset/",region,nodes,cachePath,pvCacheDirName,this.cordova.getActivity().getAssets(),this.cordova.getContext(),intialCacheTxtFile);
    }


    boolean isExternalStorageEmulated(File path) {
        return Environment.isExternalStorageEmulated(path);
    }

    /**
     * Checks the directory with isDirectory, then readability and writability, then a
     * write-and-read-back of a temporary file. Any IOException during the round trip leaves the
     * result false.
     */
    private boolean isStorageUseable(File path) {
        boolean canUse = false;

        // check if exists as path, and is a directory.
        if (!path.isDirectory()) {
            Logger.error(TAG, "path is not a directory:" + path.getAbsolutePath());
            return false;
        }

        // check read and write permission on it.
        if (!(path.canWrite() && path.canRead())) {
            Logger.critical(TAG, "no permissions for access device:" + path.getAbsolutePath());
            return false;
        }

        // check if space too low, MB unit
        if (path.getUsableSpace() < (200 * 1024 * 1024)) {
            Logger.warn(TAG, "insufficient space for device:" + path.getAbsolutePath());
            // insufficient space, but still usuable
        }

        // check can write data into path.
        File testFile = null;
        try {
            testFile = File.createTempFile("ResProxyRWTest", ".tmp", path);
            FileWriter fileWriter = new FileWriter(testFile);
            fileWriter.write("res proxy write test file\n");
            fileWriter.close();

            BufferedReader bufferedReader = new BufferedReader(new FileReader(testFile));
            String firstLine = bufferedReader.readLine();
            bufferedReader.close();

            if (!firstLine.equals("res proxy write test file\n")) {
                canUse = true;
            }
        } catch (IOException e) {
            // cannot creating test file.
        } finally {
            // The test file is deleted on every path where it was created, so no probe files build
            // up in the cache directory.
            if (testFile != null && testFile.exists()) {
                try {
                    testFile.delete();
                    testFile = null;
                } catch (Exception e) {
                    Logger.error(TAG, "failed to delete temp file");
                }
            }
        }

        return canUse;
    }

    /**
     * Uses the same 31-multiplier formula as String.hashCode, with int overflow wrapping. For
     * example, "ab" gives 31 * 97 + 98 = 3105. The empty string gives 0.
     */
    private static int StringHash(String s)
    {
        char[] charArray = s.toCharArray();
        int h = 0;
        if (charArray.length > 0) {
            for (int i = 0; i < charArray.length; i++) {
                h = 31 * h + charArray[i];
            }
        }

        return h;
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteDir(new File(dir, children[i]))) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Writes one "packager-hints-<index>.ini" per logged index into the files directory. Each file
     * holds a [preload] section with "preload.exclude=." followed by one
     * "preload.include=<resource>" line per served resource, with CRLF line ends.
     */
    private void dumpResourceUsageList() throws IOException {
        if(m_resourceUseageLog == null) {
            return ;
        }
        Set<String> keys = m_resourceUseageLog.keySet();
        Iterator keyIt = keys.iterator();
        while(keyIt.hasNext()) {
            String indexName = (String) keyIt.next();

            File outFile  = new File(cordova.getContext().getFilesDir() + "/packager-hints-" + indexName + ".ini");
            outFile.createNewFile();
            FileOutputStream outFileStream = new FileOutputStream(outFile);
            OutputStreamWriter outWriter = new OutputStreamWriter(outFileStream);
            outWriter.write("[preload]\r\n");
            outWriter.write("preload.exclude=.\r\n");
            Iterator fileIter =  m_resourceUseageLog.get(indexName).iterator();
            while(fileIter.hasNext()) {
                outWriter.write("preload.include=" + fileIter.next() + "\r\n");
            }
            outWriter.close();
            outFileStream.close();
        }
    }

    /**
     * Returns the LobbyChannelName metadata value, or the package name when that key is absent. It
     * is null only if getContext or getPackageName throws.
     */
    private String getPackageChannelName() {
        String channelName = null;
        try {
            Context context = cordova.getContext();
            channelName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            channelName = packageInfo.applicationInfo.metaData.getString("LobbyChannelName", context.getPackageName());
        } catch (Exception e) {

        }
        return channelName;
    }

    /**
     * Wraps a string as a UTF-8 text/plain read result whose length is the encoded byte count.
     */
    private static CordovaResourceApi.OpenForReadResult returnStringAsResponse(String content, Uri origUri) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        return new CordovaResourceApi.OpenForReadResult(origUri, inputStream, "text/plain", data.length, null);
    }

    /**
     * A response already produced by another handler is returned untouched. Only URLs under
     * PROTOCOL_PREFIX whose path splits by RE_URL are handled, and everything else returns null so
     * the WebView loads it normally.
     */
    public static WebResourceResponse shouldInterceptRequest(String url, WebResourceResponse response, String requestMethod) {
        if (response != null) {
            return response;
        }
        if (!url.startsWith(PROTOCOL_PREFIX)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        Matcher m = RE_URL.matcher(uri.getPath());
        if (!m.matches()) {
            return null;
        }
        MatchResult match = m.toMatchResult();
        String indexName = match.group(1);
        String resName = match.group(2);
        if (s_instance == null) {
            return new WebResourceResponse(null, null, 500, "resproxy not ready yet", null, null);
        }
        // A fresh stream is created per request and handed to native code, which fills it.
        URLResponseStream urlimpl = new URLResponseStream(s_instance.cordova.getContext().getAssets(), false);
        if (s_instance.BeginProcessResRequest(indexName, resName, urlimpl)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mimeType, null, urlimpl);
        }
        return new WebResourceResponse(null, null, 404, "file not found", null, null);
    }

    /**
     * The long byte counts are narrowed to int for the native callback.
     */
    private void AssetPackInvokeProgress(AssetPackState assetPackState) {
        NativeAssetPackProgress(assetPackState.name(),(int)assetPackState.bytesDownloaded(),(int)assetPackState.totalBytesToDownload());
    }

    private void AssetPackInvokeComplete(AssetPackState assetPackState) {
        AssetPackLocation localtionResult  = m_assetPackManager.getPackLocation(assetPackState.name());
        if(localtionResult != null) {
            // The pack's location root plus "/asset_packs/<name>.data" is reported as the local
            // path. Without a location, the result is a 404.
            String path = localtionResult.path() + "/asset_packs/" + assetPackState.name() + ".data";
            NativeAssetPackComplete(assetPackState.name(),200,path);
        } else {
            NativeAssetPackComplete(assetPackState.name(),404,null);
        }
    }

    /**
     * Only the first request for a name acts. Later ones fall into the empty else until
     * ReleaseAssetPack clears the entry, so repeated requests do not queue again.
     */
    void RequestAssetPack(String assetPackName) {
        AssetPackDownloadState assetPackState;

        assetPackState = m_assetPackDownloadStates.get(assetPackName);
        if(assetPackState == null) {
            // check if already installed.
            assetPackState = new AssetPackDownloadState();
            // The entry is stored before any lookup, so a request arriving while the lookup is
            // pending is already rejected.
            m_assetPackDownloadStates.put(assetPackName,assetPackState);
            // get sync location; if it exists, the pack was installed before, so return it
            AssetPackLocation localtionResult ;
            localtionResult  = m_assetPackManager.getPackLocation(assetPackName);
            assetPackState.location = localtionResult;

            if(localtionResult != null) {
                String location = null;
                // A storage method of 1 is reported as an asset URL inside the APK. Any other
                // method must have the .data file present on disk, or a 404 results.
                if(assetPackState.location.packStorageMethod() == 1) {
                    location = "file:///android_asset/asset_packs/" + assetPackName + ".data";
                } else {
                    String path = assetPackState.location.path() + "/asset_packs/" + assetPackName + ".data";

                    if (new File(path).exists()) {
                        location = path;
                    }
                }

                if(location != null) {
                    NativeAssetPackComplete(assetPackName,200,location);
                } else {
                    // something wrong with the assets/asset_packs/...
                    NativeAssetPackComplete(assetPackName,404,null);
                }

                return;
            }

            // For a pack that is not installed, its state is queried, and the answer goes through
            // onStateUpdate as if the listener had fired.
            if(assetPackState.infoTask == null) {
                // trigger information retrive
                List<String> packNames = Collections.singletonList(assetPackName);
                assetPackState.infoTask = m_assetPackManager.getPackStates(packNames);
                assetPackState.infoTask.addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        try {
                            AssetPackStates assetPackStates = (AssetPackStates) task.getResult();
                            // If the result has no state for this name, nothing is reported to
                            // native code.
                            AssetPackState currentState = assetPackStates.packStates().get(assetPackName);
                            if(currentState != null) {
                                onStateUpdate(currentState);
                            }
                        } catch(Exception e) {
                            // A failed state query, or any exception while reading its result,
                            // reports 404.
                            NativeAssetPackComplete(assetPackName,404,null);
                        }
                    }
                });
            } else if(assetPackState.infoTask.isComplete()) {
                NativeAssetPackComplete(assetPackName,404,null);
            }

        } else {
            // reject same asset pack download queue
        }
    }

    /**
     * Sets s_instance and the channel name before anything else can use them.
     */
    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        m_urlReferer = getPackageChannelName();
        s_instance = this;

        m_resourceUseageLog = new ArrayMap<String,Set<String>>();

        m_assetPackManager = AssetPackManagerFactory.getInstance(cordova.getContext());
        m_assetPackDownloadStates = new HashMap<String, AssetPackDownloadState>();

        // Registration comes last, so state updates always find m_assetPackManager and the state
        // map in place.
        m_assetPackManager.registerListener(this);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    /**
     * Statuses 1 to 3 forward progress, and 4 to 6 go to AssetPackInvokeComplete. 7 and 9 show the
     * cellular data confirmation, 8 starts a fetch of the pack, and 0 or any other value is
     * ignored.
     */
    @Override
    public void onStateUpdate(AssetPackState assetPackState) {
        switch(assetPackState.status()) {
            default:
                break;
            case 0:
                break;
            case 1:
            case 2:
            case 3:
                AssetPackInvokeProgress(assetPackState);
                break;
            case 4:
            case 5:
            case 6:
                AssetPackInvokeComplete(assetPackState);
                break;
            case 7:
            case 9:
                m_assetPackManager.showCellularDataConfirmation(this.cordova.getActivity());
                break;
            case 8:
                m_assetPackManager.fetch(Collections.singletonList(assetPackState.name()));
                break;
        }
    }

    /**
     * The handler is created on first use, and the same instance is returned on every later call.
     */
    @Override
    public CordovaPluginPathHandler getPathHandler() {
        if(_cordovaPluginPathHandler == null) {
            _cordovaPluginPathHandler = new CordovaPluginPathHandler(this);
        }
        return _cordovaPluginPathHandler;
    }

    // route proxied and internal uris to this plugin
    @Override
    public Uri remapUri(Uri uri) {

        // These URIs are rewritten to plugin URIs, so Cordova's resource API routes them to
        // handleOpenForRead. Other URIs keep the default mapping.
        if( uri.toString().startsWith("https://localhost/") || uri.toString().startsWith("cdvfile")) {
            return super.toPluginUri(uri);
        }
        // Paths under /__apk__/ and /__file__/ are routed to the plugin too, whatever their
        // scheme.
        if(uri.getPath().startsWith("/__apk__/") || uri.getPath().startsWith("/__file__/")) {
            return super.toPluginUri(uri);
        }

        return super.remapUri(uri);
    }

    /**
     * Returns false only for unknown actions, and Cordova reports those as invalid. Each other
     * action answers through callbackContext, some only later from native callbacks.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        switch(action) {
            case "preload": {
                final String indexName = args.getString(0);
                this.Preload(indexName, new PreloadCallback() {
                    public void onComplete() {
                        String targetUrl = PROTOCOL_PREFIX + indexName + "/";
                        callbackContext.success(targetUrl);
                    }

                    public void onProgress(int cur, int total, int indexSize) {
                        JSONObject r = new JSONObject();
                        try {
                            r.put("loaded", cur);
                            r.put("total", total);
                            // The callback's third argument is sent under the key "phase".
                            r.put("phase", indexSize);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK, r);
                        // Keeping the callback lets multiple progress results reach the same
                        // JavaScript callback before the final success.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                });
                break;
            }
            case "preloadRes": {
                final String indexName = args.getString(0);
                String extraArg =  args.getString(1);
                // The resource path comes from args[1]. Progress is ignored and only completion
                // answers.
                this.PreloadRes(indexName, extraArg, new PreloadCallback() {
                    public void onComplete() {
                        String targetUrl = PROTOCOL_PREFIX + indexName + "/";
                        callbackContext.success(targetUrl);
                    }

                    public void onProgress(int cur, int total, int indexSize) {
                    }
                });
                break;
            }
            case "detectUpdate": {
                final String indexName = args.getString(0);
                this.DetectUpdate(indexName, new DetectUpdateCallback() {
                    public void onComplete(int revision,int writableIndexSize) {
                        if (revision >= 0) {
                            // Only a revision of zero or more marks the index as loaded, which is
                            // what lets handle serve it.
                            m_loadedIndexes.add(indexName);
                        }
                        String targetUrl = PROTOCOL_PREFIX + indexName + "/";
                        PluginResult objResult = new PluginResult(PluginResult.Status.OK, revision);
                        PluginResult objUrl = new PluginResult(PluginResult.Status.OK, targetUrl);
                        PluginResult objSize = new PluginResult(PluginResult.Status.OK, writableIndexSize);
                        // The multipart result carries, in order, the revision, the base URL and
                        // the writable index size.
                        PluginResult mPlist = new PluginResult(PluginResult.Status.OK, Arrays.asList(objResult, objUrl, objSize));
                        callbackContext.sendPluginResult(mPlist);
                    }
                });
                break;
            }
            // This action is accepted and reports no result to the caller.
            case "clearStorage":
                break;
            case "manageStorage":
            {
                JSONArray pvIndexes = args.getJSONArray(0);
                // args[0] is the array of index names. The second argument defaults to true when
                // missing or not boolean.
                boolean on2G3G = args.optBoolean(1,true);

                String[] indexes = new String[pvIndexes.length()];
                for(int i =0 ;i < pvIndexes.length();++i) {
                    indexes[i] = pvIndexes.getString(i);
                }

                this.NativeManageStorage(indexes, on2G3G, new StorageSizeCallback() {
                    public void onComplete(StorageSizeStatItem[] storageSizeStatItems) {
                        JSONArray jsonArray = new JSONArray();
                        for (StorageSizeStatItem statItem: storageSizeStatItems) {
                            JSONObject item = new JSONObject();
                            try {
                                item.put("indexName",statItem.indexName);
                                item.put("versionHash",statItem.versionHash);
                                item.put("readonlyBytes",statItem.readonlyBytes);

                                item.put("storagePrivateBytes",statItem.storagePrivateBytes);
                                item.put("storagePrivateFiles",statItem.storagePrivateFiles);

                                item.put("storageSharedBytes",statItem.storageSharedBytes);
                                item.put("storageSharedFiles",statItem.storageSharedFiles);

                                item.put("cachePrivateBytes",statItem.cachePrivateBytes);
                                item.put("cachePrivateFiles",statItem.cachePrivateFiles);

                                item.put("cacheSharedBytes",statItem.cacheSharedBytes);
                                item.put("cacheSharedFiles",statItem.cacheSharedFiles);
                            } catch (JSONException e) {
                                ;//nothing
                            }

                            jsonArray.put(item);
                        }

                        callbackContext.success(jsonArray);
                    }
                });
                break;
            }
            case "deleteCachedRes":
                String indexName = args.getString(0);
                String versionHash = args.getString(1);
                // The native call is made, and success is reported right after it returns.
                DeleteCachedRes(indexName,versionHash);
                callbackContext.success();
                break;

            case "start": {
                // Each element of args[0] must itself be an array of [url, region, priority,
                // optional path bias]. A malformed entry throws a JSONException out of execute.
                final JSONArray sevices = args.getJSONArray(0);
                ArrayList<CDNItem> rawCDNNodes = new ArrayList<>(8);
                String extraArg = args.optString(1,null);
                String region = args.optString(2,null);
                // The literal string "null" is treated like a missing region, so Start falls back
                // to the metadata realm.
                if("null".equals(region)) {
                    region = null;
                }
                final int toItem = sevices.length();
                for(int i = 0 ;i < toItem; ++i)
                {
                    CDNItem cdnItem = new CDNItem();
                    JSONArray serviceEntry = sevices.getJSONArray(i);

                    cdnItem.url = serviceEntry.getString(0);
                    cdnItem.region = serviceEntry.getString(1);
                    cdnItem.priority = serviceEntry.getInt(2);
                    cdnItem.cdnPathBias = serviceEntry.optString(3,null);

                    rawCDNNodes.add(cdnItem);
                }

                CDNItem[] cdnNodes = new CDNItem[rawCDNNodes.size()];
                rawCDNNodes.toArray(cdnNodes);

                if(Start(cdnNodes,extraArg,region)) {
                    callbackContext.success();
                } else {
                    callbackContext.error("error start server");
                }

                break;
            }
            default:
                return false;
        }
        return true;
    }

    private CordovaPluginPathHandler _cordovaPluginPathHandler = null;

    /**
     * Receives the path relative to the loader's mount point, such as "lobby/js/init.js", which
     * gives slash 5, index "lobby" and resource "js/init.js".
     */
    @Override
    public WebResourceResponse handle(String urlString)
    {
        int slash = urlString.indexOf('/');
        // slash > 1 requires an index name of at least two characters. Paths without a slash fall
        // through to null.
        if(slash > 1) {
            String indexName = urlString.substring(0, slash);
            Matcher m = RE_OLD_CDVFILE_PROTOCOL_REPLACE_FILES.matcher(urlString);
            boolean patchApplied = m.matches();

            // Indexes not yet confirmed by detectUpdate are left to other handlers, which also
            // receive null.
            if (this.m_loadedIndexes.contains(indexName)) {
                String resName = urlString.substring(slash + 1);

                URLResponseStream urlimpl = new URLResponseStream(s_instance.cordova.getContext().getAssets(), false);
                if (s_instance.BeginProcessResRequest(indexName, resName, urlimpl)) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The backup table is consulted only for extensions the system map does not
                    // know.
                    if (mimeType == null) {
                        mimeType = BACKUP_MIME_TYPES.get(extension);
                    }
                    return new WebResourceResponse(mimeType, null, urlimpl);
                } else {
                    return new WebResourceResponse(null, null, 404, "file not found", null, null);
                }
            }
        }

        // Null lets the asset loader try its other handlers.
        return null;
    }



    /**
     * Finds the first META-INF entry ending in ".SF" and passes its base name to getPubKeyHash. If
     * no such entry exists, or the APK cannot be opened, it returns "".
     */
    String getSignFromAPKFile(String apkPath, String pubKeyPathInAPK)
    {
        try (JarFile apkFile = new JarFile(apkPath)) {
            Enumeration<JarEntry> entries = apkFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF")
                        && entryName.endsWith(".SF")) {
                    // "META-INF/" is 9 characters, so for example "META-INF/CERT.SF" becomes
                    // "CERT".
                    String signFileName = entryName.substring(9, entryName.length() - 3);
                    return getPubKeyHash(apkFile,signFileName);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Tries the native cache first. On a miss, it handles requests whose index name hashes to the
     * fixed constant by reading from the APK's directory. Any case that produces no result ends in
     * FileNotFoundException.
     */
    @Override
    public CordovaResourceApi.OpenForReadResult handleOpenForRead(Uri inputUri) throws IOException {

        CordovaResourceApi.OpenForReadResult result = null;

        // The plugin URI is turned back into the original one before its path is split by RE_URL.
        inputUri = super.fromPluginUri(inputUri);
        Matcher m = RE_URL.matcher(inputUri.getPath());
        if (!m.matches()) {
            throw new FileNotFoundException("Plugin can't handle uri: " + inputUri);
        }

        MatchResult match = m.toMatchResult();
        String indexName = match.group(1);
        String resName = match.group(2);
        URLResponseStream urlimpl = new URLResponseStream(cordova.getContext().getAssets(), false);

        boolean started = BeginProcessResRequest(indexName,resName,urlimpl);
        if (started == true) {
            // Every resource served here is recorded per index, which is what
            // dumpResourceUsageList later writes out.
            Set<String> indexSet = m_resourceUseageLog.get(indexName);
            if(indexSet == null) {
                indexSet = new HashSet<String>();
                m_resourceUseageLog.put(indexName,indexSet);
            }
            indexSet.add(resName);
            String mimeType;
            String extension = MimeTypeMap.getFileExtensionFromUrl(inputUri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(extension.endsWith("png")) {
                mimeType = "image/avif";
            }

            // A length of 0 is passed because the body size is known only to the native stream.
            result = new CordovaResourceApi.OpenForReadResult(inputUri,urlimpl, mimeType, 0, null);
        } else {
            int indexNameHash = StringHash(indexName);
            int resNameHash = StringHash(resName);

            // Index and resource names are compared by their StringHash values against fixed
            // constants, not as strings.
            if(0x4917cf1c == indexNameHash) {
                //internal resource
                Context context = cordova.getContext();
                PackageManager mgr = context.getPackageManager();
                String packageName = cordova.getContext().getPackageName();
                try {

                    // The directory containing the installed APK is the only directory from which
                    // JAR files may be opened below.
                    String apkFileName = mgr.getApplicationInfo(packageName,0).publicSourceDir;
                    String servicePubKeysFilePath  = new File(apkFileName).getParent();
                    String[] pubKeyFiles =  new File(servicePubKeysFilePath).list();
                    // When the resource name matches the second constant, the APK path itself is
                    // returned as text.
                    if(0xf2ab9ea5 == resNameHash) {
                        return returnStringAsResponse(apkFileName, inputUri);
                    }
                    else
                    {
                        // The query parameter "f" names the entry to read inside the JAR given by
                        // the resource path.
                        String fileInsideApk = inputUri.getQueryParameter("f");
                        File apkDir = new File(servicePubKeysFilePath).getCanonicalFile();
                        File jarPath = new File(resName).getCanonicalFile();
                        // Canonicalizing both paths removes ".." and symlinks before the prefix
                        // test. Any file outside the APK directory gives not found.
                        if (!jarPath.getPath().startsWith(apkDir.getPath() + File.separator)) {
                            throw new FileNotFoundException();
                        }
                        final JarFile jarFile = new JarFile(jarPath);
                        try {
                        ZipEntry fileEntry = jarFile.getEntry(fileInsideApk);
                        if(fileEntry == null)
                        {
                            throw new FileNotFoundException();
                        }

                        // Closing the served stream closes the jar too.
                        InputStream inputStream = new FilterInputStream(jarFile.getInputStream(fileEntry)) {
                            @Override
                            public void close() throws IOException {
                                jarFile.close();
                            }
                        };
                        // With "a=X", the entry is parsed as X.509 certificates, and the first
                        // certificate's encoded bytes replace the entry stream. Closing the entry
                        // stream here also closes the JAR.
                        String action = inputUri.getQueryParameter("a");
                        if(action != null && action.equals("X")) {
                            //return x509 body
                            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                            Collection<? extends Certificate> certs = certFactory.generateCertificates(inputStream);
                            java.util.Iterator<? extends Certificate>  certIterator = certs.iterator();
                            if(certIterator.hasNext())
                            {
                                Certificate cert = certIterator.next();
                                System.out.println(cert);
                                byte[] certBody = cert.getEncoded();
                                inputStream.close();
                                inputStream = new ByteArrayInputStream(certBody);
                            }
                        }
                        // The MIME type comes from the entry's extension, with
                        // "application/octet-stream" when it is unknown.
                        String entryExt = MimeTypeMap.getFileExtensionFromUrl(fileInsideApk);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(entryExt);
                        if(mimeType == null)
                        {
                            mimeType = "application/octet-stream";
                        }
                        result = new CordovaResourceApi.OpenForReadResult(inputUri,inputStream, mimeType, fileEntry.getSize(), null);
                        } finally {
                            // Nothing is served on a missing entry or an error: the jar is closed here.
                            if (result == null) {
                                jarFile.close();
                            }
                        }
                    }

                } catch(PackageManager.NameNotFoundException e) {
                    // A missing package or an unparseable certificate leaves result null, which
                    // ends in FileNotFoundException below. Other IOExceptions propagate out of the
                    // method.
                    ;//noop
                } catch(CertificateException e) {

                }
            } else if ("__file__".equals(indexName)){
                // nothing is served for __file__ requests
            }
        }

        // Every path that produced nothing, __file__ requests included, ends here as not found.
        if(result == null) {
            throw new FileNotFoundException("resource not found " + inputUri);
        }

        return result ;
    }

    /**
     * For a base name such as "CERT", the entry "META-INF/CERT.RSA" is tried first and then
     * "META-INF/CERT.DSA". Certificates are parsed and encoded from each entry present, and read
     * errors are ignored.
     */
    private String getPubKeyHash(JarFile jar, String signFileName) {
        InputStream inputStream;
        CertificateFactory cf;
        Collection<? extends Certificate> c;

        String[] rsa = {"RSA", "DSA"};
        int i;

        for (i = 0; i < 2; i++) {
            ZipEntry entry = jar.getEntry("META-INF/" + signFileName + "."
                    + rsa[i]);
            if (entry == null) {
                continue;
            }
            try {
                inputStream = jar.getInputStream(entry);
                cf = CertificateFactory.getInstance("X.509");
                c = cf.generateCertificates(inputStream);
                for (Certificate cer : c) {
                    cer.getEncoded();
                }
            } catch (CertificateException | IOException e) {
            }
        }
        return null;

    }

}
