/*
 * Reads Event rows from the shared dreamquran.db (schema version 6) through Sqlite2Manager;
 * findAllNotShowed selects the rows whose showed column is 0.
 */
package id.fenvibex.android.dreamquran.manager;

import android.content.Context;

import id.fenvibex.android.dreamquran.entity.Event;
import id.fenvibex.android.manager.Sqlite2Manager;

import java.util.List;

public class EventManager extends Sqlite2Manager {

    public EventManager(Context context) {
        super(context, "dreamquran.db", 6, Event.class);
    }


    public List<Event> findAllNotShowed() {
        return queryHelper(allColums(), "showed=0", new String[]{});
    }
}
