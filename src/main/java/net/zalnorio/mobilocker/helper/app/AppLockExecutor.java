package net.zalnorio.mobilocker.helper.app;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.Display;

import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.service.LockOverlayService;

public class AppLockExecutor {
    private static final String TAG = "AppLockExecutor";

    /**
     * Cache of verdicts per package: true means known unlocked, false means seen but needing a
     * recheck.
     */
    private final HashMap<String,Boolean> unlockedPackageNames = new HashMap<>();
    /**
     * Packages let through once; each entry is consumed the next time checkPackageChanged sees
     * that package.
     */
    private final HashSet<String> unlockedOncePackageNames = new HashSet<>();
    protected static AppLockExecutor instance;
    private String lastPackageName = "null";
    private int lastDisplayId = Display.DEFAULT_DISPLAY;
    private List<Pair<String, Integer>> inActivePackageNamesOnScreen;
    private boolean lockerForLastPackageNameShown;

    private final Context context;

    private AppLockExecutor(Context mContext) {
        context = mContext;
    }

    /**
     * Lazily created singleton without synchronization; the first caller's context is kept for the
     * process.
     */
    public static AppLockExecutor getInstance(Context context) {

        if (instance == null) {

            instance = new AppLockExecutor(context);
        }

        return instance;
    }

    public String getLastPackageName() {
        return lastPackageName;
    }

    public int getLastDisplayId() {
        return lastDisplayId;
    }

    /**
     * Clears the remembered lock intent so a once-unlocked app does not get its locker replayed.
     */
    public void setUnlockedOncePackageName(String packageName) {
        unlockedOncePackageNames.add(packageName);
        lastLockedIntent = null;
        if (Device.isAndroidGoDevice(context)){
            // Close the previously shown lock activity on Android Go devices.
            MainActivity.getInstance().finish();
        }
    }

    public static boolean testWhiteListedCamera(String packageName) {
        Boolean appWhiteListedForCamera = false;


        if (packageName != null && !Constants.cameraAllowed) {
            Logger.log(TAG, "Checking App for Camera Access: " + packageName);

            List<String> appsWhitelisted = Arrays.asList(Constants.whitelistCamera);
            if (appsWhitelisted.contains(packageName)) {
                Logger.log(TAG, "App Whitelisted for Camera Access: " + packageName);
                appWhiteListedForCamera = true;
            }
        }

        return appWhiteListedForCamera;
    }

    public enum PackageChangedResult  { LOCKED_NORMALLY, LOCKED_CANT_DRAW_OVERLAY, UNLOCKED};

    /**
     * Called for each foreground change. Returns whether the package ended up locked and, for a
     * changed foreground package that can hide overlays, that notification blocking must be used.
     */
    public PackageChangedResult checkPackageChanged(String packageName, int displayId, List<Pair<String, Integer>> activePackageNamesOnScreen) {
        Logger.log(TAG, "start checkPackageChanged " + System.currentTimeMillis());
        Logger.log(TAG, "checkPackageChanged: " + packageName);

        if (packageName == null) {
            Logger.log(TAG, "packageName is null");
            return PackageChangedResult.UNLOCKED;
        }

        inActivePackageNamesOnScreen = activePackageNamesOnScreen;

        // The package counts as locked unless it is cached as unlocked or was unlocked once.

        boolean locked = !unlockedPackageNames.containsKey(packageName) || !unlockedPackageNames.get(packageName);

        locked = locked && !unlockedOncePackageNames.contains(packageName);

        boolean packageNameChanged = !lastPackageName.equals(packageName);
        // A package unlocked once counts as already having its locker shown, so the else branch
        // will not show it again.
        lockerForLastPackageNameShown = lockerForLastPackageNameShown || unlockedOncePackageNames.contains(packageName);

        if (packageNameChanged && locked) {
            // A new locked foreground app invalidates all cached verdicts.
            unlockedPackageNames.clear();

            String subPackageName;
            try {
                // Strips a process suffix, e.g. "com.example:remote" becomes "com.example".
                subPackageName = packageName.replaceAll(":.*", "");
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                subPackageName = packageName;
            }

            Logger.log(TAG, "AS - appchanged  (" + lastPackageName + ">" + subPackageName + " Original: " + packageName + " )");

            onAppClose(lastPackageName, subPackageName);

            if (!onAppOpen(subPackageName, lastPackageName, displayId)) {
                unlockedPackageNames.put(packageName, true);
                testInactivePackageNames(true);
                locked = false;
            } else {
                locked = true;
            }
        } else {
            // Same package or cached unlocked: show the locker only if it has not been shown for
            // this package yet.
            if (!lockerForLastPackageNameShown) {
                // at this point, package name is either not changed or it's not a locked app package
                // in both cases, we need to show the locker if we have not shown it already
                onLockedAppOpen(packageName, displayId);
            } else {
                testInactivePackageNames(true);
                if (!locked) {
                    unlockedPackageNames.put(packageName, true);
                }
            }
        }
        lastPackageName = packageName;
        lastDisplayId = displayId;
        // The one-time unlock is used up now, so the next visit is checked normally.
        unlockedOncePackageNames.remove(packageName);

        if (locked) {
            if (AppHelper.appCanDisableOverlay(packageName) && packageNameChanged) {
                return PackageChangedResult.LOCKED_CANT_DRAW_OVERLAY;
            }
            return PackageChangedResult.LOCKED_NORMALLY;
        } else {
            return PackageChangedResult.UNLOCKED;
        }
    }

    /**
     * Rechecks the other packages on screen and shows a locker on their display if locked; with
     * clear set, the cache is reset when an uncached package is found.
     */
    private void testInactivePackageNames(boolean clear) {
        // Requires inActivePackageNamesOnScreen to be set, which checkPackageChanged does before
        // calling here.
        for (int i = 0; i < inActivePackageNamesOnScreen.size(); i++) {
            Pair<String, Integer> pkg = inActivePackageNamesOnScreen.get(i);
            String pkgName = pkg.first;
            boolean testAgain = true;
            if (!unlockedPackageNames.containsKey(pkgName)) {
                if (clear) {
                    unlockedPackageNames.clear();
                }
                unlockedPackageNames.put(pkgName, false);
            } else {
                testAgain = !unlockedPackageNames.get(pkgName);
            }

            if (testAgain && AppHelper.testBothAppLocked(context, pkgName)) {
                onLockedAppOpen(pkg.first, pkg.second);
            } else {
                unlockedPackageNames.put(pkgName, true);
            }
        }
    }

    /**
     * Returns true only when a locker was requested for the opened app.
     */
    private boolean onAppOpen(String app, String closingApp, int displayId) {
        Logger.log(TAG, "Running onAppOpen");

        // Do we need to lock this app?
        Logger.log(TAG, "UsageStats allowed app to run.");
        boolean locked = AppHelper.testBothAppLocked(context, app);
        if (locked) {

            Logger.log(TAG, "AS - opening app onAppOpen() " + app + "AS - closing app onAppOpen() " + closingApp);
            onLockedAppOpen(app, displayId);
            return true;
        }

        return false;
    }

    public void setLockerForLastPackageNameShown(boolean isLockFragmentShown) {
        lockerForLastPackageNameShown = isLockFragmentShown;
    }

    /**
     * Marks a package unlocked and rechecks the other visible packages without clearing the cache.
     */
    public void setUnlockedPackageName(String packageName) {
        if (packageName == null){
            return;
        }
        unlockedPackageNames.put(packageName, true);
        if (inActivePackageNamesOnScreen != null) {
            testInactivePackageNames(false);
        }
    }

    private void onLockedAppOpen(String app, int displayId) {

        if (app == null) return;

        // A locked app is allowed if it was unlocked once; apps locked because the
        // VPN is not running are always locked.
        boolean locked = AppHelper.testBothAppLocked(context, app) && !unlockedOncePackageNames.contains(app);
        locked = locked ||  AppHelper.isAppVpnLockedButVpnNotRunning(app);

        Logger.log(TAG, "AS - onLockedAppOpen (locked=" + locked + ") --- " + app);
        // Nothing is shown until Constants.READY_TO_BLOCK is set.
        if (locked && Constants.READY_TO_BLOCK) {
            showLocker(app, AppHelper.appCanDisableOverlay(app), displayId, context);
            lockerForLastPackageNameShown = true;
        }
    }

    private void onAppClose(String app, String appToOpen) {
        Logger.log(TAG, "onAppClose " + System.currentTimeMillis());

        // check if it's a locked app
        boolean locked = app != null && AppHelper.testBothAppLocked(context, app);

        if (locked) {
            Logger.log(TAG, "AS - opening app onAppClose() " + appToOpen + "AS - closing app onAppClose() " + app);
            onLockedAppClose(app, appToOpen);
        } else {
            Logger.log(TAG, "AS - there is no package onAppclose()" + app);
        }
    }

    private void onLockedAppClose(String app, String appToOpen) {
        // Leaving for or from our own package keeps the overlay as it is.
        if (context.getPackageName().equals(app) || context.getPackageName().equals(appToOpen)) {
            // nothing to do for our own package
            return;
        }
        // Make sure what we're going to is also not a protected app.
        boolean locked = false;
        if (appToOpen != null) {
            locked = AppHelper.testBothAppLocked(context, appToOpen);
        }

        // The overlay is hidden only when the next app is not locked as well.
        if (!locked) {
            LockOverlayService.hide(context);
        }
    }

    /**
     * Extras tell the overlay why the app is blocked. Server lock takes precedence over user lock,
     * while usage and VPN flags are added separately.
     */
    public static void showLocker(final String packageName, boolean shouldRunAsService, int displayId, Context context) {
        // The block count is written on a separate thread so showing the locker is not held up by
        // the database.
        new Thread(()->{
            AppHelper.incrementBlockedCount(context, packageName);
            Logger.log(TAG, "debug_time after incrementBlockedCount " + System.currentTimeMillis());
        }).start();

        // prepare start service intent
        Intent service = LockOverlayService
                .getLockIntent(context, packageName);
        Logger.log(TAG, "debug_time after getLockIntent " + System.currentTimeMillis());
        // Apps able to hide overlays get the notification-based action instead of the plain
        // compare.
        service.setAction(shouldRunAsService ?
                LockOverlayService.ACTION_NOTIFY_COMPARE : LockOverlayService.ACTION_COMPARE);
        service.putExtra(LockOverlayService.EXTRA_PACKAGE_NAME, packageName);
        service.putExtra(LockOverlayService.EXTRA_DISPLAY_ID, displayId);

        boolean info = AppHelper.testServerAppLocked(context, packageName);
        if (info) {
            // Locked by the server
            service.putExtra(LockOverlayService.EXTRA_SERVER_LOCKED, true);
        }else {
            // The user has this app selected to be locked -- locally.
            info = AppHelper.testAppLocked(context, packageName);
            if (info) {
                service.putExtra(LockOverlayService.EXTRA_USER_LOCKED, true);
            }
        }
        // This lets the visual message know that we're blocking it because of usage.
        info = AppHelper.isLockedByUsage(context, packageName);
        if (info) {
            service.putExtra(LockOverlayService.EXTRA_USAGE_LOCKED, true);
        }
        if (!Constants.isVpnRunning() && AppHelper.testVpnAppLocked(context, packageName)) {
            // The app requires a VPN and it's not running.
            Logger.log(TAG, "Seting vpnLocked to true");
            service.putExtra(LockOverlayService.EXTRA_VPN_LOCKED, true);
        } else {
            Logger.log(TAG, "Seting vpnLocked to false");
            service.putExtra(LockOverlayService.EXTRA_VPN_LOCKED, false);
        }
        Logger.log(TAG, "debug_time before startService " + System.currentTimeMillis());
        // Stored so the same lock can be shown again later.
        AppLockExecutor.getInstance(context).lastLockedIntent = service;
        // On Android Go devices the locker runs as MainActivity instead of a foreground service.
        if (Device.isAndroidGoDevice(context)){
            service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.setClass(context, MainActivity.class);
            ContextCompat.startActivity(context, service, service.getExtras());
        } else {
            ContextCompat.startForegroundService(context, service);
        }

    }

    public Intent getLastLockedIntent() {
        return lastLockedIntent;
    }

    private Intent lastLockedIntent;

    public void resetLastLockedIntent() {
        lastLockedIntent = null;
    }
}
