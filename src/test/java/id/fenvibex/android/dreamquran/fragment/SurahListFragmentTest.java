/*
 * Robolectric tests of the surah index on the main screen: juz headers and surah rows, opening the
 * reader from a row or the last-page button, and the search box. Before each test
 * AudioPlayerService's binder is registered with the shadow application so the activity's service
 * binding succeeds, then the activity is built; after each test it is destroyed. row() forces a
 * layout and turns a row into text, and search() types a query, waits for the adapter to report a
 * change, then reads every row.
 */
package id.fenvibex.android.dreamquran.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import id.fenvibex.android.dreamquran.AppState;
import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.activity.DreamquranActivity;
import id.fenvibex.android.dreamquran.adapter.SurahListViewAdapter;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.entity.Quran;
import id.fenvibex.android.dreamquran.services.AudioPlayerService;

@RunWith(RobolectricTestRunner.class)
public class SurahListFragmentTest {
    @Before
    public void freshScreens() throws Exception {
        AppState.reset();
    }

    private ActivityController<DreamquranActivity> controller;
    private DreamquranActivity activity;
    private RecyclerView list;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(AudioPlayerService.class, bind).create().get().onBind(bind));
        controller = Robolectric.buildActivity(DreamquranActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.surah_listview);
    }

    @After
    public void stop() {
        // Destroying the activity and draining the looper ends this test's screen before the next
        // test builds its own.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String row(int i) {
        // The list is not on a real screen, so after scrolling it is measured and laid out by hand
        // at 480 × 4000; without that, findViewByPosition finds no view.
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View v = list.getLayoutManager().findViewByPosition(i);
        TextView juz = v.findViewById(R.id.juz_textview);
        // A row with juz text is a header, shown as Juz plus that text; any other row is a surah,
        // shown as its name and page joined by |, for example Al Fatihah|1.
        return juz.getText().length() > 0 ? "Juz " + juz.getText()
                : ((TextView) v.findViewById(R.id.surah_name_textview)).getText() + "|"
                + ((TextView) v.findViewById(R.id.page_textview)).getText();
    }

    private List<String> search(String query) throws InterruptedException {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expands the search action so its SearchView takes queries.
        item.expandActionView();
        int[] changed = {0};
        // Counts onChanged calls on the adapter; the result comes later, so the loop below waits
        // for the first change or about 15 s (1500 × 10 ms).
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0]++;
            }
        });
        ((SearchView) item.getActionView()).setQuery(query, false);
        for (int i = 0; i < 1500 && changed[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(row(i));
        return rows;
    }

    /** J2: 30 juz headers with their surahs from QuranInfo; a tap opens the reader at the surah's page. */
    @Test
    public void indexOpensReaderAtSurahPage() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(row(i));
        // Thirty juz headers; the list begins with juz 1, Al Fatihah on page 1 and Al Baqarah on
        // page 2, and ends with An Nas on page 604.
        assertEquals(30, rows.stream().filter(r -> r.startsWith("Juz ")).count());
        assertEquals(Arrays.asList("Juz 1", "Al Fatihah|1", "Al Baqarah|2", "Juz 2"), rows.subList(0, 4));
        assertEquals("An Nas|604", rows.get(rows.size() - 1));
        int yasin = rows.indexOf("Yasin|440");
        // Lays the list out at Yasin's row so its view exists before it is clicked.
        row(yasin);
        list.getLayoutManager().findViewByPosition(yasin).findViewById(R.id.content_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof QuranReaderFragment);
        assertEquals("Page 440, juz 22", activity.getSupportActionBar().getSubtitle().toString());
    }

    /** J2: the last-page button reopens the reader at the last opened page. */
    @Test
    public void lastPageButtonReopensLastPage() {
        // Stores page 77 as the last opened page before the button is pressed.
        DreamquranSettings.sync(activity, "last-opening-page", 77);
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4. Surah An Nisa", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Page 77, juz 4", activity.getSupportActionBar().getSubtitle().toString());
    }

    /** J3: "name N" keeps that surah with the page of ayah N, up to its last ayah. */
    @Test
    public void searchByNameAndAyah() throws Exception {
        // Al Baqarah comes back as three rows, each given the page of ayah 200, 31; for Al
        // Fatihah, ayah 7, its last, still matches.
        assertEquals(Arrays.asList("Al Baqarah|31", "Al Baqarah|31", "Al Baqarah|31"), search("baqarah 200"));
        assertEquals(Collections.singletonList("Al Fatihah|1"), search("Fatihah 7"));
    }

    /** J3: "page N" gives the surah on that page; a bare number the surah of that number. */
    @Test
    public void searchByPageAndNumber() throws Exception {
        assertEquals(Collections.singletonList("Ali Imran|50"), search("page 50"));
        // A bare 36 keeps surah 36, Yasin, in both its rows: page 440, and page 442 under the Juz
        // 23 header.
        assertEquals(Arrays.asList("Yasin|440", "Juz 23", "Yasin|442"), search("36"));
    }

    /** J3: an ayah past the surah's end, "page" without a number: nothing; an empty search: all rows. */
    @Test
    public void searchMistakes() throws Exception {
        // Fatihah has no ayah 8 and page needs a number, so both find nothing; the empty query
        // gives back all 165 rows, 30 of them juz headers.
        assertEquals(Collections.emptyList(), search("fatihah 8"));
        assertEquals(Collections.emptyList(), search("page"));
        assertEquals(165, search("").size());
    }

    /** J3: a search works on copies: clearing it gives back each surah's own page, and a later search starts from them. */
    @Test
    public void searchLeavesIndexUnchanged() throws Exception {
        // halaman works as page does: during the search Al Kahf's row shows page 300.
        assertEquals(Collections.singletonList("Al Kahf|300"), search("halaman 300"));
        List<String> rows = search("");
        // Clearing the search gives Al Kahf back its own page, 293.
        assertTrue(rows.contains("Al Kahf|293") && !rows.contains("Al Kahf|300"));
        search("baqarah 250");
        // After searching baqarah 250, a search for 2 must still show Al Baqarah at page 2, and
        // tapping it opens page 2, not the page of ayah 250.
        int baqarah = search("2").indexOf("Al Baqarah|2");
        list.getLayoutManager().findViewByPosition(baqarah).findViewById(R.id.content_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Page 2, juz 1", activity.getSupportActionBar().getSubtitle().toString());
    }

    /** J3: the surah list's search and filter show the surahs they find, whatever the case of the query. */
    @Test
    public void surahListSearchShowsMatches() throws Exception {
        List<Quran> rows = Arrays.asList(new Quran("Al Kahf", false, 293, 18), new Quran("Yasin", false, 440, 36));
        // The same two-item list is passed as both of the adapter's lists.
        SurahListViewAdapter adapter = new SurahListViewAdapter(activity, rows, rows);
        // A lowercase kahf matches Al Kahf, leaving one row.
        adapter.searchViewSurah("kahf");
        assertEquals(1, adapter.getCount());
        boolean[] done = {false};
        // The filter runs asynchronously; its listener sets done, and the loop waits up to about 3
        // s for it.
        adapter.getFilter().filter("Yas", count -> done[0] = true);
        for (int i = 0; i < 300 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, adapter.getCount());
        assertEquals("Yasin", adapter.getItem(0).text);
    }
}
