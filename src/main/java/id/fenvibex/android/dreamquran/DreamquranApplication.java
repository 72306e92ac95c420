/*
 * Wraps the base context with the locale named by the app's R.string.locale resource before
 * multidex setup, so all app contexts start in that language.
 */
package id.fenvibex.android.dreamquran;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import id.fenvibex.android.dreamquran.util.LocaleHelper;

public class DreamquranApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base, base.getString(R.string.locale)));
        MultiDex.install(this);
    }
}
