/*
 * Shows the thirty juz with their surahs as a filterable list, opens the reader on a tapped entry
 * and drives surah recitation through a bound AudioPlayerService. onCreateView builds the list and
 * wires the clicks, while onResume binds the service and subscribes to an AudioViewModel whose
 * MurottalState draws the bottom player. Play requests go to the service as Messenger messages
 * that carry this fragment's own Messenger as replyTo. Replies therefore land in IncomingHandler,
 * which posts a new MurottalState that the onResume observer then renders. The checked reciter in
 * the options menu and the stored recitation setting are kept in step by an index offset of one.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.adapter.SwipeSurahRecylerViewAdapter;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.entity.MurottalState;
import id.fenvibex.android.dreamquran.entity.Quran;
import id.fenvibex.android.dreamquran.manager.AudioManager;
import id.fenvibex.android.dreamquran.services.AudioPlayerService;
import id.fenvibex.android.dreamquran.viewmodel.AudioViewModel;
import id.fenvibex.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

import pl.pawelkleczkowski.customgauge.CustomGauge;

public class SurahListFragment extends BaseFragment {
    /**
     * Shared builder for the connection-error dialog. It is null until the first onResume and is
     * rebuilt against the current activity on each resume.
     */
    private static AlertDialog.Builder alert;
    /**
     * Single cached fragment handed out by getInstance; nothing here ever clears it.
     */
    private static SurahListFragment instance;
    /**
     * Static, so the search listeners in onCreateOptionsMenu filter whichever adapter onCreateView
     * built last.
     */
    private static SwipeSurahRecylerViewAdapter listAdapter;
    public static int currentPosition;

    private QuranReaderFragment quranReaderFragment;
    private Menu reciters;

    private RecyclerView surahListView;
    private Animation fabOpen, fabClose, navSlideUp;
    private View fab, fabPlayer, bottomLayout;
    private ImageView playImageview;
    private CustomGauge processGauge;
    private TextView reciterview, surahTextView;


    /**
     * Set as replyTo on every message sent to the service, so the service's answers reach
     * IncomingHandler of this fragment.
     */
    private final Messenger mMessenger = new Messenger(new SurahListFragment.IncomingHandler());
    /**
     * Null until onServiceConnected runs and again after a disconnect. Every send checks it, so a
     * click made in that window is dropped without notice.
     */
    private Messenger mService = null;
    /**
     * Set when bindService is called, not when the connection completes; onDestroy unbinds only
     * while it is true.
     */
    private boolean mIsBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the service's binder so that messages can be sent to the service's handler.
            mService = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    @Override
    public void onResume() {
        // Recreated here so that the error dialog belongs to the activity the fragment is attached
        // to now.
        alert = new AlertDialog.Builder(getActivity());
        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed, but mService is usable only after the
        // asynchronous onServiceConnected callback.
        getActivity().bindService(intent, mConnection,
                Activity.BIND_AUTO_CREATE);
        mIsBound = true;
        setHasOptionsMenu(true);
        // ViewModelProviders.of(this) yields the same AudioViewModel for this fragment that
        // IncomingHandler looks up, so states it posts reach this observer.
        final AudioViewModel audioViewModel = ViewModelProviders.of(this).get(AudioViewModel.class);
        // Observing with the view lifecycle owner stops updates once the view is destroyed. Any
        // state other than "PLAY" shows the play icon.
        audioViewModel.getMurottalLiveData().observe(this.getViewLifecycleOwner(), murottalState -> {
            if(murottalState.getState().equals("PLAY")) {
                playImageview.setImageResource(R.drawable.ic_pause);
            }else{
                playImageview.setImageResource(R.drawable.ic_play);
            }
            reciterview.setText(murottalState.getReciter());
            surahTextView.setText(murottalState.getSurah());
            // The gauge shows only while currentDownload is above zero; zero or a negative value
            // hides it. The null check covers a layout that has no gauge view.
            if(processGauge!=null && murottalState.getCurrentDownload() > 0) {
                processGauge.setValue(murottalState.getCurrentDownload());
                processGauge.setVisibility(View.VISIBLE);
            }else{
                if(processGauge!=null){
                    processGauge.setVisibility(View.GONE);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the content layout stable while the system bars show or hide.
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The message (CLIENT_REMOVE_BINDING, empty bundle, our replyTo) is sent while still bound. The service
        // connection is released only after that.
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, AudioPlayerService.CLIENT_REMOVE_BINDING);
                    msg.replyTo = mMessenger;
                    msg.setData(new Bundle());
                    mService.send(msg);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            // Reset so that a later call does not try to unbind again.
            mIsBound = false;
        }
        super.onDestroy();
    }

    /**
     * Lazily creates the single instance. The options menu is re-enabled on every call because the
     * cached fragment may be shown again.
     */
    public static SurahListFragment getInstance() {
        if (instance == null) {
            instance = new SurahListFragment();
        }
        instance.setHasOptionsMenu(true);
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                R.layout.fragment_list_surah, container, false);
        surahListView = view.findViewById(R.id.surah_listview);
        fab = view.findViewById(R.id.fab);
        fabPlayer = view.findViewById(R.id.fabPlayer);
        playImageview = view.findViewById(R.id.play_imageview);
        processGauge = view.findViewById(R.id.progress_gaugeview);
        reciterview = view.findViewById(R.id.reciter_textview);
        surahTextView = view.findViewById(R.id.surah_name_textview);
        navSlideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.nav_slide_up);
        fabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
        bottomLayout = view.findViewById(R.id.bottomLayout);
        if (fab != null) {
            // Both floating buttons open the reader with no entry, so no page is set and the
            // reader keeps its own current page.
            fab.setOnClickListener(v ->readQuran(null));
        }
        if (fabPlayer != null) {
            fabPlayer.setOnClickListener(v ->readQuran(null));
        }
        surahListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                Logger.log("onScrollStateChanged=>" + newState);
                // Settling is ignored. The fab animates only while the bottom player is hidden.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //scroll stopped
                        if (fab != null && bottomLayout.getVisibility() == View.GONE)
                            fab.startAnimation(fabOpen);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING://scrolling now
                        if (fab != null && bottomLayout.getVisibility() == View.GONE)
                            fab.startAnimation(fabClose);
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        // The title and subtitle are also set in onAttach; here the support action bar is
        // dereferenced without a check.
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.getSupportActionBar().setSubtitle(R.string.screen_quran_list);

        List<Quran> listJuz = new ArrayList<>();
        List<Quran> listSurah = new ArrayList<>();

        // Both lists get the same entries. For each juz 1 to 30 there is a header whose number is
        // the juz and whose surah is the one on the juz's first page, followed by one entry per
        // surah in that juz whose number is a page.
        for (int i = 1; i <= 30; i++) {
            int startSuraOfJuz = QuranInfo.getSuraNumberFromPage(
                    QuranInfo.JUZ_PAGE_START[i - 1]);
            listJuz.add(new Quran(QuranInfo.getJuzTitle(), true,
                    i, startSuraOfJuz));
            listSurah.add(new Quran(QuranInfo.getJuzTitle(), true,
                    i, startSuraOfJuz));
            // The juz tables are indexed from 0 while juz and surah numbers start at 1, hence the
            // -1 on each lookup.
            int[] surahs = QuranInfo.SURA_PER_JUZ[i - 1];
            for (int j = 0; j < surahs.length; j++) {
                String name = QuranInfo.getSuraName(surahs[j] - 1);
                int page = QuranInfo.SURA_PAGE_START[surahs[j] - 1];
                // The first surah listed for a juz opens at the juz's first page, not at the
                // surah's own start page. The two differ when that surah began in an earlier juz
                // and is listed again here.
                if (j == 0)
                    page = QuranInfo.JUZ_PAGE_START[i - 1];
                listJuz.add(new Quran(name, false, page, surahs[j]));
                listSurah.add(new Quran(name, false, page, surahs[j]));
            }
        }
        listAdapter = new SwipeSurahRecylerViewAdapter(
                this.getActivity(), listJuz, listSurah);
        surahListView.setAdapter(listAdapter);
        // Portrait shows a single column; any other orientation uses a two-column grid.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT)
            surahListView.setLayoutManager(
                    new LinearLayoutManager(getActivity()));
        else
            surahListView.setLayoutManager(
                    new GridLayoutManager(getActivity(), 2));
        listAdapter.setSwipeSurahListener(new SwipeSurahRecylerViewAdapter.SwipeSurahListener() {
            @Override
            public void onOpen(int position) {

            }

            @Override
            public void onClick(Quran quran) {
                readQuran(quran);
            }

            @Override
            public void onLongClick(Quran quran) {
                // A long press on a juz header is ignored; only surah entries open the bottom
                // player.
                if (quran.isJuz) {
                    return;
                }
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.clearAnimation();
                bottomLayout.startAnimation(navSlideUp);
                // The fab hides as the player slides up, and the scroll listener leaves the fab
                // alone while the player is visible.
                fab.startAnimation(fabClose);
                AudioManager audioManager = AudioManager.getInstance(getContext());
                surahTextView.setText(getString(R.string.label_surah,
                        QuranInfo.getSuraName(quran.surah - 1)));
                // Shows the recitation's description, falling back to its name when the
                // description is empty.
                reciterview.setText(audioManager.getRecitation().getDesc().equals("") ?
                        audioManager.getRecitation().getName() : audioManager.getRecitation().getDesc());
                // Replaced on every long press, so the play button always acts on the entry
                // pressed last.
                playImageview.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    Message msg = Message.obtain(null, AudioPlayerService.CLIENT_REQUEST_BINDING);
                    msg.replyTo = mMessenger;
                    // CLIENT_REQUEST_BINDING with type "audio-pause"; the page and surah come from the
                    // selected entry.
                    bundle.putString("type", "audio-pause");
                    // For surah entries, number holds the page chosen in onCreateView.
                    bundle.putInt("page", quran.number);
                    bundle.putInt("surah", quran.surah);
                    msg.setData(bundle);
                    try
                    {
                        // Nothing is sent before the service connection completes or after it
                        // is lost.
                        if (mService != null) {
                            mService.send(msg);
                        }
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                });
            }

            @Override
            public void onPlayClick(Quran quran) {
                Logger.log("onClick! " + quran.surah);
                Bundle bundle = new Bundle();
                // Same request as the bottom player's button, sent straight from the list item.
                // The reply updates the player through IncomingHandler.
                Message msg = Message.obtain(null, AudioPlayerService.CLIENT_REQUEST_BINDING);
                msg.replyTo = mMessenger;
                bundle.putString("type", "audio-pause");
                bundle.putInt("page", quran.number);
                bundle.putInt("surah", quran.surah);
                msg.setData(bundle);
                try
                {
                    if (mService != null) {
                        mService.send(msg);
                    }
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    private void readQuran(Quran quran) {
        FragmentTransaction ft = this
                .getActivity()
                .getSupportFragmentManager().beginTransaction();
        quranReaderFragment = QuranReaderFragment.getInstance();
        // When getInstance yields null, a reader already registered under the tag used by replace
        // below is taken from the fragment manager.
        if (quranReaderFragment == null) {
            Logger.log("get here");
            String tag = "QuranReaderFragment";
            if (this.getActivity()
                    .getSupportFragmentManager().
                            findFragmentByTag(tag) == null) {
                quranReaderFragment = QuranReaderFragment.getInstance();
            } else {
                quranReaderFragment = (QuranReaderFragment)
                        this.getActivity()
                                .getSupportFragmentManager().
                                        findFragmentByTag(tag);
            }
        }
        // Hands this screen's toolbar to the reader before it is shown.
        quranReaderFragment.setToolbar(toolbar);
        Bundle args = new Bundle();
        // With no entry, as from the fab clicks, the reader's page is left as it was. A positive
        // ayah takes precedence and locates the page from surah and ayah.
        if (quran != null) {
            if (quran.isJuz) {
                if (quran.ayah > 0) {
                    args.putInt("page",
                            QuranInfo.getPageFromSuraAyah(
                                    quran.surah, quran.ayah));
                    quranReaderFragment.setCurrentPage(
                            QuranInfo.getPageFromSuraAyah(
                                    quran.surah, quran.ayah));
                } else {
                    // For a juz header, number is the juz, so the page comes from getPageFromJuz.
                    args.putInt("page",
                            QuranInfo.getPageFromJuz(quran.number));
                    quranReaderFragment.setCurrentPage(
                            QuranInfo.getPageFromJuz(quran.number));
                }
            } else {
                if (quran.ayah > 0) {
                    args.putInt("page",
                            QuranInfo.getPageFromSuraAyah(
                                    quran.surah, quran.ayah));
                    quranReaderFragment.setCurrentPage(
                            QuranInfo.getPageFromSuraAyah(
                                    quran.surah, quran.ayah));
                } else {
                    args.putInt("page",
                            QuranInfo.getPageFromJuz(quran.number));
                    // For a surah entry, number already is a page, so it is passed to the reader
                    // directly.
                    quranReaderFragment.setCurrentPage(
                            quran.number);
                }
            }
        }
        Log.d("ListFragment", "instance.quranReaderFragment=>" + quranReaderFragment);
        // replace removes whatever fills framelayout, including this list, and the tag lets
        // readQuran find the reader again.
        ft.replace(R.id.framelayout,
                quranReaderFragment, "QuranReaderFragment");
        try {
            // commit throws IllegalStateException once the activity has saved its state. Catching
            // it means a tap at that moment opens nothing instead of crashing.
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // At attach time the activity may still lack a support action bar, hence the checks.
        AppCompatActivity appCompatActivity = (AppCompatActivity) this.getActivity();
        if (appCompatActivity != null) {
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setTitle(R.string.app_name);
                appCompatActivity.getSupportActionBar().setSubtitle(R.string.screen_quran_list);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.toolbar_menu_listsurah, menu);
        // The list is filtered on submit and on every text change, so results follow typing.
        // Returning false lets SearchView apply its default handling as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Filter the surah list as the search query changes
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    listAdapter.getFilter().filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    listAdapter.getFilter().filter(newText);
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // reciters is the menu saved by onPrepareOptionsMenu, and until that has run a selection
        // does not change the setting. Index 0 is never treated as a reciter. Menu index i is
        // stored as recitation i-1, so the item at index 3 saves recitation 2.
        if(reciters!=null) {
            Logger.log("item.getItemId()=>" + item.getGroupId());
            Logger.log("reciters.size()=>" + reciters.size());
            for(int i=1;i<reciters.size();i++){
                Logger.log("" + (reciters.getItem(i).getItemId() == item.getItemId()));
                if(reciters.getItem(i).getItemId() == item.getItemId()){
                    DreamquranSettings dreamquranSettings = DreamquranSettings.getInstance(getActivity());
                    dreamquranSettings.recitation = i-1;
                    // Written to the shared settings instance and synced under the "recitation"
                    // key.
                    DreamquranSettings.sync(getActivity(), "recitation", dreamquranSettings.recitation);
                    break;
                }
            }
        }
        // Always passes the event on to super, so a reciter pick does not consume it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept so that onOptionsItemSelected can map item ids back to menu positions.
        reciters = menu;
        Logger.log("QuranSettings.getDatabaseInstance().getMurottalUrl()=>" + DreamquranSettings.getInstance(getActivity()).recitation + "");
        int recitation = DreamquranSettings.getInstance(getActivity()).recitation;
        // A value of -1 means no reciter is chosen and leaves every item unchecked. Otherwise
        // recitation+1 undoes the -1 applied on selection, so recitation 2 checks the item at
        // index 3.
        if (recitation != -1) {
            menu.getItem(recitation + 1).setChecked(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Created with the no-argument Handler constructor while the fragment is built, so it runs on
     * that thread's looper. Service replies sent to mMessenger arrive here.
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("IncomingHandler!");
            Bundle bundle = msg.getData();
            Logger.log("IncomingHandler", bundle.getString("type"));
            // ERROR replies show a dialog built with the shared builder; every other type is
            // handled as a playback status.
            if ("ERROR".equals(bundle.getString("type"))) {
                alert
                        .setTitle(R.string.warning_label)
                        .setMessage(R.string.warning_connection_error);
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();

                    }
                });
                alert.show();
            } else {

                int index = bundle.getInt("index");
                int surah = bundle.getInt("surah");
                int ayah = bundle.getInt("ayah");
                String recitationName = "";
                // A missing recitation leaves an empty reciter name rather than null.
                if (bundle.getString("recitation") != null) {
                    recitationName = bundle.getString("recitation");
                }
                int downloading = bundle.getInt("downloading");
                AudioViewModel audioViewModel = ViewModelProviders.of(SurahListFragment.this).get(AudioViewModel.class);
                String surahName = getString(R.string.label_surah_ayah, QuranInfo.getSuraName(surah - 1), String.valueOf(ayah));
                // Ayah 0 gets only the surah label, so surah 2 with ayah 0 shows the surah name
                // alone, while ayah 5 uses the surah-and-ayah label.
                if(ayah == 0){
                    surahName = getString(R.string.label_surah, QuranInfo.getSuraName(surah - 1));
                }
                // Only "audio-play" yields a PLAY state; every other type, including
                // "audio-pause", yields PAUSE.
                if (!bundle.getString("type").equals("audio-play")) {
                    final MurottalState murottalState = new
                            MurottalState("PAUSE", surahName, ayah,
                            recitationName, downloading);
                    // postValue hands the state to the main thread, where the observer registered
                    // in onResume redraws the bottom player.
                    audioViewModel.getMurottalLiveData().postValue(murottalState);
                } else {
                    final MurottalState murottalState =
                            new MurottalState("PLAY", surahName, ayah,
                                    recitationName, downloading);
                    audioViewModel.getMurottalLiveData().postValue(murottalState);
                }

            }
        }
    }
}
