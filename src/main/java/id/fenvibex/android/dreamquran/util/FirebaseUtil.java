package id.fenvibex.android.dreamquran.util;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

/**
 * The one database and storage instance of the app; the database keeps its data on disk.
 */
public class FirebaseUtil {
    private static FirebaseDatabase database;

    public static synchronized FirebaseDatabase getDatabaseInstance() {
        if (database == null) {
            database = FirebaseDatabase.getInstance();
            database.setPersistenceEnabled(true);
        }
        return database;
    }

    public static FirebaseStorage getStorageInstance() {
        return FirebaseStorage.getInstance();
    }
}
