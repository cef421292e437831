/*
 * Sets up process-wide state when the app starts. onCreate stores the singleton, starts
 * WorkManager with a two-thread pool, then runs init, which copies preferences into static
 * Constants fields, registers with Firebase messaging, fills the VPN and camera app lists, and,
 * when the app is device owner, grants itself runtime permissions. The locked-package maps are
 * created empty in init and filled later on a background thread from the database, so readers can
 * see them empty for a while. After init, onCreate starts the VPN service if consent is already
 * given and rebuilds the notification channels, and onTerminate unregisters the package-installed
 * and user-present receivers.
 */
package net.zalnorio.mobilocker;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.alreria.app.service.AlreRiaVpnService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.helper.device.camera.CameraApps;
import net.zalnorio.mobilocker.helper.device.camera.CameraManager;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.usage.UsageStats;
import net.zalnorio.mobilocker.receivers.BootCompleteReceiver;
import net.zalnorio.mobilocker.receivers.PackageInstalledReceiver;
import net.zalnorio.mobilocker.receivers.UserPresentReceiver;

public class LockerApplication extends Application {

    private static final String TAG = "LockerApplication";

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static LockerApplication instance;
    /**
     * Holds true only until init overwrites it from the stored preference.
     */
    public static Boolean serverForceLock = true;
    public static Boolean LicenseActive = true;

    /**
     * Bound to the "setting-lib" library loaded in the static block; it is only called through
     * setFdsanLevelToNone, on Android Q and later.
     */
    public native void setFdsanWarningLevel();
    /**
     * If the library cannot be found, class initialization fails with an UnsatisfiedLinkError and
     * the application cannot start.
     */
    static
    {
        // Load native library during static initialization of the class
        System.loadLibrary("setting-lib");
    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        setFdsanLevelToNone();

        // Installs a custom configuration with two worker threads; it runs before init so that any
        // code reaching WorkManager later gets this instance.
        WorkManager.initialize(
                this,
                new androidx.work.Configuration.Builder()
                        .setExecutor(Executors.newFixedThreadPool(2))
                        .build());

        Logger.log(TAG,"Initializing App");
        // Runs before the VPN start so the Constants fields and app lists that the VPN code reads
        // are already filled.
        init(this);

        Logger.log(TAG,"Starting APP");

        // VPN INIT
        Logger.log(TAG,"Initializing VPN");
        initVPNSettings();
        resetNotificationChannels();
    }

    /**
     * On Android Q and later, deletes every existing channel and has NotificationHelper create
     * them again, so channel settings come from code; on older versions nothing happens.
     */
    private void resetNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (NotificationChannel notificationChannel : notificationChannels) {
                // Each deletion is wrapped on its own so one failing channel does not stop the
                // rest from being removed.
                try {
                    notificationManager.deleteNotificationChannel(notificationChannel.getId());
                } catch (Exception e) {
                    //do nothing
                }
            }
            NotificationHelper.createChannels(this);
        }
    }

    public void setFdsanLevelToNone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setFdsanWarningLevel();
        }
    }

    /**
     * Loads settings into Constants and registers services; the order matters because later steps
     * read fields set earlier, such as devicePolicyManager before the device-owner check and the
     * empty maps before the background fill.
     */
    public static void init(Context context) {
        Resources res = context.getResources();

        PrefUtils prefUtils = new PrefUtils();

        Constants.IS_KINDLE = Device.isKindle();

        try {
            // A ClassCastException means the stored value has another type, so the resource
            // default is used instead.
            Constants.MULTIPLE_USER_BLOCK = prefUtils.getBoolean(R.string.pref_key_android_multiple_user_block,
                                                                R.bool.pref_def_android_multiple_user_block);
        } catch (ClassCastException e) {
            // support legacy
            Constants.MULTIPLE_USER_BLOCK = res.getBoolean(R.bool.pref_def_android_multiple_user_block);
        }

        // Firebase must be initialized before FirebaseMessaging.getInstance is called below.
        FirebaseApp.initializeApp(context);

        FirebaseMessaging
                .getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    try {
                        String token = task.getResult();
                        prefUtils.put(R.string.pref_key_firebase_token, token).apply();
                        Constants.FIREBASE_TOKEN = token;
                        Logger.log(TAG,"FireBase Token " + token);
                    } catch (Exception e) {
                        Logger.log(TAG,e);
                    }
                });

        // Subscribes to a topic named by the application id resource.
        FirebaseMessaging.getInstance().subscribeToTopic(res.getString(R.string.application_id));

        Logger.log(TAG,"Multiple Users Blocked? " + Constants.MULTIPLE_USER_BLOCK);

        SharedPreferences prefs = context.getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied before split-list
        // apps are added.
        HashSet<String> allowed = new HashSet<>(prefs.getStringSet(context.getString(R.string.pref_key_socks_allowed_apps),
                new HashSet<>()));

        String splitList = prefs.getString(context.getString(R.string.pref_key_vpn_split_apps), "");
        if (!TextUtils.isEmpty(splitList)) {
            // For example, entries with server ids 5 and -1 add only the apps of server 5 to the
            // allowed set; an empty string skips parsing entirely.
            VpnSettingsResponse.SplitList splitSettings = new Gson().fromJson(splitList, VpnSettingsResponse.SplitList.class);
            for (VpnSettingsResponse.AppServers appServer : splitSettings) {
                if (appServer.server.id == -1){
                    continue;
                }
                allowed.addAll(appServer.apps);
            }
        }

        Apps.populateVpnAllowedApps(allowed);
        Apps.populateVpnDisallowedApps(context);
        // Copied into a new set for the same reason as the allowed set above.
        HashSet<String> cameraAllowed = new HashSet<>(prefs.getStringSet(context.getString(R.string.pref_key_camera_allowed_apps), new HashSet<>()));
        CameraApps.populateCameraApps(cameraAllowed);

        Constants.TAMPERING_DETECTION_ENABLED = prefUtils.getBoolean(R.string.pref_key_android_tampering_detection,
                                                R.bool.pref_def_android_tampering_detection);
        Constants.ALLOW_DEACTIVATE = prefUtils.getBoolean(R.string.pref_key_allow_deactivate_admin,
                                     R.bool.pref_def_allow_deactivate_admin);
        Constants.CAMERA_ACCESS_PER_APP = prefUtils.getBoolean(R.string.pref_key_android_camera_access_per_app,
                                            R.bool.pref_def_android_camera_access_per_app);

        // The usage stats manager exists only from Lollipop; on older versions usm keeps its prior
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Constants.usm = UsageStats.getUsageStatsManager(context);
        }

        // This is the default preference file, separate from the named file read above; a missing
        // id gives an empty uuid.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Constants.uuid = settings.getString("idgenerated", "");
        Constants.DEVICE_PHONE_NUMBER = settings.getString("DEVICE_PHONE_NUMBER", "");

        Logger.log(TAG,"UUID: " + Constants.uuid);
        // NEVER stands in the timestamp until a sync has been stored.
        Constants.LAST_SYNC_TIMESTAMP = prefUtils.getString(R.string.pref_last_sync, "NEVER");

        Logger.log(TAG,"Last Sync Init: " + Constants.LAST_SYNC_TIMESTAMP);
        serverForceLock = prefUtils.getBoolean(R.string.pref_enable_server_force_lock,
                R.bool.pref_def_enable_server_force_lock);
        Constants.enableLockService = prefUtils.getBoolean(R.string.pref_enable_lock_service,
                R.bool.pref_def_enable_lock_service);

        Constants.tamperingDetected = prefUtils.getBoolean(R.string.pref_key_android_tampering_detected,
                                      R.bool.pref_def_android_tampering_detected);
        Constants.BROWSER_LOGIN = prefUtils.getBoolean(R.string.pref_key_android_browser_login,
                                    R.bool.pref_def_android_browser_login);
        Constants.ACCESSIBILITY_SERVICE_NAME = res.getString(R.string.accessibility_service_name);
        Constants.devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Constants.adminMobiLocker = new ComponentName(
                context,
                MLDeviceAdminReceiver.class
        );

        // The outer catch covers a SecurityException from isDeviceOwnerApp itself; the inner ones
        // cover single grants.
        try {
            // Only a device owner may call setPermissionGrantState, so every grant below sits
            // inside this branch.
            if (Constants.devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                // Permissions
                Constants.TEST_DEVICE_OWNER = true;
                String packageName = context.getPackageName();
                ComponentName adminReceiver = MLDeviceAdminReceiver.getComponentName(context);
                List<String> permissions = MLDeviceAdminReceiver.getRuntimePermissions(
                        context.getPackageManager(),
                        packageName
                );

                // Give ourselves all sensitive permissions
                for (String permission : permissions) {
                    // Each permission has its own try so one SecurityException does not stop the
                    // remaining grants.
                    try {
                        // Version 23 got us runtime permissions
                        // Note: will be out of this block if we're version 22 or lower
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A false result means the grant was not applied; it is only logged,
                            // and the loop goes on.
                            if (Constants.devicePolicyManager.setPermissionGrantState(
                                    adminReceiver,
                                    packageName,
                                    permission,
                                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                                Logger.log(TAG,"Successfully granted permission to self: " + permission);
                            } else {
                                Logger.log(TAG,"Failed to auto grant permission to self: " + permission);
                            }
                        } else {
                            Logger.log(TAG,
                                    "API level not high enough to grant permissions: "
                                            + Build.VERSION.SDK_INT
                                            + " Looking for: " + Build.VERSION_CODES.M);
                        }
                    } catch (SecurityException e) {
                        Logger.log(TAG,"Security ERROR: Failed to auto grant permission to self: " + permission);
                    }
                }

                // Grant system access
                try {
                    // PACKAGE_USAGE_STATS and then SYSTEM_ALERT_WINDOW are granted the same way,
                    // each in its own try so a failure of one does not skip the other.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Constants.devicePolicyManager.setPermissionGrantState(
                                adminReceiver,
                                packageName,
                                Manifest.permission.PACKAGE_USAGE_STATS,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                            Logger.log(TAG,"Successfully granted permission to self: "
                                    + Manifest.permission.PACKAGE_USAGE_STATS
                            );
                        } else {
                            Logger.log(TAG,"Failed to auto grant permission to self: "
                                    + Manifest.permission.PACKAGE_USAGE_STATS
                            );
                        }
                    } else {
                        Logger.log(TAG,"API level not high enough to grant permissions: "
                                + Build.VERSION.SDK_INT
                                + " Looking for: " + Build.VERSION_CODES.M);
                    }
                } catch (SecurityException e) {
                    Logger.log(TAG,"Security ERROR: Failed to auto grant permission to self: "
                            + Manifest.permission.PACKAGE_USAGE_STATS
                    );
                }

                // Grant overlay access
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Constants.devicePolicyManager.setPermissionGrantState(
                                adminReceiver,
                                packageName,
                                Manifest.permission.SYSTEM_ALERT_WINDOW,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                            Logger.log(TAG,"Successfully granted permission to self: "
                                    + Manifest.permission.SYSTEM_ALERT_WINDOW
                            );
                        } else {
                            Logger.log(TAG,"Failed to auto grant permission to self: "
                                    + Manifest.permission.SYSTEM_ALERT_WINDOW
                            );
                        }
                    } else {
                        Logger.log(TAG,"API level not high enough to grant permissions: "
                                + Build.VERSION.SDK_INT
                                + " Looking for: " + Build.VERSION_CODES.M);
                    }
                } catch (SecurityException e) {
                    Logger.log(TAG,"Security ERROR: Failed to auto grant permission to self: "
                            + Manifest.permission.SYSTEM_ALERT_WINDOW
                    );
                }
            } else {
                Logger.log(TAG,"We're not a device owner.  Can't give out permissions.");
            }
        } catch (SecurityException e) {
            Logger.log(TAG,e.toString());
        }

        Logger.log(TAG,"Device Owner: " + Constants.TEST_DEVICE_OWNER);

        // Fresh maps replace any from an earlier init; they must exist before
        // populateAppCacheFromDbAsync starts, since its thread puts entries into them.
        Constants.unlockMap = new HashMap<>();

        Constants.bothLockedPackages = new HashMap<>();
        Constants.lockedPackages = new HashMap<>();

        populateAppCacheFromDbAsync(context);

        // The notification reflects whether the accessibility check passed.
        if(PerformChecks.checkAccessibilitySettings(context)) {
            NotificationHelper.showNotification(context,true);
        } else {
            NotificationHelper.showNotification(context,false);
        }

        CameraManager.applyCameraRules(context);
        Logger.log(TAG,"Is Current Password Empty? " + prefUtils.isCurrentPasswordEmpty());
        // READY_TO_BLOCK is only ever cleared here, never set to true.
        if (prefUtils.isCurrentPasswordEmpty()) {
            Constants.READY_TO_BLOCK = false;
        }

        SharedPreferences prefs2 = PrefUtils.prefs(context);
        String actualDefault = context.getString(R.string.pref_val_perf_normal);
        String performance = prefs2.getString(context.getString(R.string.pref_key_performance), actualDefault);
        // An empty stored value becomes "0", giving an INTERVAL of 0; a non-numeric value makes
        // parseLong throw a NumberFormatException.
        if (performance.length() == 0) {
            performance = "0";
        }
        Constants.INTERVAL = Long.parseLong(performance);
        Logger.log(TAG,"Scheduling alarm (interval=" + Constants.INTERVAL + ")");

        // These registrations are matched by the unregisterReceiver calls in onTerminate.
        Device.registerPackageAddedReceiver(context);
        Device.registerUserPresentReceiver(context);

        BootCompleteReceiver.scheduleSyncStartup(context);
    }

    /**
     * Returns at once; callers must not expect the locked-package maps to be filled when init
     * returns.
     */
    private static void populateAppCacheFromDbAsync(final Context context) {
        // Fill the locked packages caches from the database on a background thread
        new Thread() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                // Locks the shared DatabaseHelper instance so other code synchronizing on it does
                // not read while these caches are being built.
                synchronized (dbHelper) {
                    List<App> apps = AppHelper.getApps(context);
                    if (apps != null) {
                        for (App app : apps) {
                            // Only locally locked apps go into lockedPackages, while
                            // bothLockedPackages collects these together with the server-disabled
                            // apps added below.
                            if (app.status == Constants.APP_LOCK_LOCAL_LOCKED) {
                                Constants.lockedPackages.put(app.app, true);
                                Constants.bothLockedPackages.put(app.app, true);
                            }
                        }
                    }

                    // Populate server blocked packages
                    Constants.serverBlockedPackages = new HashMap<>();
                    List<ServerApp> serverApps = dbHelper.getServerAppsByStatus(Constants.APP_LOCK_SERVER_DISABLED);
                    if (serverApps != null) {
                        for (ServerApp app : serverApps) {
                            Constants.serverBlockedPackages.put(app.app, true);
                            Constants.bothLockedPackages.put(app.app, true);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Starts the VPN service only when the app is not on the non-VPN class and consent already
     * exists; otherwise it only logs.
     */
    private void initVPNSettings() {
        if (!CheckOtherVpnIsRunningWorker.isAppOnNonVpnClass()){
            Logger.log(TAG,"App Startup - VPN Enabled.");

            try {
                // prepare returns null when VPN consent has already been given; a non-null Intent
                // means consent must still be asked for, so nothing is started here.
                Intent intent = VpnService.prepare(this);
                if (intent == null) {
                    Logger.log(TAG,"Starting vpn");
                    AlreRiaVpnService.start(this);
                } else {
                    Logger.log(TAG,"Not starting vpn");
                }
            }catch (Exception e){
                Logger.log(TAG,"App Startup - VPN NOT Enabled due to internal android bug in vpn.prepare.");
            }


        }
        else{
            Logger.log(TAG,"App Startup - VPN NOT Enabled.");

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // unregisterReceiver throws an IllegalArgumentException if a receiver was never
        // registered.
        unregisterReceiver(PackageInstalledReceiver.instance);
        unregisterReceiver(UserPresentReceiver.instance);
        super.onTerminate();
    }

    public static LockerApplication getInstance() {
        return instance;
    }
    /**
     * Returns false when there is no connectivity service or no active network, and true while a
     * connection is still being set up.
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (null != connectivityManager) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
