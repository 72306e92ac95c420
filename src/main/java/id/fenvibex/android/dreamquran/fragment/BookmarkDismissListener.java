/*
 * After a newly bookmarked ayah's popup closes, broadcasts the bookmark intent again as an onClick
 * action through LocalBroadcastManager with the fragment's context. The bundle is shared with the
 * popup's other buttons, so setting action here overwrites their value.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class BookmarkDismissListener implements DialogInterface.OnDismissListener {

    private final PageQuranFragment fragment;
    private final Bundle data;
    private final Intent intent;

    BookmarkDismissListener(final PageQuranFragment fragment, final Bundle data, final Intent intent) {
        this.fragment = fragment;
        this.data = data;
        this.intent = intent;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        data.putString("action", "onClick");
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(intent);
    }
}
