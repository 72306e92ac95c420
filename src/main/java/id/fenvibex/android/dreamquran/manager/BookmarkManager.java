/*
 * Keeps bookmarks in the local dreamquran.db table (schema version 6). For a purchased account
 * whose profile is not "dreamquran-settings", it also uses the Firebase Realtime Database, under
 * that profile's "bookmarks" node keyed by page number. In that synced mode, save and update go
 * only to Firebase while delete clears both stores; saveToSqlite and deleteFromSqlite reach the
 * local table directly. Local queries filter by userId, which onUpgrade fills in for rows from
 * before version 6.
 */
package id.fenvibex.android.dreamquran.manager;

import android.content.Context;
import android.util.SparseArray;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Bookmark;
import id.fenvibex.android.dreamquran.util.FirebaseUtil;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.Sqlite3Manager;

import java.util.List;

public class BookmarkManager extends Sqlite3Manager {

    private FirebaseDatabase mDatabase;
    private DreamquranSettings settings;


    public BookmarkManager(Context context) {
        super(context, "dreamquran.db", 6, Bookmark.class);
        this.mDatabase = FirebaseUtil.getDatabaseInstance();
        settings = DreamquranSettings.getInstance(context);
    }

    public Object saveEntity(Bookmark object) {
        // Because the remote key is the page number, a second bookmark on the same page replaces
        // the first remotely; in this branch nothing is written to sqlite.
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            DatabaseReference myRef = mDatabase.getReference(settings.selectedProfile);
            DatabaseReference bookmarkRef = myRef.child("bookmarks");
            bookmarkRef.child(String.valueOf(object.getPage())).setValue(object);
            return object;
        } else {
            return super.saveEntity(object);
        }
    }

    /**
     * The remote removal runs only in synced mode, but the sqlite delete runs in every case.
     */
    public void deleteEntity(Bookmark object) {
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            DatabaseReference myRef = mDatabase.getReference(settings.selectedProfile);
            DatabaseReference bookmarkRef = myRef.child("bookmarks");
            bookmarkRef.child(String.valueOf(object.getPage())).removeValue();
        }
        super.deleteEntity(object);
    }


    public Object updateEntity(Bookmark object) {
        if (settings.purchased && !"dreamquran-settings".equals(settings.selectedProfile)) {
            DatabaseReference myRef = mDatabase.getReference(settings.selectedProfile);
            DatabaseReference bookmarkRef = myRef.child("bookmarks");
            // The id is cleared while the object is written, so the remote copy is written with a
            // null id, and then it is put back; an id that was null comes back as 0.
            int id = 0;
            if (object.getId() != null) {
                id = object.getId();
            }
            object.setId(null);
            bookmarkRef.child(String.valueOf(object.getPage())).setValue(object);
            object.setId(id);
            return object;
        } else {
            return super.updateEntity(object);
        }
    }

    public Object saveToSqlite(Bookmark object) {
        return super.saveEntity(object);
    }

    public void deleteFromSqlite(Bookmark object) {
        super.deleteEntity(object);
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        Logger.log("SQLiteDatabase onUpgrade from version " + oldVersion + " to " + newVersion);
        settings = DreamquranSettings.getInstance(context);
        // Version 6 moves bookmarks to per-profile storage by stamping every existing row with the
        // currently selected profile; any other version change only logs.
        if (newVersion == 6) {
            //need upgrade for bookmark
            List<Bookmark> listAllBookmark = findAllBookmarks();
            for (Bookmark bs : listAllBookmark) {
                bs.setUserId(settings.selectedProfile);
                super.updateEntity(bs);
            }
        }
    }

    private List<Bookmark> findAllBookmarks() {
        return queryHelper(allColums());
    }

    public List<Bookmark> findAllBookmarks(String loginId) {
        return queryHelper(allColums(), "userId=?", new String[]{loginId});
    }

    public Bookmark findBookmark(String userId, int page) {
        List<Bookmark> list = queryHelper(allColums(), "userId=? and page=?", new String[]{userId, String.valueOf(page)});
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }


    /**
     * Key 0 holds a synthetic bookmark with id 0 for the last reading page, or page 1 when none is
     * recorded (-1). Keys 1, 2, … follow with the profile's bookmarks, newest first. For example,
     * last page 45 and two bookmarks give 0 → page 45, 1 → newest, 2 → older.
     */
    public SparseArray<Bookmark> findAllBookmarked() {
        List<Bookmark> listBookmark = queryHelper(allColums(), "userId=?", new String[]{settings.selectedProfile}, "createdOn DESC");

        SparseArray<Bookmark> listBooks = new SparseArray<>();
        Bookmark b = new Bookmark();
        b.setId(0);
        Logger.log("context=>"+context);
        int page = settings.lastReadingPage;
        if (page == -1) {
            page = 1;
        }
        Logger.log("page=>"+page);
        b.setPage(page);
        listBooks.put(0, b);
        int key = 1;
        for (Bookmark book : listBookmark) {
            listBooks.put(key, book);
            key++;
        }
        return listBooks;
    }

    public Bookmark getBookmarkByPage(Integer page) {
        // The ordering is carried inside the selection string; only the newest row for the page in
        // the current profile is returned, or null if there is none.
        List<Bookmark> list = queryHelper(allColums(), "userId=? and page=? order by createdOn desc", new String[]{settings.selectedProfile, page.toString()});
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Matches page, surah and ayah within the current profile and returns the newest match, or
     * null.
     */
    public Bookmark getBookmarkByPageSurahAyah(Integer page, Integer surah, Integer ayah) {
        List<Bookmark> list = queryHelper(allColums(), "userId=? and page=? and surah=? and ayah=? order by createdOn desc", new String[]{settings.selectedProfile, page.toString(), surah.toString(), ayah.toString()});
        if (!list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }

}
