package id.fenvibex.android.dreamquran.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.adapter.DownloadListViewAdapter;
import id.fenvibex.android.dreamquran.common.CommonUtils;
import id.fenvibex.android.dreamquran.entity.Juz;
import id.fenvibex.android.dreamquran.services.DownloadService;
import id.fenvibex.android.log.Logger;
import id.fenvibex.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the juz list with checkboxes and sends the checked positions to DownloadService through a
 * Messenger.
 */
public class DownloadJuzFragment extends BaseFragment {

    private static DownloadJuzFragment instance;
    private ListView downloadListView;
    private View downloadButton;
    /**
     * Static so the static IncomingHandler can reach it. It always refers to the adapter from the
     * latest onCreateView.
     */
    private static DownloadListViewAdapter downloadListViewAdapter;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Messenger for communicating with the service.
     */
    private Messenger mService = null;
    /**
     * Flag indicating whether we have called bind on the service.
     */
    private boolean mIsBound = false;
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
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
        Intent intent = new Intent(getActivity(), DownloadService.class);
        // Binds on every resume. mIsBound becomes true before the connection completes, so
        // mService may still be null.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.getSupportActionBar().setSubtitle(R.string.screen_download_quran);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    // CLIENT_REMOVE_BINDING carries this messenger as replyTo and an empty bundle. It is
                    // sent only while connected, before unbinding.
                    Message msg = Message.obtain(null, DownloadService.CLIENT_REMOVE_BINDING);
                    msg.replyTo = mMessenger;
                    msg.setData(new Bundle());
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                    e.printStackTrace();
                }
            }
            // Detach our existing connection.
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The rows' counting threads belong to this view's list.
        downloadListViewAdapter.release();
        super.onDestroyView();
    }

    /**
     * Handler of incoming messages from the service.
     */
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("IncomingHandler!");
            // Every incoming message refreshes the list, whatever its what value. onCreateView
            // must have created the adapter first.
            downloadListViewAdapter.notifyDataSetChanged();
        }
    }

    public static DownloadJuzFragment getInstance() {
        if (instance == null) {
            instance = new DownloadJuzFragment();
        }
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_list_download, container, false);
        downloadListView = view.findViewById(R.id.download_listview);
        downloadButton = view.findViewById(R.id.download_button);
        // A fresh adapter is built from the asset JSON on each view creation, so checked states
        // start over.
        downloadListViewAdapter = new DownloadListViewAdapter(getActivity(), generateJuz());
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.getSupportActionBar().setSubtitle(R.string.download_juz);

        final Animation fabOpen = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        final Animation fabClose = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
        downloadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Logger.log("onScrollStateChanged=>" + scrollState);
                switch(scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE : {
                        //on stop list
                        if (downloadButton != null) {
                            downloadButton.startAnimation(fabOpen);
                        }
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL : {
                        //on scroll list
                        if (downloadButton != null) {
                            downloadButton.startAnimation(fabClose);
                        }
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING : {
                        //on fling list
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        downloadListView.setAdapter(downloadListViewAdapter);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Juz> sources = downloadListViewAdapter.getSources();
                StringBuilder stringBuilder = new StringBuilder();
                // Positions 0, 2 and 5 checked give "0,2,5," with a trailing comma. Nothing
                // checked gives an empty string.
                for (int i = 0; i < sources.size(); i++) {
                    if (sources.get(i).isChecked()) {
                        stringBuilder.append(i + ",");
                    }
                }
                // Create and send a message to the service, using a supported 'what' value
                Message msg = Message.obtain(null, DownloadService.CLIENT_REQUEST_BINDING);
                msg.replyTo = mMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("download-type", "download-juz");
                bundle.putString("index-arr", stringBuilder.toString());
                msg.setData(bundle);
                try {
                    // mService is set only in onServiceConnected, so before the connection completes
                    // or after the service disconnected nothing is sent.
                    if (mService != null) {
                        mService.send(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    public List<Juz> generateJuz() {
        List<Juz> jzs;
        try {
            // Reads the "data" array of assets json/juz.json. Malformed JSON yields an empty list
            // instead of an exception.
            jzs = JsonUtils.parse(new JSONObject(CommonUtils.getJsonFromAssets(getActivity(), "json/juz.json")).optJSONArray("data"), Juz.class);
        } catch (JSONException e) {
            e.printStackTrace();
            jzs = new ArrayList<Juz>();
        }
        return jzs;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
