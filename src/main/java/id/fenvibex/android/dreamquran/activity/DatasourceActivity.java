/*
 * Shows one info screen: a toolbar titled from titleId, a text view filled from textId, and an up
 * arrow that closes the screen. The ids are plain fields so that a subclass constructor can
 * replace them before onCreate reads them.
 */
package id.fenvibex.android.dreamquran.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.util.LocaleHelper;

/**
 * Tells where the app's text, translations and recitations come from. TajwidDescActivity shows its own
 * title and text on the same screen.
 */
public class DatasourceActivity extends AppCompatActivity {
    /**
     * Read only in onCreate, so a subclass must set these in its constructor.
     */
    protected int titleId = R.string.info_datasource_title;
    protected int textId = R.string.info_datasource_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datasource);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null only because the toolbar became the action bar on the line above.
        getSupportActionBar().setTitle(titleId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.info_textview)).setText(textId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup of this activity goes through the context that
        // LocaleHelper.onAttach returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
