/*
 * Reads Profile rows from the shared dreamquran.db (schema version 6) through Sqlite2Manager,
 * either every profile or whether any row has a given loginId.
 */
package id.fenvibex.android.dreamquran.manager;

import android.content.Context;

import id.fenvibex.android.dreamquran.entity.Profile;
import id.fenvibex.android.manager.Sqlite2Manager;

import java.util.List;

public class ProfileManager extends Sqlite2Manager {

    public ProfileManager(Context context) {
        super(context, "dreamquran.db", 6, Profile.class);
    }

    /**
     * Also returns false when the query returns null.
     */
    public boolean isProfileExist(String loginId) {
        boolean exist = false;
        List<Profile> list = queryHelper(allColums(), "loginId=?", new String[]{loginId});
        if(list != null && !list.isEmpty()) {
            exist = true;
        }
        return exist;
    }

    public List<Profile> findAllProfile() {
        return queryHelper(allColums());
    }
}
