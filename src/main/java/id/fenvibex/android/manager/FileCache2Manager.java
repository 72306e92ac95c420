package id.fenvibex.android.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import id.fenvibex.android.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The shared downloader with one listener per request key. Requests for a file that is being
 * fetched wait for that download instead of starting another. Callbacks run on the main thread.
 */
public class FileCache2Manager {

    private static FileCache2Manager instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SparseArray<FileCacheManager.FileLoaderListener> listeners = new SparseArray<>();
    private final Map<String, Set<Integer>> loading = new HashMap<>();
    private int timeout = FileCacheManager.DEFAULT_TIMEOUT;

    private FileCache2Manager(Context context) {
        this.context = context;
    }

    public static synchronized FileCache2Manager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FileCache2Manager(app);
        }
        return instance;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The listener replaces any earlier one of the same key.
     */
    public synchronized void addListener(int key, FileCacheManager.FileLoaderListener listener) {
        listeners.put(key, listener);
    }

    /**
     * Joins a download of the same file that has not been delivered yet; otherwise delivers the
     * cached file at once unless force is set, else downloads it into the real directory with
     * progress in percent.
     */
    public synchronized void request(final int key, String url, final String fileName, boolean force) {
        final File file = new File(CommonUtils.getRealDirectory(context), fileName);
        Set<Integer> waiting = loading.get(fileName);
        if (waiting != null) {
            waiting.add(key);
            return;
        }
        if (file.exists() && !force) {
            listener(key).onLoaded(key, file, file.lastModified());
            return;
        }
        if (!FileCacheManager.isConnected(context)) {
            main.post(() -> listener(key).onLoadFailed());
            return;
        }
        final Set<Integer> keys = new LinkedHashSet<>();
        keys.add(key);
        loading.put(fileName, keys);
        final int connectTimeout = timeout;
        FileCacheManager.EXECUTOR.execute(() -> {
            try {
                FileCacheManager.download(url, file, connectTimeout, percent -> main.post(() -> {
                    for (int k : keysOf(keys)) {
                        listener(k).onProgress(k, percent);
                    }
                }));
                main.post(() -> {
                    for (int k : finish(fileName, keys)) {
                        listener(k).onLoaded(k, file, file.lastModified());
                    }
                });
            } catch (IOException e) {
                main.post(() -> {
                    for (int k : finish(fileName, keys)) {
                        listener(k).onLoadFailed(k, String.valueOf(e.getMessage()));
                    }
                });
            } catch (OutOfMemoryError e) {
                main.post(() -> {
                    for (int k : finish(fileName, keys)) {
                        listener(k).onOutOfMemoryError();
                    }
                });
            }
        });
    }

    /**
     * Forgets a running download of the file, so the next request fetches it again.
     */
    public synchronized void reset(String fileName) {
        loading.remove(fileName);
    }

    private synchronized Integer[] keysOf(Set<Integer> keys) {
        return keys.toArray(new Integer[0]);
    }

    private synchronized Integer[] finish(String fileName, Set<Integer> keys) {
        if (loading.get(fileName) == keys) {
            loading.remove(fileName);
        }
        return keysOf(keys);
    }

    private synchronized FileCacheManager.FileLoaderListener listener(int key) {
        FileCacheManager.FileLoaderListener listener = listeners.get(key);
        return listener != null ? listener : new FileCacheManager.FileLoaderListener();
    }
}
