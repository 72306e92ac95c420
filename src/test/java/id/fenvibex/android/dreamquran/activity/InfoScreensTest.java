/*
 * Tests that the information screens open from the main screen. A click or menu item starts an
 * activity, next finds that activity's intent among the ones Robolectric recorded, and the screen
 * is then built from it and checked. Each test must assign main, because close destroys it.
 */
package id.fenvibex.android.dreamquran.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.services.AudioPlayerService;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DreamquranActivity> main;

    /**
     * Drains recorded starts until one names the wanted class, discarding implicit intents and
     * other screens on the way; returns null if none is left.
     */
    private Intent next(Class<?> screen) {
        Intent i;
        do {
            i = shadowOf(app).getNextStartedActivity();
        } while (i != null && (i.getComponent() == null || !screen.getName().equals(i.getComponent().getClassName())));
        return i;
    }

    /**
     * Makes bindService to AudioPlayerService connect to a real service's binder, which
     * Robolectric does not do without this registration.
     */
    @Before
    public void bindPlayer() {
        Intent bind = new Intent(app, AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(AudioPlayerService.class, bind).create().get().onBind(bind));
    }

    @After
    public void close() {
        main.destroy();
    }

    /** J19: drawer "disclaimer" opens the data source screen with its sources listed. */
    @Test
    public void disclaimerOpensDataSources() {
        main = Robolectric.buildActivity(DreamquranActivity.class).setup();
        main.get().findViewById(R.id.disclaimer_textview).performClick();
        // Robolectric only records the start, so the screen is built from the recorded intent to
        // check what it shows.
        Intent next = next(DatasourceActivity.class);
        DatasourceActivity screen = Robolectric.buildActivity(DatasourceActivity.class, next).setup().get();
        assertEquals("Data sources", screen.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) screen.findViewById(R.id.info_textview)).getText().toString().contains("quran-json"));
    }

    /** J19: the reader's "tajwid" menu opens the tajwid colour screen. */
    @Test
    public void readerMenuOpensTajwid() {
        // Stores page 3 as the last reading page before the main screen starts, the state in which
        // this test expects the reader and its tajwid menu item to be present.
        DreamquranSettings.saveLocal(app, "last-reading-page", 3);
        main = Robolectric.buildActivity(DreamquranActivity.class).setup();
        // Runs the posted start-up work so that the menu exists before clickMenuItem is called.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).clickMenuItem(R.id.menu_item_tajwid);
        Intent next = next(TajwidDescActivity.class);
        TajwidDescActivity screen = Robolectric.buildActivity(TajwidDescActivity.class, next).setup().get();
        assertEquals("Tajwid colours", screen.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) screen.findViewById(R.id.info_textview)).getText().toString().contains("qalqalah"));
    }
}
