package net.zalnorio.mobilocker.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.callback.EmptyCallback;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import retrofit2.Call;

/**
 * <p>
 * The purpose of this service is intended to monitor the user's screen
 * and attempt to block access to operations that would compromise the security
 * of the device.
 * </p>
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class BaseAccessibilityService extends AccessibilityService
{

    private static final String TAG = "BaseAccessibilityService";
    public static final String ACTION_PERFORM_ACTION = "BaseAccessibilityService.action";
    public static final String EXTRA_ACTION_CODE = "BaseAccessibilityService.action_code";
    protected PrefUtils prefUtils = new PrefUtils();
    protected List<String> overlayPermissionStrings = new ArrayList<>();
    protected List<String> usageStatsStrings = new ArrayList<>();
    protected List<String> resetAppPrefsStrings = new ArrayList<>();
    protected List<String> deactivatePermissionStrings = new ArrayList<>();
    protected List<String> multipleUsersStrings = new ArrayList<>();
    protected String lastPackageName = "";

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        Logger.log(TAG, "onServiceConnected");

        // Set once the service connects, signalling that accessibility settings can be tested.
        Constants.TEST_ACCESSIBILITY_SETTINGS = true;

        LockerApplication.init(this);

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // This replaces the flags rather than adding to them. Interactive-window retrieval is
            // only requested where getWindows is supported.
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }
        // The keyword lists must be filled before events arrive, because the test methods match
        // against them.
        loadOverlayTestString();
        setServiceInfo(info);

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(ACTION_PERFORM_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, actionFilter);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The receiver may not be registered if onServiceConnected never ran, so a failure here is
        // ignored and unbinding continues.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
        }
        return super.onUnbind(intent);
    }

    @Override
    public @NonNull List<AccessibilityWindowInfo> getWindows() {
        // Below Lollipop the base call is not available, so an empty list is returned instead.
        // Callers never receive null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new ArrayList<>();
        }

        return super.getWindows();
    }

    @SuppressLint("NewApi")
    public @NonNull SparseArray<List<AccessibilityWindowInfo>> getWindowsForAllDisplays() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            SparseArray<List<AccessibilityWindowInfo>> ar = new SparseArray<>();
            // Before API 30 there is only one window list, so it is stored under key -1 rather
            // than a real display id.
            ar.append(-1, getWindows());
            return ar;
        }

        return super.getWindowsOnAllDisplays();
    }

    protected void loadOverlayTestString()
    {
        try
        {
            // Settings resources are read through a package context so that the device's own
            // localized labels can be matched, whatever the language or vendor wording. If the
            // settings package is absent, every dynamic list stays empty and only this app's own
            // strings are matched.
            Context settingsContext = createPackageContext("com.android.settings", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            fillResStrings(new String[] { "draw_overlay", "overlay_settings", "sec_overlay_settings", "permit_draw_overlay"}, overlayPermissionStrings, settingsContext);
            fillResStrings(new String[] { "remove_device_admin", "active_device_admin_msg"}, deactivatePermissionStrings, settingsContext);
            fillResStrings(new String[] { "usage_stats_label", "usage_access"}, usageStatsStrings, settingsContext);
            fillResStrings(new String[] { "user_settings_title"}, multipleUsersStrings, settingsContext);
            fillResStrings(new String[] { "reset_app_preferences", "reset_network_button_text", "restart_and_reset_title", "sec_reset_app_preferences_desc1" }, resetAppPrefsStrings, settingsContext);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.log(TAG, e);
        }
    }

    private void fillResStrings(String[] keywords, List<String> dynamicStrings, Context settingsContext) {
        int strId;
        for (String keyword : keywords)
        {
            // getIdentifier returns 0 when the name does not exist on this build, so names missing
            // on a given vendor are skipped rather than failing.
            strId = settingsContext.getResources().getIdentifier(keyword, "string", "com.android.settings");
            if (strId != 0)
            {
                try
                {
                    // Stored lower-cased because callers lower-case the description before
                    // matching against these lists.
                    dynamicStrings.add(settingsContext.getString(strId).toLowerCase());
                }
                catch (Resources.NotFoundException e)
                {
                    Logger.log(TAG, e);
                }
            }
        }
    }

    protected boolean testScreenPinning(String description)
    {
        // Matches only the exact bracketed text, ignoring case.
        if (description.equalsIgnoreCase("[Screen pinning]"))
        {
            return true;
        }
        return false;
    }

    protected boolean testFgsManager(String packageName, String className)
    {
        // Applies from API 29 upward and only when not running as device owner.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Constants.TEST_DEVICE_OWNER && packageName.equalsIgnoreCase("com.android.systemui") && className.equalsIgnoreCase("com.android.systemui.statusbar.phone.SystemUIDialog");
    }

    protected boolean testDeactivateAdmin(String description, String className)
    {

        // Only the opening bracket is added, so the captured text must start the description, for
        // example "[label...".
        if (description.contains("[" + getResources().getString(R.string.locker_device_admin_deactivate_capture_1)))
        {
            return true;
        }
        else if (className.contains("com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd"))
        {
            return true;
        }

        // Lower-cased here to match the lower-cased dynamic strings.
        return testDynamicStrings(deactivatePermissionStrings, description.toLowerCase());
    }

    Pattern timestampRegex = Pattern.compile("\\d{0,1}\\d:\\d\\d");

    protected boolean testMultipleUserAccess(String description)
    {
        // Text containing a clock time is not treated as a multiple users screen
        if (timestampRegex.matcher(description).find())
        {
            return false;
        }
        // The exclusion is checked before the positive tests, so it overrides every later match.
        if (description.toLowerCase().contains(getResources().getString(R.string.locker_capture_multiple_users_exclude_1)))
        { // Users list on motorola
            Logger.log(TAG, "Motorola trigger multiple users exclusion");
            return false;
        }
        else if (testDynamicStrings(multipleUsersStrings, description.toLowerCase()))
        {
            return true;
        }
        else if (description.equalsIgnoreCase("[" + getResources().getString(R.string.locker_capture_multiple_user_1) + "]")
                || description.contains(getResources().getString(R.string.locker_capture_multiple_user_2))
                || description.contains(getResources().getString(R.string.locker_capture_multiple_user_3))
                || description.equalsIgnoreCase("[" + getResources().getString(R.string.locker_capture_multiple_user_4) + "]")
                || description.contains(getResources().getString(R.string.locker_capture_multiple_user_5))
                || description.equals("[" + getResources().getString(R.string.locker_capture_multiple_user_setting_1) + "]")
        )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    protected boolean testSafeMode(String className, @NonNull String description) {
        // These literals are compared case-sensitively. A match is reported only when the
        // safe-mode preference is not set to allow it.
        if (description.contains("Reboot to safe mode") || description.contains("[Restart in Safe mode"))
        {
            return !prefUtils.getBoolean(R.string.pref_key_android_allow_safe_mode, R.bool.pref_def_android_allow_safe_mode);
        }

        return false;
    }

    protected boolean testAccessibilityAccess(String description, String packageName, String className)
    {
        // The permission controller match requires Constants.READY_TO_BLOCK, unlike most of the
        // alternatives below.
        if (packageName.contains("com.google.android.permissioncontroller")
                && description.contains(getResources().getString(R.string.locker_accessibility_service_disable_capture_3))
                && Constants.READY_TO_BLOCK) {
            return true;
        }

        if (description.equalsIgnoreCase("[" + getResources().getString(R.string.locker_accessibility_service_disable_capture_1) + "]")
                || description.contains(getResources().getString(R.string.locker_accessibility_service_disable_capture_2))
                || description.equalsIgnoreCase("[" + getResources().getString(R.string.accessibility_service_description) + "]")
                || (packageName.equals("com.android.settingsaccessibility") && description.equals("[" + Constants.ACCESSIBILITY_SERVICE_NAME + "]"))
                || (description.equalsIgnoreCase("[" + Constants.ACCESSIBILITY_SERVICE_NAME + "]") && className.equals("com.android.settings.SubSettings") && Constants.READY_TO_BLOCK)
        )
        {
            Logger.log(TAG, "testAccessibilityAccess is TRUE and Constants.ALLOW_DEACTIVATE is " + Constants.ALLOW_DEACTIVATE);
            return true;
        }
        else
        {
            Logger.log(TAG, "Test accessibility " + packageName);
            // Any description from this package counts as a match, regardless of its text or
            // class.
            if (packageName.equalsIgnoreCase("com.samsung.accessibility"))
            {
                Logger.log(TAG, "Samsung accessibility " + packageName + " " + description + " " + className);
                return true;
            }
        }
        return false;
    }

    protected boolean testOverlayPermission(String description, String packageName, String className)
    {
        // Returns false up to API 22, so overlay screens are only tested on API 23 and later.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return false;
        }
        // Only settings-style classes are examined, and only once blocking is ready.
        if ((className.startsWith("com.android.settings") || className.startsWith("com.oplus.securitypermission")) && Constants.READY_TO_BLOCK)
        {
            String stringID = getString(R.string.locker_disable_overlay_teststring).toLowerCase();
            description = description.toLowerCase();
            if (description.contains(stringID))
            {
                return true;
            }
            return testDynamicStrings(overlayPermissionStrings, description);

        }
        return false;
    }

    protected boolean testUsageStats(String description, String packageName, String className) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return false;
        }
        // Requires the settings SubSettings or overlay activity class and both flags to be set.
        if ((className.startsWith("com.android.settings"))
                && (className.equals("com.android.settings.SubSettings") || className.equals("com.android.settings.Settings$AppDrawOverlaySettingsActivity"))
                && Constants.READY_TO_BLOCK
                && Constants.TEST_USAGE_STATS)
        {
            description = description.toLowerCase();
            // The resource string is not lower-cased here, so it only matches if it is already
            // stored in lower case.
            if (description.contains(getString(R.string.locker_capture_usage_stats)))
            {
                return true;
            }
            else
            {
                return testDynamicStrings(usageStatsStrings, description);
            }
        }

        return false;
    }


    protected boolean testResetAppPrefs(String description, String packageName, String className)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return false;
        }

        // The SubSettings and overlay activity classes match without READY_TO_BLOCK. The alert
        // dialog path requires it.
        if ((className.equals("com.android.settings.SubSettings")
                || className.equals("com.android.settings.Settings$AppDrawOverlaySettingsActivity"))
                || (className.equals("android.app.AlertDialog") && Constants.READY_TO_BLOCK)
        )
        {
            String stringID = getString(R.string.locker_reset_app_prefs).toLowerCase();
            String nexus5_4Instance = getString(R.string.locker_reset_app_prefs_1).toLowerCase();
            String Nexus5_1Instance = getString(R.string.locker_reset_app_prefs_2).toLowerCase();
            description = description.toLowerCase();
            if (description.contains(stringID)
                    || description.contains(nexus5_4Instance)
                    || description.contains(Nexus5_1Instance)
            )
            {
                return true;
            }
            return testDynamicStrings(resetAppPrefsStrings, description);
        }

        return false;
    }

    public boolean testDynamicStrings(List<String> testStrings, String description)
    {
        // Any description containing the notification shade text is never treated as a match, even
        // if it also contains one of the test strings.
        if(description.contains(getString(R.string.notification_shade))) {
            return false;
        }

        for (String s : testStrings)
        {
            // This is a substring test, so a short label matches inside any longer text. An empty
            // entry would match every description.
            if (description.contains(s)) return true;
        }

        return false;
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action code are ignored, so no global action is performed.
            if(!intent.hasExtra(EXTRA_ACTION_CODE))
                return;

            // Only reached when the extra is present, so the -1 default never applies. The code is
            // passed unchanged to performGlobalAction.
            int action = intent.getIntExtra(EXTRA_ACTION_CODE, -1);
            performGlobalAction(action);
        }
    };

    protected @Nullable ActivityInfo tryGetActivity(ComponentName cn) {
        try {
            return getPackageManager().getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void onInterrupt()
    {
        Logger.log(TAG, "onInterrupt");
    }

    protected void tamperingDetected(String description)
    {
        Logger.log(TAG, "Tampering Detection Enabled? " + Constants.TAMPERING_DETECTION_ENABLED);
        // Nothing is recorded or sent unless detection is enabled and blocking is ready.
        // triggerTamperingDetected itself has no such check.
        if (Constants.TAMPERING_DETECTION_ENABLED && Constants.READY_TO_BLOCK)
        {
            Constants.tamperingDetected = true;
            Logger.log(TAG, "Triggering Tampering Detected.:  " + description);
            prefUtils.put(R.string.pref_key_android_tampering_detected, true).apply();
            triggerTamperingDetected(description);
        }
    }

    protected void triggerBlockMultipleUsers() {
        Logger.log(TAG, "AS - Suspicious Activity.  Probably attempting to enable Multiple Users.");
        // The screen is locked immediately, before the server is notified. The network result is
        // ignored.
        Constants.devicePolicyManager.lockNow();
        AppInterface api = ApiClient.getClient().create(AppInterface.class);
        Call<Void> call = api.notifyEnableMultipleUsers(Constants.uuid);
        call.enqueue(new EmptyCallback<>());
    }

    protected void triggerTamperingDetected(String reason)
    {
        Constants.tamperingDetected = true;
        Logger.log(TAG, "Triggering Tampering Detected.:  " + reason);
        // The flag is written to preferences as well as Constants, so the state persists after a
        // restart.
        prefUtils.put(R.string.pref_key_android_tampering_detected, true).apply();
        NotificationHelper.changeToTampered(getApplicationContext());
        AppInterface api = ApiClient.getClient().create(AppInterface.class);
        Call<Void> call = api.notifyTamperingDetected(Constants.uuid, reason);
        // The call is sent asynchronously and its outcome is discarded, so a failed request is
        // neither retried nor reported.
        call.enqueue(new EmptyCallback<>());
    }
}
