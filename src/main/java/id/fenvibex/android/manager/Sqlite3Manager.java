package id.fenvibex.android.manager;

import android.content.Context;

/**
 * The ORM of Sqlite2Manager for the managers that migrate their rows in onUpgrade(int, int).
 */
public class Sqlite3Manager extends Sqlite2Manager {

    public Sqlite3Manager(Context context, String dbName, int version, Class entity) {
        super(context, dbName, version, entity);
    }
}
