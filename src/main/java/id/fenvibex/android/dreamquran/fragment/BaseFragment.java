/*
 * Base fragment that fits the activity's shared toolbar and the fragment's container around the
 * status bar, navigation bar and display cutout each time it resumes. onCreateView looks up the
 * toolbar, keeps the container and records the orientation from the display size. It also restores
 * the previous orientation from saved state, and onSaveInstanceState writes the current one back
 * under the same key. onResume compares the two, sets system UI flags, then pads the toolbar and
 * container by API level, orientation, rotation and whether CommonUtils reports immersive mode.
 * Subclasses must call super.onCreateView before onResume runs, or toolbar and container stay
 * null.
 */
package id.fenvibex.android.dreamquran.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import id.fenvibex.android.dreamquran.R;
import id.fenvibex.android.dreamquran.common.CommonUtils;

public class BaseFragment extends Fragment {

    protected Toolbar toolbar;
    protected ToolbarListener toolbarListener;
    protected ViewGroup container;
    /**
     * Portrait when width is not greater than height. It starts true and is only ever set to
     * false, in onCreateView.
     */
    private boolean isPotrait = true;
    /**
     * Orientation saved by the previous instance, defaulting to portrait when there is no saved
     * state.
     */
    private boolean prevIsPotrait = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar is part of the activity layout, so it is found there rather than in the
        // fragment's own view; setToolbar can replace it.
        toolbar = getActivity().findViewById(R.id.toolbar);
        this.container = container;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (savedInstanceState != null) {
            prevIsPotrait = savedInstanceState.getBoolean("isPotrait");
        }
        // A square display counts as portrait, e.g. 1080x1080 keeps isPotrait true.
        if (metrics.widthPixels > metrics.heightPixels) {
            isPotrait = false;
        }
        // Subclasses call this for the setup above and inflate their own view, as
        // BookmarkListFragment does.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d("BaseFragment", "isPotrait=>" + isPotrait);
        Log.d("BaseFragment", "prevIsPotrait=>" + prevIsPotrait);
        // System UI flags are applied only when the orientation matches the saved one, e.g. a
        // fresh start in portrait (both true). After a change from the saved orientation the flags
        // are left alone.
        if (isPotrait == prevIsPotrait) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (getActivity() != null)
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (getActivity() != null)
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
        // The toolbar always gets top padding of the status bar height. In landscape with
        // immersive mode it also gets right padding of the navigation bar height, e.g. status 24
        // and nav 48 give (0, 24, 48, 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("BaseFragment", "has imersive=>" + CommonUtils.hasImmersive(getActivity()));
            if (metrics.widthPixels < metrics.heightPixels) {
                Log.d("BaseFragment", "comehere=>1");
                toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getActivity()), 0, 0);
            } else {
                if (CommonUtils.hasImmersive(getActivity())) {
                    toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getActivity()), CommonUtils.getNavigationBarHeight(getActivity()), 0);
                } else {
                    toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getActivity()), 0, 0);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On Jelly Bean up to but not including Lollipop the same rule applies; the portrait
            // padding is set first and overwritten in landscape.
            toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getActivity()), 0, 0);
            if (metrics.widthPixels >= metrics.heightPixels) {
                if (CommonUtils.hasImmersive(getActivity())) {
                    toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getActivity()), CommonUtils.getNavigationBarHeight(getActivity()), 0);
                } else {
                    toolbar.setPadding(0, CommonUtils.getStatusBarHeight(getActivity()), 0, 0);
                }
            }
        }

        ((RelativeLayout.LayoutParams) container.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar);
        Log.d("BaseFragment", "" + Build.VERSION.SDK_INT);
        // Once the container is ruled below the toolbar, it gets bottom padding for the navigation
        // bar in portrait with immersive mode. The steps below may overwrite this padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (CommonUtils.hasImmersive(getActivity()) && metrics.widthPixels < metrics.heightPixels) {
                Log.d("BaseFragment", "container=>" + container.toString());
                container.setPadding(0, 0, 0, CommonUtils.getNavigationBarHeight(getActivity()));
            }
        }

        // navHeight stays 0 unless immersive, so the insets listeners then add no bottom padding.
        int navHeight = 0;
        if (CommonUtils.hasImmersive(getActivity()))
            navHeight = CommonUtils.getNavigationBarHeight(getActivity());

        if (metrics.widthPixels < metrics.heightPixels) {
            // On API 28 and up the container padding is set inside an insets listener, whether or
            // not root insets already exist, because cutout insets arrive with insets dispatch.
            // The cutout's right safe inset becomes right padding.
            if (Build.VERSION.SDK_INT >= 28) {
                if (getActivity().getWindow().getDecorView().getRootWindowInsets() == null) {
                    int finalNavHeight = navHeight;
                    container.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                        if (windowInsets != null && windowInsets.getDisplayCutout() != null) {
                            container.setPadding(0, 0, windowInsets.getDisplayCutout().getSafeInsetRight(), finalNavHeight);
                        } else {
                            container.setPadding(0, 0, 0, finalNavHeight);
                        }
                        // Returning the insets unconsumed lets the container's children still
                        // receive them.
                        return windowInsets;
                    });
                } else {
                    int finalNavHeight = navHeight;
                    container.setOnApplyWindowInsetsListener((view, windowInsets) ->{
                        if (windowInsets != null && windowInsets.getDisplayCutout() != null) {
                            container.setPadding(0, 0, windowInsets.getDisplayCutout().getSafeInsetRight(), finalNavHeight);
                        } else {
                            container.setPadding(0, 0, 0, finalNavHeight);
                        }
                        return windowInsets;
                    });
                }
            }
        } else{
            // In landscape the padded side follows the rotation: ROTATION_270 pads the left and
            // ROTATION_90 pads the right. Any other rotation, or no immersive mode, clears all
            // container padding.
            if (CommonUtils.hasImmersive(getActivity()) && CommonUtils.getRotation(getContext()) == Surface.ROTATION_270) {
                container.setPadding(CommonUtils.getNavigationBarHeight(getActivity()), 0, 0, 0);
            } else if (CommonUtils.hasImmersive(getActivity()) && CommonUtils.getRotation(getContext()) == Surface.ROTATION_90) {
                container.setPadding(0, 0, CommonUtils.getNavigationBarHeight(getActivity()), 0);
            }else {
                container.setPadding(0, 0, 0, 0);
            }
        }

        // The framework callback runs last, after every padding change is in place.
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The next onCreateView reads this back as prevIsPotrait, which lets onResume tell whether
        // the orientation matches across recreation.
        outState.putBoolean("isPotrait", isPotrait);
        super.onSaveInstanceState(outState);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public ToolbarListener getToolbarListener() {
        return toolbarListener;
    }

    public void setToolbarListener(ToolbarListener toolbarListener) {
        this.toolbarListener = toolbarListener;
    }

    /**
     * Lets a holder supply a toolbar; this class only stores and returns the listener.
     */
    public interface ToolbarListener {
        Toolbar getToolbar();
    }

}
