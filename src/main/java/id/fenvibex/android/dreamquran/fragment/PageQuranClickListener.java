/*
 * Binds one ayah's surah and ayah numbers, a bitmap, a text view and an open dialog to a single
 * view click, so that tapping hands all of them to PageQuranFragment.shareAyah.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

// Forwards the click together with the captured values to the fragment's handler.
public final class PageQuranClickListener implements View.OnClickListener {

    public final PageQuranFragment fragment;

    public final int surahNumber;

    public final int ayahNumber;

    public final Bitmap bitmap;

    public final TextView textView;

    public final AlertDialog alertDialog;

    /**
     * All six values are fixed when the listener is built, so every click shares the same ayah
     * with the same dialog and bitmap.
     */
    public PageQuranClickListener(PageQuranFragment pageQuranFragment, int surahNumber, int ayahNumber, Bitmap bitmap, TextView textView, AlertDialog alertDialog) {
        this.fragment = pageQuranFragment;
        this.surahNumber = surahNumber;
        this.ayahNumber = ayahNumber;
        this.bitmap = bitmap;
        this.textView = textView;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured values.
        this.fragment.shareAyah(this.surahNumber, this.ayahNumber, this.bitmap, this.textView, this.alertDialog, view);
    }
}
