/*
 * Plays Quran recitation audio ayah by ayah, for a page or for a single ayah, downloading each
 * file through FileCache2Manager before handing it to one shared MediaPlayer. A
 * prepareListMurottal overload builds the playlist of file names and, in step, the listAyah
 * entries reported to the AudioListener, so currentPlayIndex indexes both lists. initAudio and
 * play start a list, and playMurottal then calls itself again from the player's completion
 * callback until the list ends. Download request ids are 1000 plus the playlist index, and the
 * status field records whether the player is playing, paused, stopped or downloading.
 */
package id.fenvibex.android.dreamquran.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.fenvibex.android.dreamquran.common.ApplicationConstants;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.common.DreamquranSettings;
import id.fenvibex.android.dreamquran.common.QuranInfo;
import id.fenvibex.android.dreamquran.common.QuranUtils;
import id.fenvibex.android.dreamquran.entity.Ayah;
import id.fenvibex.android.dreamquran.entity.Recitation;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.manager.FileCache2Manager;
import id.fenvibex.android.manager.FileCacheManager;
import id.fenvibex.android.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per process: getInstance keeps the Context of its first caller, and every later
 * call reuses that instance together with its player and playlist state.
 */
public class AudioManager {

    private static AudioManager INSTANCE;
    private Context context;
    private MediaPlayer mplayer;
    private FileInputStream fileIS;
    /**
     * Position in the current playlist and in listAyah at once; it is reset to 0 when a list
     * starts, finishes or is stopped.
     */
    private int currentPlayIndex = 0;
    private AudioListener audioListener;
    private List<Recitation> recitations;
    private NumberFormat nf = NumberFormat.getInstance(Locale.US);
    /**
     * Null until the first pause, stop, download progress or playback, so getStatus can return
     * null.
     */
    private StatusInfo status;
    private List<Ayah> listAyah = new ArrayList<Ayah>();
    /**
     * Counts re-download attempts for the current entry after the player fails to read its file;
     * capped at 3.
     */
    private int retryCount = 0;
    /**
     * True when the list holds one chosen ayah; it decides whether the end of the list is reported
     * as onStop or onFinish.
     */
    private boolean singlePlay = false;

    private AudioManager(Context c) {
        context = c;
        // With three minimum digits, surah 2 formats as "002" and ayah 5 as "005", which join into
        // the file name "002005" plus the murottal extension.
        nf.setMinimumIntegerDigits(3);
        recitations = findAllRecitation();
    }

    public static AudioManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AudioManager(context);
        }

        return INSTANCE;
    }

    /**
     * Reads the "data" array of json/recitation.json from the assets into Recitation objects; on a
     * JSONException the stack trace is printed and null is returned.
     */
    private List<Recitation> findAllRecitation() {
        String json = CommonUtils.getJsonFromAssets(context, "json/recitation.json");
        List<Recitation> configList = null;
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(json);
            JSONArray array = jObject.getJSONArray("data");
            configList = JsonUtils.parse(array, Recitation.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return configList;
    }

    private List<String> prepareListMurottal(int page) {
        return prepareListMurottal(page, -1);
    }

    /**
     * A selectedSurah of -1 keeps every surah on the page, and any other value drops surahs
     * numbered below it. For example, a page holding surahs 2 and 3 with selectedSurah 3 yields
     * only surah 3's ayahs.
     */
    public List<String> prepareListMurottal(int page, int selectedSurah) {
        nf.setMinimumIntegerDigits(3);
        List<Integer> listSurah = QuranInfo.getListSurahFromPage(page);
        List<String> listMurottal = new ArrayList<String>();
        // Cleared here because listAyah must line up index by index with the list this method
        // returns.
        listAyah.clear();
        for (int surah : listSurah) {
            if (selectedSurah != -1 && surah < selectedSurah) {
                continue;
            }
            List<Integer> listAyat = QuranUtils.findAyahFromPageAndSurah(page, surah);
            String strSurah = nf.format(surah);
            for (int ayah : listAyat) {
                String strAyah = strSurah + nf.format(ayah) + QuranUtils.MUROTTAL_FILE_EXT;
                listMurottal.add(strAyah);
                Logger.log("murottal ayah name =>" + strAyah);
                Ayah a = new Ayah();
                a.setSurah(surah);
                a.setAyah(ayah);
                a.setPage(page);
                listAyah.add(a);
            }
        }
        return listMurottal;
    }

    /**
     * Builds a one-entry playlist for a single ayah and replaces listAyah with that one ayah, so
     * index 0 matches in both.
     */
    public List<String> prepareListMurottal(int page, int surah, int ayah) {
        nf.setMinimumIntegerDigits(3);
        List<String> listMurottal = new ArrayList<String>();
        listAyah.clear();

        String strAyah = nf.format(surah) + nf.format(ayah) + QuranUtils.MUROTTAL_FILE_EXT;
        listMurottal.add(strAyah);
        Logger.log("murottal ayah name =>" + strAyah);
        Ayah a = new Ayah();
        a.setSurah(surah);
        a.setAyah(ayah);
        a.setPage(page);
        listAyah.add(a);

        return listMurottal;
    }

    public void initAudio(int page) {
        initAudio(page, -1, -1);

    }

    /**
     * Acts as a toggle first: a paused player resumes and a playing one pauses, and only otherwise
     * is a new list built. An ayah of -1 plays the page from the given surah onward (or the whole
     * page when surah is also -1), and any other ayah plays just that ayah.
     */
    public void initAudio(int page, int surah, int ayah) {
        if (this.mplayer != null && StatusInfo.PAUSE.equals(status)) {
            this.mplayer.start();
            status = StatusInfo.PLAYING;
            if (audioListener != null) {
                audioListener.onPlay(listAyah.get(currentPlayIndex));
            }
        } else if (this.mplayer != null && this.mplayer.isPlaying()) {
            this.mplayer.pause();
            status = StatusInfo.PAUSE;
            if (audioListener != null) {
                audioListener.onPause(listAyah.get(currentPlayIndex));
            }
        } else if (ayah == -1) {
            currentPlayIndex = 0;
            singlePlay = false;
            // Every entry is requested up front with ids 1000, 1001, …, the same values
            // playMurottal uses as currentPlayIndex + 1000 for each entry.
            int requestId = 1000;
            List<String> listPlay = prepareListMurottal(page, surah);
            FileCache2Manager fileManager = FileCache2Manager.getInstance(context);
            int recitationIndex = DreamquranSettings.getInstance(context).recitation;
            for (String murottal : listPlay) {
                // The cache name is prefixed with the recitation index, so the same ayah from two
                // reciters is stored under "1_" and "2_" plus the file name as separate files.
                fileManager.request(requestId, ApplicationConstants.SERVER_MUROTTAL + recitations.get(recitationIndex).getUrl() + murottal, recitationIndex + "_" + murottal, false);
                requestId++;
            }
            playMurottal(listPlay);
        } else if (ayah != -1) {
            currentPlayIndex = 0;
            singlePlay = true;
            int requestId = 1000;
            List<String> listPlay = prepareListMurottal(page, surah, ayah);
            FileCache2Manager fileManager = FileCache2Manager.getInstance(context);
            int recitationIndex = DreamquranSettings.getInstance(context).recitation;
            for (String murottal : listPlay) {
                fileManager.request(requestId, ApplicationConstants.SERVER_MUROTTAL + recitations.get(recitationIndex).getUrl() + murottal, recitationIndex + "_" + murottal, false);
                requestId++;
            }
            playMurottal(listPlay);
        }

    }

    public Recitation getRecitation() {
        int recitationIndex = DreamquranSettings.getInstance(context).recitation;
        return recitations.get(recitationIndex);
    }

    /**
     * Starts a list like initAudio but without the pause/resume toggle and without prefetching
     * later entries, which playMurottal then requests one by one. It also logs an analytics
     * "screen" event named after the page's surah.
     */
    public void play(int page, int surah) {
        currentPlayIndex = 0;
        singlePlay = false;
        List<String> listMurottal = prepareListMurottal(page, surah);
        playMurottal(listMurottal);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "Play Murottal ~ " + QuranInfo.getSuraNameFromPage(page));
        FirebaseAnalytics.getInstance(context).logEvent("screen", bundle);
    }

    /**
     * Sets PAUSE even when nothing is playing, so the next initAudio or play() calls start() on
     * the player.
     */
    public void pause() {
        if (mplayer != null) {
            if (mplayer.isPlaying()) {
                mplayer.pause();
            }
            status = StatusInfo.PAUSE;
        }

    }

    /**
     * Only a playing player is stopped, rewound to index 0 and reported through onStop with the
     * first ayah; otherwise only the status changes.
     */
    public void stop() {
        if (mplayer != null) {
            if (mplayer.isPlaying()) {
                status = StatusInfo.STOP;
                mplayer.stop();
                currentPlayIndex = 0;
                if (audioListener != null) {
                    audioListener.onStop(listAyah.get(0));
                }
            } else {
                status = StatusInfo.STOP;
            }


        }

    }

    /**
     * Handles the entry at currentPlayIndex: it registers a cache listener under currentPlayIndex
     * + 1000, then requests the file with that same id and the same cache name initAudio uses.
     * When the file arrives, the player is reset onto it. Its completion callback advances the
     * index and calls this method again, so the whole list plays through one chain of callbacks.
     */
    private void playMurottal(final List<String> playlist) {
        if (this.mplayer == null) {
            this.mplayer = new MediaPlayer();
        }
        final int recitationIndex = DreamquranSettings.getInstance(context).recitation;
        // The player is created before this check, so an empty list leaves a created but idle
        // player.
        if (playlist.isEmpty()) {
            return;
        }
        // Each new entry starts with a fresh retry budget; the retry path below restores the count
        // after it calls back in.
        retryCount = 0;
        // get current filename from playlist
        final String filename = playlist.get(currentPlayIndex);
        Logger.log("filename=>" + filename);
        final FileCache2Manager fileManager = FileCache2Manager.getInstance(context);
        if (audioListener != null && currentPlayIndex < listAyah.size()) {
            audioListener.onDownloading(listAyah.get(currentPlayIndex), 0l);
        }
        // The Handler is bound to the calling thread's looper; download notices are posted through
        // it one second after each progress event.
        final Handler downloadHandler = new Handler();
        // One runnable serves each entry; every progress event overwrites its fields, so whichever
        // post fires reports the latest byte count.
        final RunnableNotif runnableNotif = new RunnableNotif();
        fileManager.addListener(currentPlayIndex + 1000, new FileCacheManager.FileLoaderListener() {

            @Override
            public void onLoadFailed(Object sender, String message) {
                if (audioListener != null && currentPlayIndex < listAyah.size()) {
                    audioListener.onError(listAyah.get(currentPlayIndex), message);
                }
            }

            @Override
            public void onLoadFailed() {
                if (audioListener != null && currentPlayIndex < listAyah.size()) {
                    audioListener.onError(listAyah.get(currentPlayIndex), "connection_error");
                }
            }

            @Override
            public void onProgress(Object sender, long currentDownloaded) {
                // Each progress event marks the status DOWNLOADING and schedules a notice; notices
                // still pending when the file loads are cancelled by removeCallbacks below.
                status = StatusInfo.DOWNLOADING;
                runnableNotif.refresh(listAyah.get(currentPlayIndex), currentDownloaded);
                downloadHandler.postDelayed(runnableNotif, 1000);
            }

            @Override
            public void onLoaded(Object sender, final File f, long size) {
                // A listener left from an earlier playlist must not play another entry's file.
                if (!sender.equals(currentPlayIndex + 1000)) return;
                try {
                    // Reset returns the player to its idle state so that a new data source can be
                    // set after the previous entry.
                    mplayer.reset();
                    Logger.log("file=>" + f.getAbsolutePath());
                    // Kept in a field so the completion callback can close the stream of the entry
                    // that just played.
                    fileIS = new FileInputStream(f);
                    mplayer.setDataSource(fileIS.getFD());
                    downloadHandler.removeCallbacks(runnableNotif);
                    mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                fileIS.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (audioListener != null) {
                                audioListener.onComplete(listAyah.get(currentPlayIndex));
                            }
                            // Advancing the index before the next call is what makes playMurottal
                            // pick the following file. For example, with 3 entries, index 2
                            // completing becomes 3, which ends the list and sets the index back to
                            // 0.
                            currentPlayIndex++;
                            if (currentPlayIndex < playlist.size()) {
                                playMurottal(playlist);
                            } else {
                                // done playing list
                                currentPlayIndex = 0;
                                if (audioListener != null) {
                                    // Because the index was reset to 0, both end-of-list callbacks
                                    // receive the first ayah of the list.
                                    if (singlePlay) {
                                        audioListener.onStop(listAyah.get(currentPlayIndex));
                                    } else {
                                        audioListener.onFinish(listAyah.get(currentPlayIndex));
                                    }
                                }
                            }
                        }
                    });
                    mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Playback and the PLAYING status begin from this prepared callback,
                            // not from the code after prepare().
                            status = StatusInfo.PLAYING;
                            mplayer.start();
                            if (audioListener != null) {
                                audioListener.onPlay(listAyah.get(currentPlayIndex));
                            }
                        }
                    });
                    if (audioListener != null) {
                        audioListener.onPrepare(listAyah.get(currentPlayIndex));
                    }

                    // An IOException from opening the stream, setting the data source or preparing
                    // leads to the retry branch below.
                    mplayer.prepare();
                } catch (IllegalStateException e) {
                    // A player in the wrong state for reset, setDataSource or prepare ends this
                    // entry with onStop and no retry.
                    e.printStackTrace();
                    if (audioListener != null) {
                        audioListener.onStop(listAyah.get(currentPlayIndex));
                    }
                } catch (IOException e) {
                    // Up to 3 retries follow the first failure, so an entry gets at most 4
                    // attempts. Before each retry, the cached file is deleted and its cache entry
                    // reset, then the same entry is requested again; once retryCount reaches 3 the
                    // error is only printed.
                    if (retryCount < 3) {
                        try {
                            fileIS.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        retryCount++;
                        downloadHandler.removeCallbacks(runnableNotif);
                        f.delete();
                        fileManager.reset(f.getName());
                        status = StatusInfo.PAUSE;
                        // playMurottal starts the count afresh for a new entry; a retry keeps it.
                        int retries = retryCount;
                        playMurottal(playlist);
                        retryCount = retries;
                    }
                    e.printStackTrace();
                }
            }

        });
        // Uses the same id and cache name as initAudio's prefetch for this entry.
        fileManager.request(currentPlayIndex + 1000, ApplicationConstants.SERVER_MUROTTAL + recitations.get(recitationIndex).getUrl() + filename, recitationIndex + "_" + filename, false);
    }

    /**
     * Toggles between resume and pause, like initAudio but without telling the listener.
     */
    public void play() {
        if (mplayer != null) {
            if (StatusInfo.PAUSE.equals(status)) {
                mplayer.start();
                status = StatusInfo.PLAYING;
            } else if (mplayer.isPlaying()) {
                mplayer.pause();
                status = StatusInfo.PAUSE;
            }

        }
    }


    public AudioListener getAudioListener() {
        return audioListener;
    }

    public void setAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }

    public enum StatusInfo {
        PLAYING, STOP, PAUSE, PREPARING, DOWNLOADING
    }

    /**
     * Each callback gets the Ayah from listAyah that the event concerns; onDownloading also gets
     * the downloaded amount, which is 0 when an entry's download starts.
     */
    public interface AudioListener {
        void onDownloading(Ayah object, Long curProcess);

        void onComplete(Ayah object);

        void onPlay(Ayah object);

        void onPause(Ayah object);

        void onStop(Ayah object);

        void onError(Ayah object, String message);

        void onFinish(Ayah object);

        void onPrepare(Ayah object);
    }

    private class RunnableNotif implements Runnable {

        private Ayah ayah;
        private Long currentDownload;

        public void refresh(Ayah ayah, Long currentDownload) {
            this.ayah = ayah;
            this.currentDownload = currentDownload;
        }

        @Override
        public void run() {
            if (audioListener != null) {
                audioListener.onDownloading(ayah, currentDownload);
            }
        }
    }

    public StatusInfo getStatus() {
        return status;
    }

}
