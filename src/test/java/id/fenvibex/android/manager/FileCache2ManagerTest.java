/*
 * Checks FileCache2Manager against a local HTTP server that answers "fresh" for /DQ_001.png, 404
 * for any other path, and counts every request in hits. request registers a listener under key 1
 * and asks for the file under the same key. It then idles the main looper and sleeps until a
 * callback sets result[0], for up to 1500 rounds of 10 ms (about 15 s). A file already in
 * CommonUtils.getRealDirectory must be served without any request unless the call forces a
 * download. A failed download must leave the folder empty.
 */
package id.fenvibex.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import id.fenvibex.android.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileCache2ManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Atomic because the server handler increments it on the server's own thread.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    /**
     * A one-element array, so the anonymous listener can write to it from inside its methods.
     */
    private final String[] result = new String[1];
    /**
     * -1 means no progress has been reported yet.
     */
    private long lastProgress = -1;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "fresh".getBytes(StandardCharsets.UTF_8);
            int code = exchange.getRequestURI().getPath().equals("/DQ_001.png") ? 200 : 404;
            // A length of -1 tells HttpExchange that the 404 reply has no body.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Built from the port the server actually bound to.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void request(String name, boolean force) throws InterruptedException {
        FileCache2Manager manager = FileCache2Manager.getInstance(context);
        // Cleared so the wait loop below only ends on a callback from this request.
        result[0] = null;
        manager.addListener(1, new FileCacheManager.FileLoaderListener() {
            @Override
            public void onLoaded(Object key, File file, long lastModification) {
                try {
                    result[0] = "loaded:" + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    result[0] = "unreadable";
                }
            }

            @Override
            public void onProgress(Object key, long progress) {
                lastProgress = progress;
            }

            @Override
            public void onLoadFailed(Object key, String message) {
                result[0] = "failed";
            }
        });
        manager.request(1, base + name, name, force);
        for (int i = 0; i < 1500 && result[0] == null; i++) {
            // Runs callbacks posted to Robolectric's main looper, while the sleep gives the
            // download thread time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result[0]);
    }

    @Test
    public void cachedFileIsDeliveredUnlessForced() throws Exception {
        File cached = new File(CommonUtils.getRealDirectory(context), "DQ_001.png");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write("cached".getBytes(StandardCharsets.UTF_8));
        }
        request("DQ_001.png", false);
        assertEquals("loaded:cached", result[0]);
        // Zero requests shows the pre-written file was delivered straight from disk.
        assertEquals(0, hits.get());

        // With force set to true, the server is hit even though the file is cached, and its
        // "fresh" body replaces the cached one.
        request("DQ_001.png", true);
        assertEquals("loaded:fresh", result[0]);
        assertEquals(1, hits.get());
        assertEquals(100, lastProgress);
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        request("DQ_002.png", false);
        assertEquals("failed", result[0]);
        assertFalse(new File(CommonUtils.getRealDirectory(context), "DQ_002.png").exists());
        // No partial or temporary file may remain after the 404.
        assertEquals(0, new File(CommonUtils.getRealDirectory(context)).list().length);
    }
}
