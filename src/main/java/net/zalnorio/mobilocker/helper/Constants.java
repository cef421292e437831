package net.zalnorio.mobilocker.helper;

import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.HashMap;
import java.util.Map;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;

public abstract class Constants {
    public static final String LOGTAG = "MobiLocker";

    public static final boolean USAGE_TRACK = true;

    public static final int REQUEST_CODE_ASK_PERMISSIONS = 45;
    public static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 37;
    public static final int MY_PERMISSIONS_LOCATION = 459;

    public static final int MINIMUM_API_ACCESSIBILITY_LOCKER = 15;

    public static int DEFAULT_ERROR = -888;

    //notification
    public static final int NOTIFICATION_ID = 11259186;

    public static final int APP_LOCK_LOCAL_UNLOCKED = 1;
    public static final int APP_LOCK_LOCAL_LOCKED = 2;

    public static final int APP_LOCK_SERVER_WHITELISTED = 0;
    public static final int APP_LOCK_SERVER_UNSET = 1;
    public static final int APP_LOCK_SERVER_DISABLED = 2;
    public static final int APP_LOCK_SERVER_LOCK_ONLY = 3;
    public static final int APP_LOCK_SERVER_LIMITED = 5;

    public static final String MANUFACTURER = Build.MANUFACTURER;

    public static String[] whitelistCamera = new String[0];
    public static String[] vpnAllowedApps = new String[0];
    public static String[] vpnDisallowedApps = new String[0];
    public static Long INTERVAL = 1000L;

    public static boolean KNOX_AVAILABLE = false;
    public static String PACKAGE_NAME = "";

    public static boolean TEST_ACCESSIBILITY_SETTINGS = false;
    public static boolean TEST_OVERLAY_PERMISSIONS = false;
    public static boolean TEST_DEVICE_ADMIN = false;
    public static boolean TEST_DEVICE_OWNER = false;
    public static boolean BROWSER_LOGIN = false;
    public static boolean TEST_USAGE_STATS = false;
    public static boolean TEST_KNOX = true;
    public static boolean DEBUG = true;
    public static boolean CHANGE_PASSWORD = false;
    public static boolean IS_KINDLE = false;

    //boolean to check if current pass code is empty
    public static boolean CURRENT_PASSWORD_EMPTY = true;

    //ready to block is a way to determine when to enable whatever function is being monitored
    public static boolean READY_TO_BLOCK = true;

    public static DevicePolicyManager devicePolicyManager;
    public static ComponentName adminMobiLocker;
    public static boolean enableLockService = true;

    //boolean for local bypass json only mode ** Dev only **
    public static boolean LOCAL_BYPASS_ENABLED = false;

    public static boolean CAMERA_ACCESS_PER_APP = true;

    public static boolean ALLOW_DEACTIVATE = false;

    //Set global settings
    public static Map<String, Boolean> lockedPackages;
    public static Map<String, Boolean> bothLockedPackages;
    public static Map<String, Runnable> unlockMap;
    public static Map<String, Boolean> serverBlockedPackages;

    public static String uuid = "";
    public static String FIREBASE_TOKEN = "";

    public static String LAST_SYNC_TIMESTAMP = "";
    public static String DEVICE_PHONE_NUMBER = "";

    public static String ACCESSIBILITY_SERVICE_NAME = "";
    public static String SYNC_SOURCE = "";

    public static String SAMSUNG_STANDARD_SDK_VERSION = "";
    public static String SAMSUNG_PREMIUM_SDK_VERSION = "";

    public static Map<String, String> appCaseMap = new HashMap<>();

    public static boolean UNBLOCK_REQUEST_VIA_EMAIL = true;

    private static boolean VPN_RUNNING = false;
    public static boolean VPN_RESTRICTIONS_DISABLED = false;

    public static boolean MULTIPLE_USER_BLOCK = true;

    public static boolean TAMPERING_DETECTION_ENABLED = true;
    public static boolean tamperingDetected = false;

    public static boolean ALWAYS_OPEN_MENU = true;

    public static final int versionCode = 417;
    public static final String versionName = "417";

    public static EnterpriseDeviceManager edm;
    public static boolean cameraAllowed = true;
    public static boolean cameraCurrentlyDisabled = false;

    public static UsageStatsManager usm;

    public static boolean getPlainVpnRunning() {
        return VPN_RUNNING;
    }

    public static boolean isVpnRunning() {
        return VPN_RUNNING && Device.isSomeVpnIsRunning(LockerApplication.getInstance());
    }

    public static boolean isOurVpnNotRunningButShould() {
        boolean res = VPN_RUNNING && !Device.isSomeVpnIsRunning(LockerApplication.getInstance());
        if (res) {
            Logger.log("isOurVpnNotRunningButShould", "Detected VPN disabling without notification");
        }
        return res;
    }


    public static void setVpnRunning(boolean vpnRunning) {
        Constants.VPN_RUNNING = vpnRunning;
    }

}
