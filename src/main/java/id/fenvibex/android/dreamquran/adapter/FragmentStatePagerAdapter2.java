package id.fenvibex.android.dreamquran.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base of the reader's page adapter: pages are kept as saved state once they leave the pager.
 */
public abstract class FragmentStatePagerAdapter2 extends FragmentStatePagerAdapter {

    public FragmentStatePagerAdapter2(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
