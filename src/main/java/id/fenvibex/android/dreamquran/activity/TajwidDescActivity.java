package id.fenvibex.android.dreamquran.activity;

import id.fenvibex.android.dreamquran.R;

/**
 * Describes the tajwid colour marks of the page images.
 */
public class TajwidDescActivity extends DatasourceActivity {
    public TajwidDescActivity() {
        titleId = R.string.info_tajwid_title;
        textId = R.string.info_tajwid_text;
    }
}
