/*
 * Clears static singleton fields by reflection so that nothing one test built is still held when
 * the next test starts.
 */
package id.fenvibex.android.dreamquran;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import id.fenvibex.android.dreamquran.fragment.BookmarkListFragment;
import id.fenvibex.android.dreamquran.fragment.DownloadJuzFragment;
import id.fenvibex.android.dreamquran.fragment.QuranReaderFragment;
import id.fenvibex.android.dreamquran.fragment.ReportFragment;
import id.fenvibex.android.dreamquran.fragment.SurahListFragment;
import id.fenvibex.android.dreamquran.manager.AudioManager;

/**
 * The app keeps its screens, AudioManager and LocalBroadcastManager as process-wide singletons, and Robolectric
 * leaves each test's activities alive: each test starts with fresh ones.
 */
public final class AppState {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{BookmarkListFragment.class, DownloadJuzFragment.class, QuranReaderFragment.class,
                ReportFragment.class, SurahListFragment.class, AudioManager.class, LocalBroadcastManager.class}) {
            // These are the three field names the singletons may use; a class without a given name
            // throws NoSuchFieldException, which is skipped, so each class only needs one of them.
            for (String name : new String[]{"instance", "INSTANCE", "mInstance"}) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    // The null receiver works only for static fields; if a matching field is final
                    // or not static, set throws and the exception leaves reset, failing the test's
                    // setup.
                    f.set(null, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
    }
}
