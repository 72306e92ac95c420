/*
 * Checks Sqlite3Manager and Sqlite2Manager, which store the fields of a plain class as table
 * columns in a named database file. Note covers Integer, String, int, boolean, double and Date
 * fields, and Tag gives a second table in the same file. The first test runs save, query, update,
 * get, delete and deleteAll. The second creates the database at version 5, then reopens it at
 * version 6 with an onUpgrade override.
 */
package id.fenvibex.android.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Sqlite2ManagerTest {

    public static class Note {
        /**
         * Boxed, so it is null before saving; saveEntity fills it in.
         */
        Integer id;
        String userId;
        int page;
        boolean showed;
        double minutes;
        Date createdOn;
    }

    public static class Tag {
        int id;
        String name;
    }

    private final Context context = RuntimeEnvironment.getApplication();

    private Note note(String userId, int page, long time) {
        Note n = new Note();
        n.userId = userId;
        n.page = page;
        n.minutes = 1.5;
        n.createdOn = new Date(time);
        return n;
    }

    @Test
    public void savesQueriesUpdatesAndDeletesRows() {
        Sqlite3Manager notes = new Sqlite3Manager(context, "test.db", 6, Note.class);
        Note older = note("u1", 5, 1000);
        notes.saveEntity(older);
        // saveEntity hands back the entity it stored, with its id set.
        Note newer = (Note) notes.saveEntity(note("u1", 9, 2000));
        notes.saveEntity(note("u2", 5, 3000));
        assertNotNull(older.id);
        // Ids are assigned consecutively: the second insert gets the first id plus one.
        assertEquals(older.id + 1, (int) newer.id);

        // Selection with ? placeholders plus an order clause; createdOn DESC puts the page 9 note
        // (time 2000) first.
        List<Note> found = notes.queryHelper(notes.allColums(), "userId=?", new String[]{"u1"}, "createdOn DESC");
        assertEquals(2, found.size());
        assertEquals(9, found.get(0).page);
        assertEquals(new Date(2000), found.get(0).createdOn);
        assertEquals(1.5, found.get(0).minutes, 0);

        older.showed = true;
        notes.updateEntity(older);
        // The boolean is compared as 0/1; after older is marked shown, only newer and the u2 note
        // remain unseen.
        List<Note> unseen = notes.queryHelper(notes.allColums(), "showed=0", new String[]{});
        assertEquals(2, unseen.size());
        assertTrue(((Note) notes.getEntity(older.id)).showed);

        notes.deleteEntity(older);
        assertNull(notes.getEntity(older.id));
        // Querying only the id column still returns one object per remaining row.
        assertEquals(2, notes.queryHelper(new String[]{"id"}).size());

        // Same file and version as notes, but a separate table for Tag.
        Sqlite2Manager tags = new Sqlite2Manager(context, "test.db", 6, Tag.class);
        Tag tag = new Tag();
        tag.name = "t";
        tags.saveEntity(tag);
        assertEquals(tag.id, ((Tag) tags.getEntity(tag.id)).id);
        notes.deleteAll();
        assertEquals(0, notes.queryHelper(notes.allColums()).size());
        // deleteAll empties only the Note table; the tag survives.
        assertEquals(1, tags.queryHelper(tags.allColums()).size());
    }

    @Test
    public void upgradeHookRunsOnceTheDatabaseIsOpen() {
        new Sqlite3Manager(context, "up.db", 5, Note.class).saveEntity(note("u1", 1, 0));
        final int[] seen = new int[3];
        Sqlite3Manager upgraded = new Sqlite3Manager(context, "up.db", 6, Note.class) {
            @Override
            public void onUpgrade(int oldVersion, int newVersion) {
                seen[0] = oldVersion;
                seen[1] = newVersion;
                seen[2] = queryHelper(allColums()).size();
            }
        };
        // The first query opens the database and runs the hook. It sees versions 5 and 6, and a
        // query made inside the hook already finds the one saved row.
        upgraded.queryHelper(upgraded.allColums());
        assertArrayEquals(new int[]{5, 6, 1}, seen);
    }
}
