// Stand-in for libresproxy's native engine (the CDN index sync of com.evrivio.resproxy.ResProxy),
// reached through JNI from resproxy.c. Plain rules: a resource is served from
// <cache>/<index>/<path> (<cache> is "index" in the cache path NativeStart gets), else from the
// app's assets <index>/<path>, else it is downloaded as <node>/<index>/<path> into the cache through
// ResProxy.DownloadURL, one download per file at a time, and then served. <node> is a node's URL
// and path bias; the start's region's nodes are tried first, each by priority (lowest first), then
// the rest, until one has the file. An index is found (revision 0) when the cache or the assets hold
// it, else when the asset pack of its name delivers its .data (a zip of the index's paths), which is
// unpacked into the cache, else when a node has its list <node>/<index>.list (see cdn.CdnServer),
// kept as <cache>/<index>.list: preload fetches the listed files the cache lacks, and the list's
// version is the index's versionHash. There are no index revisions here.
package resproxy;

import android.content.Context;
import android.content.res.AssetManager;

import com.evrivio.resproxy.DetectUpdateCallback;
import com.evrivio.resproxy.PreloadCallback;
import com.evrivio.resproxy.ResProxy;
import com.evrivio.resproxy.StorageSizeCallback;
import com.evrivio.resproxy.StorageSizeStatItem;
import com.evrivio.resproxy.URLResponseStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ResProxyEngine {
    private interface Done {
        void run(boolean ok);
    }

    private static final Map<ResProxy, ResProxyEngine> s_engines = Collections.synchronizedMap(new WeakHashMap<ResProxy, ResProxyEngine>());
    private static final AtomicInteger s_nextID = new AtomicInteger();
    private static final Map<Long, Runnable> s_jobs = new ConcurrentHashMap<Long, Runnable>();
    private static final Map<Integer, Done> s_downloadDone = new ConcurrentHashMap<Integer, Done>();

    private final ResProxy m_proxy;
    private final String m_baseUrl;
    private final String[] m_nodes;
    private final File m_cacheDir;
    private final String m_pvCacheDir;
    private final AssetManager m_assets;
    private final Map<String, List<DetectUpdateCallback>> m_packWaiters = new HashMap<String, List<DetectUpdateCallback>>();
    private final Map<File, List<Done>> m_downloads = new HashMap<File, List<Done>>();

    private ResProxyEngine(ResProxy proxy, String baseUrl, String[] nodes, File cacheDir, String pvCacheDir, AssetManager assets) {
        m_proxy = proxy;
        m_baseUrl = baseUrl;
        m_nodes = nodes;
        m_cacheDir = cacheDir;
        m_pvCacheDir = pvCacheDir;
        m_assets = assets;
    }

    public static boolean start(ResProxy proxy, String baseUrl, final String region, String[] urls, final String[] regions, final long[] priorities,
                                String[] biases, String cachePath, String pvCacheDir, AssetManager assets, Context context, String initialCacheTxt) {
        File cacheDir = new File(cachePath, "index");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            return false;
        }
        Integer[] order = new Integer[urls.length];
        for (int i = 0; i < urls.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                int own = Boolean.compare(!region.equals(regions[a]), !region.equals(regions[b]));
                return own != 0 ? own : Long.compare(priorities[a], priorities[b]);
            }
        });
        String[] nodes = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            nodes[i] = urls[order[i]] + (biases[order[i]] == null ? "" : "/" + biases[order[i]]);
        }
        s_engines.put(proxy, new ResProxyEngine(proxy, baseUrl, nodes, cacheDir, pvCacheDir, assets));
        call(proxy, "initCronet", new Class<?>[0]);
        return true;
    }

    public static boolean beginProcessResRequest(ResProxy proxy, String indexName, String resName, URLResponseStream stream) {
        ResProxyEngine engine = s_engines.get(proxy);
        if (engine == null) {
            return false;
        }
        File file = engine.cacheFile(indexName, resName);
        if (!file.isFile()) {
            if (stream.openAsset(indexName + "/" + resName)) {
                return true;
            }
            if (!engine.fetch(indexName, resName)) {
                return false;
            }
        }
        engine.fill(file, stream);
        return true;
    }

    public static void detectUpdate(ResProxy proxy, String indexName, DetectUpdateCallback callback) {
        ResProxyEngine engine = s_engines.get(proxy);
        if (engine == null) {
            callback.onComplete(-1, 0);
            return;
        }
        if (new File(engine.m_cacheDir, indexName).isDirectory() || engine.assetFiles(indexName).size() > 0) {
            callback.onComplete(0, (int) engine.bytes(indexName));
            return;
        }
        synchronized (engine.m_packWaiters) {
            List<DetectUpdateCallback> waiters = engine.m_packWaiters.get(indexName);
            if (waiters != null) {
                waiters.add(callback);
                return;
            }
            waiters = new ArrayList<DetectUpdateCallback>();
            waiters.add(callback);
            engine.m_packWaiters.put(indexName, waiters);
        }
        call(proxy, "RequestAssetPack", new Class<?>[]{String.class}, indexName);
    }

    public static void preload(final ResProxy proxy, final String indexName, final PreloadCallback callback) {
        final ResProxyEngine engine = s_engines.get(proxy);
        if (engine == null) {
            callback.onComplete();
            return;
        }
        engine.download(indexName, indexName + ".list", engine.listFile(indexName), new Done() {
            public void run(boolean ok) {
                final List<String> assets = engine.assetFiles(indexName);
                TreeSet<String> all = new TreeSet<String>(assets);
                engine.cacheFiles(new File(engine.m_cacheDir, indexName), "", all);
                List<String> listed = engine.list(indexName);
                for (int i = 1; i < listed.size(); i++) {
                    all.add(listed.get(i).substring(listed.get(i).indexOf(' ') + 1));
                }
                final String[] files = all.toArray(new String[0]);
                new Done() {
                    int cur = -1;

                    /** The end of one file: its progress, then the next file, else the end. */
                    public void run(boolean ok) {
                        if (++cur > 0) {
                            callback.onProgress(cur, files.length, (int) engine.bytes(indexName));
                        }
                        if (cur == files.length) {
                            callback.onComplete();
                            call(proxy, "dumpResourceUsageList", new Class<?>[0]);
                        } else if (assets.contains(files[cur]) || engine.cacheFile(indexName, files[cur]).isFile()) {
                            run(true);
                        } else {
                            engine.download(indexName, indexName + "/" + files[cur], engine.cacheFile(indexName, files[cur]), this);
                        }
                    }
                }.run(true);
            }
        });
    }

    public static void preloadRes(ResProxy proxy, String indexName, String pathName, final PreloadCallback callback) {
        ResProxyEngine engine = s_engines.get(proxy);
        if (engine == null || engine.cacheFile(indexName, pathName).isFile() || engine.hasAsset(indexName + "/" + pathName)) {
            callback.onComplete();
            return;
        }
        engine.download(indexName, indexName + "/" + pathName, engine.cacheFile(indexName, pathName), new Done() {
            public void run(boolean ok) {
                callback.onComplete();
            }
        });
    }

    public static void manageStorage(ResProxy proxy, String[] indexes, boolean is2G3G, StorageSizeCallback callback) {
        ResProxyEngine engine = s_engines.get(proxy);
        StorageSizeStatItem[] items = new StorageSizeStatItem[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            items[i] = new StorageSizeStatItem();
            items[i].indexName = indexes[i];
            items[i].versionHash = "";
            if (engine == null) {
                continue;
            }
            List<String> listed = engine.list(indexes[i]);
            items[i].versionHash = listed.isEmpty() ? "" : listed.get(0);
            for (String path : engine.assetFiles(indexes[i])) {
                items[i].readonlyBytes += engine.assetBytes(indexes[i] + "/" + path);
            }
            TreeSet<String> files = new TreeSet<String>();
            engine.cacheFiles(new File(engine.m_cacheDir, indexes[i]), "", files);
            if (engine.m_cacheDir.getPath().startsWith(engine.m_pvCacheDir)) {
                items[i].cachePrivateBytes = engine.bytes(indexes[i]);
                items[i].cachePrivateFiles = files.size();
            } else {
                items[i].storagePrivateBytes = engine.bytes(indexes[i]);
                items[i].storagePrivateFiles = files.size();
            }
        }
        callback.onComplete(items);
    }

    public static void deleteCachedRes(ResProxy proxy, String indexName, String versionHash) {
        ResProxyEngine engine = s_engines.get(proxy);
        if (engine != null) {
            ResProxy.deleteDir(new File(engine.m_cacheDir, indexName));
        }
    }

    public static void downloadProgress(ResProxy proxy, int ctxID, int downloadedLen, int totalLen, int lastRecvedChunkLen) {
        // the whole file is served once it is complete, so progress needs no work here
    }

    public static void downloadComplete(ResProxy proxy, int ctxID, int errCode, int downloadedLen) {
        Done done = s_downloadDone.remove(ctxID);
        if (done != null) {
            done.run(errCode == 200);
        }
    }

    public static void runOnWorkerThreadCB(ResProxy proxy, long obj) {
        Runnable job = s_jobs.remove(obj);
        if (job != null) {
            job.run();
        }
    }

    public static void assetPackProgress(ResProxy proxy, String assetPackName, int downloadedLen, int totalLen) {
        // the index is answered when its pack is complete
    }

    public static void assetPackComplete(ResProxy proxy, String assetPackName, int errCode, String localPath) {
        final ResProxyEngine engine = s_engines.get(proxy);
        final List<DetectUpdateCallback> waiters;
        synchronized (engine.m_packWaiters) {
            waiters = engine.m_packWaiters.remove(assetPackName);
        }
        boolean found = errCode == 200 && engine.unpack(assetPackName, localPath);
        call(proxy, "ReleaseAssetPack", new Class<?>[]{String.class}, assetPackName);
        Done answer = new Done() {
            public void run(boolean ok) {
                if (waiters != null) {
                    for (DetectUpdateCallback callback : waiters) {
                        callback.onComplete(ok ? 0 : -1, ok ? (int) engine.bytes(assetPackName) : 0);
                    }
                }
            }
        };
        if (found) {
            answer.run(true);
        } else {
            // no pack: the index is found when a node lists it
            engine.download(assetPackName, assetPackName + ".list", engine.listFile(assetPackName), answer);
        }
    }

    private File cacheFile(String indexName, String resName) {
        return new File(new File(m_cacheDir, indexName), resName);
    }

    private boolean hasAsset(String path) {
        return assetBytes(path) >= 0;
    }

    /** Bytes of an asset, -1 when there is none. */
    private long assetBytes(String path) {
        try (InputStream in = m_assets.open(path)) {
            return in.skip(Long.MAX_VALUE);
        } catch (IOException e) {
            return -1;
        }
    }

    private File listFile(String indexName) {
        return new File(m_cacheDir, indexName + ".list");
    }

    /** The lines of the index's list as a node gave it (none when no node did). */
    private List<String> list(String indexName) {
        try {
            return Files.readAllLines(listFile(indexName).toPath());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** The paths of the index in the app's assets. */
    private List<String> assetFiles(String path) {
        List<String> files = new ArrayList<String>();
        try {
            for (String name : m_assets.list(path)) {
                String child = path + "/" + name;
                List<String> below = assetFiles(child);
                if (below.isEmpty()) {
                    files.add(child.substring(child.indexOf('/') + 1));
                }
                files.addAll(below);
            }
        } catch (IOException e) {
            // none
        }
        return files;
    }

    private void cacheFiles(File dir, String prefix, TreeSet<String> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                cacheFiles(child, prefix + child.getName() + "/", files);
            } else {
                files.add(prefix + child.getName());
            }
        }
    }

    /** Bytes the index takes in the cache. */
    private long bytes(String indexName) {
        return bytes(new File(m_cacheDir, indexName));
    }

    private static long bytes(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long sum = 0;
        for (File child : children) {
            sum += bytes(child);
        }
        return sum;
    }

    private void onWorker(Runnable job) {
        long id = s_nextID.incrementAndGet();
        s_jobs.put(id, job);
        call(m_proxy, "RunOnWorkerThread", new Class<?>[]{long.class}, id);
    }

    /** Hands the cached file to the stream on a worker thread. */
    private void fill(final File file, final URLResponseStream stream) {
        onWorker(new Runnable() {
            public void run() {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        stream.write(buf, n);
                    }
                    stream.end(0);
                } catch (IOException e) {
                    stream.end(-1);
                }
            }
        });
    }

    /** Downloads <node>/<path> into file; a request for a file already on its way waits for that download. */
    private void download(String indexName, String path, File file, Done done) {
        synchronized (m_downloads) {
            List<Done> waiters = m_downloads.get(file);
            if (waiters != null) {
                waiters.add(done);
                return;
            }
            m_downloads.put(file, new ArrayList<Done>(Collections.singletonList(done)));
        }
        downloadFrom(indexName, path, file, 0);
    }

    /** Tries the nodes from the given one on, then tells every waiter of the file whether it came (node -1). */
    private void downloadFrom(final String indexName, final String path, final File file, final int node) {
        if (node < 0 || node == m_nodes.length) {
            List<Done> waiters;
            synchronized (m_downloads) {
                waiters = m_downloads.remove(file);
            }
            for (Done done : waiters) {
                done.run(node < 0);
            }
            return;
        }
        int ctxID = s_nextID.incrementAndGet();
        s_downloadDone.put(ctxID, new Done() {
            public void run(boolean ok) {
                if (!ok) {
                    new File(file.getPath() + ".downloading").delete();
                }
                downloadFrom(indexName, path, file, ok ? -1 : node + 1);
            }
        });
        call(m_proxy, "DownloadURL", new Class<?>[]{String.class, String.class, int.class, String.class},
                m_nodes[node] + "/" + path, file.getPath(), ctxID, indexName);
    }

    /** Downloads into the cache and waits for the end; true when the file is there. */
    private boolean fetch(String indexName, String resName) {
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        download(indexName, indexName + "/" + resName, cacheFile(indexName, resName), new Done() {
            public void run(boolean ok) {
                result[0] = ok;
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return false;
        }
        return result[0];
    }

    /** Unpacks the pack's zip into the cache as the index of the same name. */
    private boolean unpack(String indexName, String location) {
        File target = new File(m_cacheDir, indexName);
        File tmp = new File(m_cacheDir, indexName + ".unpacking");
        try (InputStream in = location.startsWith(m_baseUrl)
                ? m_assets.open(location.substring(m_baseUrl.length()))
                : new FileInputStream(location);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buf = new byte[16 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                File out = new File(tmp, entry.getName());
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            ResProxy.deleteDir(tmp);
            return false;
        }
        tmp.mkdirs();
        return tmp.renameTo(target);
    }

    /** Calls a method of ResProxy as the native side does through JNI, whatever its access. */
    private static Object call(ResProxy proxy, String name, Class<?>[] types, Object... args) {
        try {
            Method method = ResProxy.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(proxy, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
