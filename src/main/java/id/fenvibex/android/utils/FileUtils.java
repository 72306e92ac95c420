/*
 * Helpers for storage paths and folder trees. getPath turns a file uri, an external-storage
 * document or tree uri, or a media uri into a file system path. copyDirectory and deleteDirectory
 * walk a folder recursively, copying or removing each entry.
 */
package id.fenvibex.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The file system path behind a file, external storage document/tree or media uri, or null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            // A tree uri comes from choosing a folder and a document uri from choosing a file.
            // Both carry a document id of the form volume:relative path, and the split limit of 2
            // keeps any further colons in the path.
            String docId = DocumentsContract.isTreeUri(uri) ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":", 2);
            // Example: "primary:Download/a.pdf" gives the external storage folder plus
            // "/Download/a.pdf", and "1234-ABCD:Music" gives "/storage/1234-ABCD/Music".
            File root = "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory() : new File("/storage/" + split[0]);
            return split.length > 1 && !split[1].isEmpty() ? new File(root, split[1]).getPath() : root.getPath();
        }
        // Other uris are asked for their "_data" column through the content resolver; a null
        // cursor or an empty result gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    public static void copyDirectory(Context context, File source, File target) throws IOException {
        if (source.isDirectory()) {
            // An existing target folder is reused, so files already in it are kept or overwritten
            // but never removed.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("cannot create " + target);
            }
            String[] children = source.list();
            // list() returns null on an I/O error, which is reported as an exception instead of
            // being treated as an empty folder.
            if (children == null) {
                throw new IOException("cannot list " + source);
            }
            for (String child : children) {
                copyDirectory(context, new File(source, child), new File(target, child));
            }
        } else {
            // FileOutputStream truncates an existing target file, so the copy replaces it
            // completely.
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Children are removed first because File.delete only removes empty folders. A plain file has
     * null listFiles and goes straight to delete, and a path that does not exist is no error.
     */
    public static void deleteDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        if (dir.exists() && !dir.delete()) {
            throw new IOException("cannot delete " + dir);
        }
    }
}
