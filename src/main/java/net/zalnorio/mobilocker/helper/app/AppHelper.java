package net.zalnorio.mobilocker.helper.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.usage.UsageStats;

public class AppHelper {
    private static final String TAG = "AppHelper";

    /**
     * returns true if app can attempt to disable our overlay
     */
    public static boolean appCanDisableOverlay(String packageName) {

        // only checked on Android 11 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        // Only the system settings package is checked; the name comparison ignores case.
        if (!(packageName.equalsIgnoreCase("com.android.settings"))) {
            return false;
        }

        LockerApplication locker = LockerApplication.getInstance();
        PackageManager packageManager = locker.getPackageManager();
        PackageInfo appInfo;


        // A missing package is logged and treated as unable to disable the overlay.
        try {
            appInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (appInfo != null) {
                // requestedPermissions can be null when a package requests no permissions, so this
                // loop assumes the settings package always requests some.
                for (int i = 0; i < appInfo.requestedPermissions.length; i++) {
                    if (appInfo.requestedPermissions[i].equalsIgnoreCase("android.permission.HIDE_NON_SYSTEM_OVERLAY_WINDOWS")) {
                        Logger.log(TAG, packageName + " can disable overlay. Using notification blocking");
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, e);
        }
        return false;
    }

    /**
     * Returns null rather than an empty list when the table has no rows, so callers must check for
     * null.
     */
    public static List<App> getApps(Context context) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        List<App> allApps = db.getAllApps();
        if (allApps.size() > 0) {
            return allApps;
        } else {
            return null;
        }
    }

    /**
     * Besides collecting names, this fills Constants.appCaseMap from lower-cased name to real
     * name, so later case-insensitive lookups can recover the exact name.
     */
    public static Set<String> getInstalledPackages(Context context) {
        Set<String> apps = new HashSet<>();
        // Above Android 6.0 disabled packages are included through MATCH_DISABLED_COMPONENTS; the
        // older path uses other flags and swallows any failure, returning whatever was collected.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            List<PackageInfo> list = context.getPackageManager().getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS);
            for (PackageInfo pi : list) {
                apps.add(pi.packageName);
                Constants.appCaseMap.put(pi.packageName.toLowerCase(), pi.packageName);
            }
        } else {
            try {
                List<PackageInfo> list = context.getPackageManager().getInstalledPackages(PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA);
                for (PackageInfo pi : list) {
                    apps.add(pi.packageName);
                    Constants.appCaseMap.put(pi.packageName.toLowerCase(), pi.packageName);
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }
        return apps;
    }

    /**
     * If VPN restrictions are enabled and our vpn is not running, an app that is
     * controlled by the VPN lists is locked as well.
     * @param packageName - package name of the app we're checking
     * @return T/F of whether or not the app should be locked
     */
    public static Boolean isAppVpnLockedButVpnNotRunning(String packageName) {
        // Nothing is locked while our VPN runs or VPN restrictions are disabled.
        Boolean isItLocked = false;

        if (!Constants.isVpnRunning() && !Constants.VPN_RESTRICTIONS_DISABLED) {

            // White List
            if (isAppInVpnAllowedList(packageName)) {
                isItLocked = true;
            } else {
                // Black list, we need to check and make sure it's in the controlled
                // list.
                if (Constants.vpnDisallowedApps.length > 0 && !isAppInVpnDisallowedList(packageName)) {
                    isItLocked = true;
                }
            }
        }
        return isItLocked;
    }

    /**
     * Matches the exact name first, then the lower-cased name, so a list holding lower-case
     * entries still matches a mixed-case package.
     */
    public static boolean isAppInVpnAllowedList(String packageName) {
        List<String> allowedList = Arrays.asList(Constants.vpnAllowedApps);
        boolean appInAllowedList = false;
        if (allowedList.contains(packageName)) {
            Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + packageName);
            appInAllowedList = true;
        } else {
            if (allowedList.contains(packageName.toLowerCase())) {
                Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + packageName.toLowerCase());
                appInAllowedList = true;
            } else {
                appInAllowedList = false;
            }
        }
        return appInAllowedList;
    }

    /**
     * Same exact-then-lower-case matching as the allowed list, against
     * Constants.vpnDisallowedApps.
     */
    public static boolean isAppInVpnDisallowedList(String packageName) {
        List<String> disallowedList = Arrays.asList(Constants.vpnDisallowedApps);
        boolean appInDisallowedList = false;
        if (disallowedList.contains(packageName)) {
            Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + packageName);
            appInDisallowedList = true;
        } else {
            if (disallowedList.contains(packageName.toLowerCase())) {
                Logger.log(TAG, "VPN Checking:  Constants.vpnDisallowedApps doesn't contain: " + packageName.toLowerCase());
                appInDisallowedList = true;
            } else {
                appInDisallowedList = false;
            }
        }
        return appInDisallowedList;
    }

    /**
     * Combined lock test in priority order: VPN lists, server status 2 or 3, server VPN
     * requirement, usage limits, local status 2, then the system UI after tampering. Returns true
     * for locked.
     */
    public static Boolean testBothAppLocked(Context context, String packageName) {
        Logger.log(TAG, "testBothAppLocked: " + packageName);

        if ( isAppVpnLockedButVpnNotRunning(packageName)) {
            Logger.log(TAG, packageName + " is supposed to be blocked unless the VPN is running and it's not going.");

            //VPN is locked and should be blocked

            return true;
        }

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ServerApp serverApp = db.getServerAppByName(packageName);
        App clientApp = db.getAppByName(packageName);
        if (serverApp != null) {
            Boolean vpnRunningOnDevice = Constants.isVpnRunning();
            // Device.isSomeVpnIsRunning is only logged here; decisions use our own VPN state.
            Logger.log(TAG, "Testing: " + packageName + " ServerApp Status: " + serverApp.status + " is our vpn Running: " + vpnRunningOnDevice + " is some vpn running " + Device.isSomeVpnIsRunning(context));

            // Statuses forced by the server are always locked
            if (serverApp.status == Constants.APP_LOCK_SERVER_DISABLED || serverApp.status == Constants.APP_LOCK_SERVER_LOCK_ONLY) {
                return true;
            }

            // The server says we need a VPN and ours is not running
            if (serverApp.requireVpn && !vpnRunningOnDevice && !Constants.VPN_RESTRICTIONS_DISABLED) {
                return true;
            }

            //Check to see if usage stats allow us to run or not, return TRUE for a locked state
            if (!UsageStats.isAppAllowedToRun(serverApp, Constants.usm)) {
                return true;
            }
        } else {
            Logger.log(TAG, "SA is null");
        }

        if (clientApp != null && clientApp.status == Constants.APP_LOCK_LOCAL_LOCKED) {
            Logger.log(TAG, "Testing: " + packageName + " LocalApp Status: " + clientApp.status);
            return true;
        }
        // Lock the system UI once tampering has been detected
        if (packageName.equalsIgnoreCase("com.android.systemui") && Constants.tamperingDetected) {
            return true;
        }
        if (clientApp == null) {
            Logger.log(TAG, "clientApp is null");
        }

        return false;
    }

    /**
     * True when the app is blocked only for VPN reasons, either a server requirement or the VPN
     * lists.
     */
    public static Boolean testVpnAppLocked(Context context, String packageName) {

        Boolean vpnRunningOnDevice = Constants.isVpnRunning();
        Logger.log(TAG, "testVpnAppLocked on app: " + packageName + " VPN Status: " + vpnRunningOnDevice);
        Boolean isBlocked = false;
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ServerApp serverApp = db.getServerAppByName(packageName);

        if (serverApp != null) {
            Logger.log(TAG, "testVpnAppLocked found ServerApp: " + serverApp.name);

            if (serverApp.requireVpn && !Constants.VPN_RESTRICTIONS_DISABLED) {
                // The server says we need a VPN, is it running or not?
                if (!vpnRunningOnDevice) {
                    isBlocked = true;
                }
            }
        }

        if (!isBlocked && isAppVpnLockedButVpnNotRunning(packageName)) {
            //VPN is locked and should be blocked
            isBlocked = true;
        }
        Logger.log(TAG, "testVpnAppLocked: " + isBlocked);

        return isBlocked;
    }

    /**
     * Inverted result: false means the app depends on the VPN (server flag or list rules), true
     * means it does not. Unlike testVpnAppLocked, VPN running state and VPN_RESTRICTIONS_DISABLED
     * are not consulted.
     */
    public static Boolean testVpnAppNotLocked(Context context, String packageName) {

        Boolean isServerVpnApp = false;
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ServerApp serverApp = db.getServerAppByName(packageName);

        if (serverApp != null) {
            Logger.log(TAG, "testVpnAppLocked found ServerApp: " + serverApp.name);

            if (serverApp.requireVpn) {
                isServerVpnApp = true;
            }
        }

        if ( !isServerVpnApp){
            if (isAppInVpnAllowedList(packageName)) {
                isServerVpnApp = true;
            }
            if ( !isServerVpnApp){
                if (Constants.vpnDisallowedApps.length > 0 && !isAppInVpnDisallowedList(packageName)) {
                    isServerVpnApp = true;
                }
            }
        }

        // FALSE == locked
        return !isServerVpnApp;
    }

    /**
     * TESTS IF an app is locked based on usage
     * @param context - context
     * @param packageName - name of package to test
     * @return - TRUE -> USAGE LOCKED
     */
    public static Boolean isLockedByUsage(Context context, String packageName) {

        // By default, we're allowing it to run, we're done after this
        Boolean isItLocked = false;

        //Check the server app
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ServerApp serverApp = db.getServerAppByName(packageName);

        // Apps without a server record have no usage limits and are never usage-locked.
        if ( serverApp == null ){
            return isItLocked;
        }
        return !UsageStats.isAppAllowedToRun(serverApp, Constants.usm);

    }

    /**
     * Server lock only: status 2 or 3, or the system UI once tampering is detected.
     */
    public static Boolean testServerAppLocked(Context context, String packageName) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ServerApp serverApp = db.getServerAppByName(packageName);
        boolean isServerLocked = false;
        if (serverApp != null) {
            if (serverApp.status == Constants.APP_LOCK_SERVER_DISABLED || serverApp.status == Constants.APP_LOCK_SERVER_LOCK_ONLY) {
                isServerLocked = true;
            }
        }

        return packageName.equals("com.android.systemui")
                && Constants.tamperingDetected ? true : isServerLocked;
    }

    /**
     * Local lock only: status 2, or the system UI once tampering is detected.
     */
    public static Boolean testAppLocked(Context context, String packageName) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        App app = db.getAppByName(packageName);
        boolean isBlocked = false;
        if (app != null) {
            if (app.status == Constants.APP_LOCK_LOCAL_LOCKED) {
                isBlocked = true;
            }
        }

        return packageName.equals("com.android.systemui")
                && Constants.tamperingDetected ? true : isBlocked;
    }

    /**
     * Writes a fresh App holding only the name and status; other fields keep their defaults in the
     * object passed to addOrUpdateApp.
     */
    public static void saveAppLocked(Context context, String packageName, int status) {
        Logger.log(TAG, "AppHelper.saveAppLocked  Locking or Unlocking: Setting " + packageName + " AS: " + status);
        DatabaseHelper db = DatabaseHelper.getInstance(context); 
        App app = new App();
        app.app = packageName;
        app.status = status;
 
        db.addOrUpdateApp(app);
    }

    /**
     * Apps with no local record are not counted; the count starts from an existing row only.
     */
    public static void incrementBlockedCount(Context context, String packageName) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        App originalApp = db.getAppByName(packageName);
        if (originalApp == null)
            return;

        App app = new App();
        Logger.log(TAG, "Original App: " + originalApp.app + " Original Count: " + originalApp.blocked_count);
        if (originalApp != null) {
            app.app = packageName;
            app.blocked_count = originalApp.blocked_count + 1;

        } else {
            app.app = packageName;
            app.blocked_count = 1;

        }
        db.addOrUpdateApp(app);
    }
}
