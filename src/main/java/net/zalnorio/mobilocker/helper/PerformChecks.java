package net.zalnorio.mobilocker.helper;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.locker.lock.AppLockAccessibilityService;

public class PerformChecks {
    private static final String TAG = "PerformChecks";

    public static boolean checkUsageStats(final Context context) {
        //Check for usage; the check is skipped in device owner mode
        boolean usageStatsOn = true;

        if (!Constants.TEST_DEVICE_OWNER) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 || Constants.IS_KINDLE) {
                AppOpsManager appOps = (AppOpsManager) context
                        .getSystemService(Context.APP_OPS_SERVICE);
                final int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());

                usageStatsOn = mode == AppOpsManager.MODE_ALLOWED;
            }
        }

        if (usageStatsOn) {
            Logger.log(TAG, "We Have Usage Stats Privileges.");
        } else {
            Logger.log(TAG, "We Need Usage Stats Privileges.");
        }

        return usageStatsOn;
    }

    public static boolean checkOverlayPermissions(final Context context) {
        boolean overlaysOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);

        if (Device.isAndroidGoDevice(context)) {
            overlaysOn = true;
        }
        return overlaysOn;
    }

    public static boolean checkAccessibilitySettings(final Context context) {
        final String service = context.getPackageName() + "/" + AppLockAccessibilityService.class.getCanonicalName();
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        String settingValue = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (settingValue != null) {
            colonSplitter.setString(settingValue);
            while (colonSplitter.hasNext()) {
                String componentNameString = colonSplitter.next();
                if (componentNameString.equalsIgnoreCase(service)) {
                    Logger.log(TAG, "We Have Accessibility Privileges");

                    Constants.TEST_ACCESSIBILITY_SETTINGS = true;

                    return true;
                }
            }
        }

        return false;
    }

    public static String checkDefaultLauncher(final Context context) {
        String defaultLauncher = "N/A";
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        try {
            ResolveInfo defaultLauncherResolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            defaultLauncher = defaultLauncherResolveInfo.activityInfo.packageName;
        } catch (NullPointerException npe) {
        }

        return defaultLauncher;
    }

    public static boolean checkDeactivateAllow() {
        final PrefUtils prefUtils = new PrefUtils();

        Constants.ALLOW_DEACTIVATE = prefUtils.getBoolean(R.string.pref_key_allow_deactivate_admin, R.bool.pref_def_allow_deactivate_admin);

        if (Constants.ALLOW_DEACTIVATE) {
            Logger.log(TAG, "Allow Deactivate is turned on.  This is a security flaw.");
        } else {
            Logger.log(TAG, "Allow Deactivate is turned off.");
        }

        return Constants.ALLOW_DEACTIVATE;
    }

    public static boolean isActiveAdmin() {
        return Constants.devicePolicyManager.isAdminActive(Constants.adminMobiLocker);
    }

    public static boolean isBatteryOptimized(final Context context) {
        //Check for battery optimization if needed
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        } else {
            return !powerManager.isIgnoringBatteryOptimizations(packageName);
        }
    }

    public static boolean isCurrentPasswordEmpty() {
        Constants.CURRENT_PASSWORD_EMPTY = new PrefUtils().isCurrentPasswordEmpty();
        return Constants.CURRENT_PASSWORD_EMPTY;
    }
}
