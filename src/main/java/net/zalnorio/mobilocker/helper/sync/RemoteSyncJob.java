package net.zalnorio.mobilocker.helper.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.model.request.app.AppUpdateRequest;
import net.zalnorio.mobilocker.api.model.response.app.AppUpdateResponse;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.App;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.CertUtils;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.update.SyncUpdater;

import java.util.HashMap;
import java.util.HashSet;

import retrofit2.Response;

/**
 * The sync with the server: sends the installed apps, the local locks and the device state
 * (AppInterface.sendAppUpdate), stores the server's app rules in the database and its settings in
 * the preferences, then fetches the VPN settings and asks for a VPN restart when they changed.
 */
public class RemoteSyncJob extends Worker {
    private static final String TAG = "RemoteSyncJob";
    public static final String ACTION_RESTART_VPN = "net.zalnorio.mobilocker.ACTION_RESTART_VPN";

    /** The observer of the last manual sync (MainActivity), kept while it runs. */
    private static SyncUpdater syncUpdateManager;

    public RemoteSyncJob(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void setSyncUpdateManager(SyncUpdater syncUpdater) {
        syncUpdateManager = syncUpdater;
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (TextUtils.isEmpty(Constants.uuid)) {
            Logger.log(TAG, "Not signed in: no sync");
            return Result.failure();
        }
        AppInterface api = ApiClient.getClient().create(AppInterface.class);
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        try {
            Response<AppUpdateResponse> response = api.sendAppUpdate(buildRequest(context, db)).execute();
            AppUpdateResponse update = response.body();
            if (!response.isSuccessful() || update == null) {
                Logger.log(TAG, "Sync refused: " + response.code());
                return Result.failure();
            }
            db.clearUserPresentHistory();
            storeAppRules(db, update);
            storeSettings(context, update);

            Response<VpnSettingsResponse> vpn = api.getVpnSettings(Constants.uuid).execute();
            if (vpn.isSuccessful() && vpn.body() != null && storeVpnSettings(context, vpn.body())) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_RESTART_VPN));
            }
        } catch (Exception e) {
            Logger.log(TAG, e);
            return Result.failure();
        } finally {
            syncUpdateManager = null;
        }
        DeviceOwnerUtils.applyDeviceOwner(context);
        Constants.LAST_SYNC_TIMESTAMP = String.valueOf(System.currentTimeMillis());
        new PrefUtils(context).put(R.string.pref_last_sync, Constants.LAST_SYNC_TIMESTAMP).apply();
        Constants.SYNC_SOURCE = "";
        return Result.success();
    }

    private static AppUpdateRequest buildRequest(Context context, DatabaseHelper db) {
        AppUpdateRequest request = new AppUpdateRequest();
        request.uuid = Constants.uuid;
        request.syncSource = Constants.SYNC_SOURCE;
        request.androidApiLevel = Build.VERSION.SDK_INT;
        request.versionCode = Constants.versionCode;
        request.versionName = Constants.versionName;
        request.allowDeactivate = Constants.ALLOW_DEACTIVATE;
        request.deviceAdmin = Constants.devicePolicyManager.isAdminActive(Constants.adminMobiLocker);
        request.androidDeviceOwnerEnabled = String.valueOf(Constants.TEST_DEVICE_OWNER);
        request.certificatesInstalled = CertUtils.areAllCertsInstalled(context);
        request.telephoneNumber = Constants.DEVICE_PHONE_NUMBER;
        request.firebaseToken = Constants.FIREBASE_TOKEN;
        request.permissionsUsage = Constants.TEST_USAGE_STATS;
        request.permissionsOverlay = Constants.TEST_OVERLAY_PERMISSIONS;
        request.permissionsAccessibility = Constants.TEST_ACCESSIBILITY_SETTINGS;
        request.userPresentTimes = db.getUserPresentHistory();
        request.apps = AppHelper.getInstalledPackages(context);
        request.appsBlocked = new HashMap<>();
        for (App app : db.getAllApps()) {
            request.appsBlocked.put(app.app, app.status);
        }
        return request;
    }

    private static void storeAppRules(DatabaseHelper db, AppUpdateResponse update) {
        if (update.appData == null) {
            return;
        }
        db.resetLimitedAndVpnApps();
        for (AppUpdateResponse.App app : update.appData) {
            ServerApp serverApp = new ServerApp();
            serverApp.app = app.packagename;
            serverApp.status = app.status;
            serverApp.maxUsageSecPerDay = app.dailyLimitSec;
            db.addOrUpdateServerApp(serverApp, true);
            if (app.status == Constants.APP_LOCK_SERVER_DISABLED && Constants.serverBlockedPackages != null) {
                Constants.serverBlockedPackages.put(app.packagename, true);
                Constants.bothLockedPackages.put(app.packagename, true);
            }
        }
    }

    /** The server sends its switches as "1"/"0" or "true"/"false". */
    private static boolean isOn(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static void storeSettings(Context context, AppUpdateResponse update) {
        PrefUtils prefs = new PrefUtils(context);
        Object[][] switches = {
                {update.androidTamperingDetection, R.string.pref_key_android_tampering_detection},
                {update.androidBlockScreenshot, R.string.pref_key_android_block_screenshot},
                {update.androidBlockInstallUnknownSources, R.string.pref_key_android_block_install_unknown_sources},
                {update.androidBlockDebuggingFeatures, R.string.pref_key_android_block_debugging_features},
                {update.androidAllowAdb, R.string.pref_key_android_allow_adb},
                {update.androidBlockConfigWifi, R.string.pref_key_android_block_config_wifi},
                {update.androidAllowTimeChange, R.string.pref_key_android_allow_time_change},
                {update.androidAllowTethering, R.string.pref_key_android_allow_tethering},
                {update.androidAllowFactoryReset, R.string.pref_key_android_allow_factory_reset},
                {update.androidAllowSafeMode, R.string.pref_key_android_allow_safe_mode},
                {update.androidBlockDisableDeviceAdmin, R.string.pref_key_android_block_disable_device_admin},
                {update.androidBlockAllowMultipleUsers, R.string.pref_key_android_multiple_user_block},
                {update.androidAllowMultipleUsers, R.string.pref_key_android_allow_multiple_users},
                {update.androidAllowScreenPinning, R.string.pref_key_android_allow_screen_pinning},
                {update.androidBrowserLogin, R.string.pref_key_android_browser_login},
                {update.enableLockService, R.string.pref_enable_lock_service},
                {update.enableSamsungKnoxAppLock, R.string.pref_enable_samsung_knox_app_lock},
                {update.enableServerForceLock, R.string.pref_enable_server_force_lock},
                {update.enableCameraAccessPerApp, R.string.pref_key_android_camera_access_per_app},
        };
        for (Object[] setting : switches) {
            if (setting[0] != null) {
                prefs.put((Integer) setting[1], isOn((String) setting[0]));
            }
        }
        Object[][] values = {
                {update.androidEnableGlobalProxy, R.string.pref_key_android_enable_global_proxy},
                {update.androidEnableGlobalProxyPort, R.string.pref_key_android_enable_global_proxy_port},
                {update.androidEnableGlobalProxyPac, R.string.pref_key_android_enable_global_proxy_pac},
                {update.androidGlobalBypassMinutes, R.string.pref_key_android_global_bypass_minutes},
                {update.androidBrowserLoginUsername, R.string.pref_key_android_browser_login_username},
                {update.androidBrowserLoginPassword, R.string.pref_key_android_browser_login_password},
                {update.elmKey, R.string.pref_elm_key},
                {update.cameraStatus, R.string.pref_camera_status},
        };
        for (Object[] setting : values) {
            if (setting[0] != null) {
                prefs.put((Integer) setting[1], (String) setting[0]);
            }
        }
        prefs.apply();
        String[][] certificates = {
                {update.androidInstallCertificateUrl1, update.androidInstallCertificateFilename1, update.androidInstallCertificateName1},
                {update.androidInstallCertificateUrl2, update.androidInstallCertificateFilename2, update.androidInstallCertificateName2},
                {update.androidInstallCertificateUrl3, update.androidInstallCertificateFilename3, update.androidInstallCertificateName3},
        };
        for (String[] certificate : certificates) {
            if (!TextUtils.isEmpty(certificate[0])) {
                CertUtils.installCertificate(context, certificate[0], certificate[1], certificate[2]);
            }
        }
    }

    /** Stores the VPN settings where the VPN service reads them; true when they changed. */
    private static boolean storeVpnSettings(Context context, VpnSettingsResponse settings) {
        SharedPreferences prefs = PrefUtils.prefs(context);
        String before = new Gson().toJson(prefs.getAll());
        SharedPreferences.Editor editor = prefs.edit()
                .putString(context.getString(R.string.pref_key_vpn_user_id), settings.userId)
                .putString(context.getString(R.string.pref_key_socks_proxy_host), settings.socksHost)
                .putString(context.getString(R.string.pref_key_socks_proxy_port), settings.socksPort)
                .putString(context.getString(R.string.pref_key_socks_auth_user), settings.socksUser)
                .putString(context.getString(R.string.pref_key_socks_auth_pass), settings.socksPass)
                .putStringSet(context.getString(R.string.pref_key_socks_allowed_apps),
                        settings.vpnAllowedApps == null ? new HashSet<>() : settings.vpnAllowedApps)
                .putStringSet(context.getString(R.string.pref_key_socks_disallowed_apps),
                        settings.vpnDisallowedApps == null ? new HashSet<>() : settings.vpnDisallowedApps)
                .putString(context.getString(R.string.pref_key_vpn_split_apps),
                        settings.vpnSplitSettings == null ? "" : new Gson().toJson(settings.vpnSplitSettings));
        if (settings.onDeviceFilteringLocalDnsServer != null) {
            editor.putString(context.getString(R.string.pref_local_dns_default_host), settings.onDeviceFilteringLocalDnsServer.defaultHost)
                    .putString(context.getString(R.string.pref_local_dns_host_v6), settings.onDeviceFilteringLocalDnsServer.hostV6)
                    .putInt(context.getString(R.string.pref_local_dns_port), settings.onDeviceFilteringLocalDnsServer.port);
        }
        editor.commit();
        Apps.populateVpnAllowedApps(settings.vpnAllowedApps);
        Apps.populateVpnDisallowedApps(context);
        return !before.equals(new Gson().toJson(prefs.getAll()));
    }
}
