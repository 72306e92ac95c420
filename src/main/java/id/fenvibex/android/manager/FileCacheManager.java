/*
 * Downloads files by url into the folder given by CommonUtils.getRealDirectory and reports each
 * result to a replaceable listener on the main thread. request picks the target file and counts it
 * as pending. It then does one of three things: reports a file that already exists, reports
 * failure when there is no network, or hands the transfer to a pool shared by all instances, where
 * download streams into a temporary file and renames it into place. Every outcome posts back to
 * the main looper and calls done. done lowers the shared pending counter and fires
 * onAllLoadComplete when it reaches zero.
 */
package id.fenvibex.android.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import id.fenvibex.android.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads files over HTTP into the real directory (CommonUtils.getRealDirectory) on background
 * threads; a file already there is delivered at once. Callbacks run on the main thread.
 */
public class FileCacheManager {

    /**
     * Used in milliseconds for both the connect and the read timeout; 0 is passed instead when
     * limitless is set, and HttpURLConnection treats 0 as no timeout.
     */
    static final int DEFAULT_TIMEOUT = 15000;
    /**
     * Static, so all managers share it: at most three downloads run at once and further requests
     * wait in the pool's queue.
     */
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    protected final Context context;
    /**
     * Every listener call and every done() goes through this handler, so they all run one at a
     * time on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Number of requests whose final callback has not run yet; request raises it before choosing a
     * branch and each branch lowers it once through done().
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Starts as a do-nothing listener, so callbacks have a target even when setCacheListener is
     * never called.
     */
    private FileLoaderListener cacheListener = new FileLoaderListener();
    private boolean limitless;

    public FileCacheManager(Context context) {
        // The application context is kept so the manager does not hold a shorter-lived context
        // such as an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Without a limit the connections wait for the server as long as it takes.
     */
    public void setLimitless(boolean limitless) {
        // Read when a queued task starts, not when request is called, so a change also affects
        // downloads still waiting in the pool.
        this.limitless = limitless;
    }

    public void setCacheListener(FileLoaderListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * The file is named after the url's "filename" parameter, else its last path segment.
     */
    public void request(Object key, String url) {
        Uri uri = Uri.parse(url);
        String name = uri.getQueryParameter("filename");
        request(key, url, name != null ? name : uri.getLastPathSegment());
    }

    public void request(final Object key, final String url, String fileName) {
        // An existing file with this name counts as already downloaded, whatever url produced it.
        final File file = new File(CommonUtils.getRealDirectory(context), fileName);
        // Counted before any branch so that each branch's single done() balances it, and the
        // counter never drops below the number of outstanding requests.
        pending.incrementAndGet();
        if (file.exists()) {
            // Even a hit in the folder is posted rather than reported directly, so the callback
            // always arrives after request returns and on the main thread.
            main.post(() -> {
                cacheListener.onLoaded(key, file, file.lastModified());
                done();
            });
            return;
        }
        if (!isConnected(context)) {
            main.post(() -> {
                cacheListener.onLoadFailed();
                done();
            });
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                // The progress lambda posts one onProgress for every percent change reported by
                // download, tagged with this request's key.
                download(url, file, limitless ? 0 : DEFAULT_TIMEOUT, percent -> main.post(() -> cacheListener.onProgress(key, percent)));
                main.post(() -> {
                    cacheListener.onLoaded(key, file, file.lastModified());
                    done();
                });
            } catch (IOException e) {
                // getMessage() may be null; String.valueOf turns it into the text "null" so the
                // listener always gets a string.
                main.post(() -> {
                    cacheListener.onLoadFailed(key, String.valueOf(e.getMessage()));
                    done();
                });
            } catch (OutOfMemoryError e) {
                // Out-of-memory during the transfer gets its own callback but still calls done(),
                // so the pending count stays balanced.
                main.post(() -> {
                    cacheListener.onOutOfMemoryError();
                    done();
                });
            }
        });
    }

    /**
     * Runs only on the main thread. It fires each time the counter returns to zero, so a later
     * batch of requests gets its own onAllLoadComplete.
     */
    private void done() {
        if (pending.decrementAndGet() == 0) {
            cacheListener.onAllLoadComplete();
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager gives false.
     */
    static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    interface Progress {
        void onProgress(long percent);
    }

    /**
     * Fetches url into file through a temporary file, so a broken download leaves no file behind.
     * Progress is reported in percent when the server gives the length.
     */
    static void download(String url, File file, int timeout, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        File tmp = null;
        try {
            // getResponseCode performs the request; any status other than 200, for example 206 or
            // 304, ends the download with an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // -1 when the server sends no length, which the percent step below treats as unknown.
            long length = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            // The temporary file is created in the target's own folder, named after the target
            // with a ".part" suffix, so the rename below stays on one file system.
            tmp = File.createTempFile(file.getName(), ".part", file.getParentFile());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                long loaded = 0;
                long lastPercent = -1;
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    loaded += len;
                    // Example: with length 40000, the first 8192-byte chunk gives 20 and is
                    // reported, and chunks that leave the integer percent unchanged are skipped;
                    // with no length the value stays 0 and is reported once.
                    long percent = length > 0 ? loaded * 100 / length : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.onProgress(percent);
                    }
                }
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            if (tmp != null) {
                // After a successful rename tmp no longer exists and this does nothing; on any
                // failure it removes the partial data.
                tmp.delete();
            }
            connection.disconnect();
        }
    }

    /**
     * Callbacks of a download; override the ones needed.
     */
    public static class FileLoaderListener {

        public void onLoaded(Object key, File file, long lastModification) {
        }

        public void onProgress(Object key, long progress) {
        }

        public void onLoadFailed(Object key, String message) {
        }

        /**
         * The variant without arguments is the one request uses when there is no network; download
         * errors use the keyed variant with a message.
         */
        public void onLoadFailed() {
        }

        /**
         * Called each time the pending count returns to zero, after the last outstanding request
         * of a batch has reported.
         */
        public void onAllLoadComplete() {
        }

        public void onOutOfMemoryError() {
        }
    }
}
