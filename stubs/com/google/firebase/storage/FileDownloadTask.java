// Stands in for Firebase Storage's FileDownloadTask: downloads one object from the stand-in server into a
// file on its own thread; progress, success and failure listeners are called on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileDownloadTask {
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();

    FileDownloadTask(String path, File destination) {
        new Thread(() -> download(path, destination), "FileDownloadTask").start();
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    private void download(String path, File destination) {
        long done = 0;
        try {
            String base = System.getProperty("dreamquran.server", "http://127.0.0.1:8080/");
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "storage/" + path).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Object does not exist at location: " + path + " (HTTP " + connection.getResponseCode() + ")");
            }
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    TaskSnapshot snapshot = new TaskSnapshot(done, total);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(snapshot);
                    });
                }
            }
            result.setResult(new TaskSnapshot(done, total));
        } catch (IOException e) {
            destination.delete();
            result.setException(e);
        }
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
