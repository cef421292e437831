package net.zalnorio.mobilocker.helper.device;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.receivers.PackageInstalledReceiver;
import net.zalnorio.mobilocker.receivers.UserPresentReceiver;

public class Device
{
    private static final String TAG = "Device";
    private static final int CACHE_VPN_RUNNING_INTERVAL_MS = 100;

    private static long lastVpnRunningTime;
    private static boolean lastVpnRunningResult;

    public static boolean isBeforeN()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean isKindle()
    {
        return (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire"))
                || Build.MODEL.startsWith("KF");
    }

    /**
     * Unregisters first so the shared receiver instance is never registered twice. Unregistering
     * an unregistered receiver throws, which is why those exceptions are swallowed.
     */
    public static void registerPackageAddedReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        filter.addDataScheme("package");
        try
        {
            context.unregisterReceiver(PackageInstalledReceiver.instance);
        } catch (Exception e)
        {
        }
        try
        {
            context.registerReceiver(PackageInstalledReceiver.instance, filter);
        } catch (Exception e)
        {
        }
    }

    public static void registerUserPresentReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        try
        {
            context.unregisterReceiver(UserPresentReceiver.instance);
        } catch (Exception e)
        {
        }
        try
        {
            context.registerReceiver(UserPresentReceiver.instance, filter);
        } catch (Exception e)
        {
        }
    }

    /**
     * Results are cached for 100 ms, for example a second call 40 ms after the first returns the
     * stored value. If the check throws, the previous result is kept and returned.
     */
    public static boolean isSomeVpnIsRunning(Context context) {
        long now = System.currentTimeMillis();
        if (now - lastVpnRunningTime < CACHE_VPN_RUNNING_INTERVAL_MS) {
            Logger.log(TAG, "isSomeVpnIsRunning Cached: " + lastVpnRunningResult);
            return lastVpnRunningResult;
        } else {
            // The timestamp is set before the check runs, so a call that fails still starts a new
            // 100 ms cache window.
            lastVpnRunningTime = System.currentTimeMillis();
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                lastVpnRunningResult = isSomeVpnIsRunningAndroid21Plus(context);
            } else {
                lastVpnRunningResult = isSomeVpnIsRunningOldAndroid();
            }
        } catch (Exception ex) { Logger.log(TAG, ex); }

        return lastVpnRunningResult;
    }

    /**
     * Before API 21, detects a VPN by any interface that is up and whose name starts with tun,
     * pptp or ppp.
     */
    private static boolean isSomeVpnIsRunningOldAndroid() throws Exception {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface intf : interfaces) {
            if (!intf.isUp())
                continue;
            String name = intf.getName().toLowerCase();
            if (name.startsWith("tun") || name.startsWith("pptp") || name.startsWith("ppp")) {
                return true;
            }
        }
        return false;
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isSomeVpnIsRunningAndroid21Plus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network[] networks = cm.getAllNetworks();
            Logger.log(TAG, "isSomeVpnIsRunningAndroid21Plus Network count: " + networks.length);
            for (int i = 0; i < networks.length; i++) {
                // getNetworkCapabilities may return null for a network that disappears between the
                // two calls, and hasTransport would then throw. isSomeVpnIsRunning catches and
                // logs that exception.
                NetworkCapabilities caps = cm.getNetworkCapabilities(networks[i]);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Uses external cache when available, otherwise internal cache, so the log location can change
     * between runs.
     */
    public static File getCacheDir() {
        LockerApplication app = LockerApplication.getInstance();
        File sdcachedDir = app.getExternalCacheDir();
        if (sdcachedDir == null) {
            sdcachedDir = app.getCacheDir();
        }
        return sdcachedDir;
    }

    /**
     * True on Q (API 29) and later.
     */
    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean isSystemApp(final ApplicationInfo appInfo) {
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        }
        return (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    public static PendingIntent getPendingActivityIntentCompat(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, getPendingIntentFlagsCompat(flags));
    }

    /**
     * On API 31 and later every PendingIntent must declare mutability, so FLAG_MUTABLE is added. A
     * caller passing FLAG_IMMUTABLE would get both flags.
     */
    public static int getPendingIntentFlagsCompat(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    /**
     * Uses the low-RAM flag as the Android Go signal, and only on API 23 and later.
     */
    public static boolean isAndroidGoDevice(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isLowRamDevice = am.isLowRamDevice();
            Logger.log(TAG, "Is Android GO: " + isLowRamDevice);
            return isLowRamDevice;
        }
        return false;
    }
}
