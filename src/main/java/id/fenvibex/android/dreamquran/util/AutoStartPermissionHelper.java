/*
 * Finds and opens a device maker's auto-start settings screen. A fixed table maps a lowercased
 * maker name to a package and activity. Only entries whose maker matches Build.MANUFACTURER and
 * that the package manager can resolve are kept. Both public methods rebuild that list on each
 * call, so the answer follows what is installed at that moment. The single shared instance holds
 * no state.
 */
package id.fenvibex.android.dreamquran.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens the auto-start settings screen of device makers that keep apps from starting in the
 * background, so the daily reminder can run.
 */
public class AutoStartPermissionHelper {
    private static final AutoStartPermissionHelper instance = new AutoStartPermissionHelper();

    /**
     * Rows are maker, package, activity; several rows may share a maker, and their order decides
     * which screen is opened first.
     */
    private static final String[][] SCREENS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"oppo", "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"vivo", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
            {"oneplus", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
            {"nokia", "com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity"},
    };

    public static AutoStartPermissionHelper getInstance() {
        return instance;
    }

    public boolean isAutoStartPermissionAvailable(Context context) {
        return !screens(context).isEmpty();
    }

    public void getAutoStartPermission(Context context) {
        List<Intent> screens = screens(context);
        if (!screens.isEmpty()) {
            // Only the first resolving screen is opened; FLAG_ACTIVITY_NEW_TASK lets a
            // non-activity context start it.
            context.startActivity(screens.get(0));
        }
    }

    /**
     * The known screens of this device's maker that resolve here.
     */
    private List<Intent> screens(Context context) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so "Xiaomi"
        // becomes "xiaomi" on every device.
        String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        List<Intent> list = new ArrayList<>();
        for (String[] screen : SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[1], screen[2]))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A null from resolveActivity means the screen is absent on this device, so it is
            // skipped instead of letting startActivity throw ActivityNotFoundException.
            if (maker.equals(screen[0]) && context.getPackageManager().resolveActivity(intent, 0) != null) {
                list.add(intent);
            }
        }
        return list;
    }
}
