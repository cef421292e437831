package net.zalnorio.mobilocker.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.zalnorio.mobilocker.admin.DeviceAdminTest.await;
import static net.zalnorio.mobilocker.service.AppLockTest.tree;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alreria.app.service.AlreRiaVpnService;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import net.zalnorio.mobilocker.AppState;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.StandIn;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.firebase.PushMessagesTest;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.ui.main.adapter.AppListElement;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.locker.lock.AppLockAccessibilityService;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.ui.main.dialog.EnterPhoneDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.RequestUnblockDialogFragment;
import net.zalnorio.mobilocker.ui.main.fragment.AppsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.FilterControlFragment;
import net.zalnorio.mobilocker.ui.main.fragment.SettingsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.StatisticsFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The signed-in home: the drawer's screens, the apps list, the password and the main screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @After
    public void resetApp() throws Exception {
        MainActivity.instance = null;
        Constants.TEST_KNOX = true;
        Constants.TEST_DEVICE_OWNER = false;
        AppState.reset();
    }

    static ActivityController<MainActivity> screen;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Signs a device in on the stand-in server and starts the main screen as the app does. */
    static MainActivity start(String email) throws Exception {
        Constants.uuid = StandIn.device(email, "secret1");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("idgenerated", Constants.uuid).commit();
        // Robolectric binds no service by itself: each service answers the intent it is bound with
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(LockOverlayService.getLockIntent(app(), app().getPackageName()),
                new ComponentName(app(), LockOverlayService.class), Robolectric.buildService(LockOverlayService.class).get().onBind(null));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), AlreRiaVpnService.class),
                new ComponentName(app(), AlreRiaVpnService.class), Robolectric.buildService(AlreRiaVpnService.class).create().get().onBind(null));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return screen.get();
    }

    /** Chooses a drawer item; the screen changes once the drawer has closed. */
    static Fragment choose(MainActivity activity, int row) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        ListView list = activity.findViewById(R.id.navigation_list);
        list.performItemClick(list.getChildAt(row), row, row);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        // the server sent no bypass minutes
        new PrefUtils(app()).put(R.string.pref_key_android_global_bypass_minutes, "").apply();
        MainActivity activity = start("drawer@example.org");
        // the periodic VPN check set up at start stays scheduled
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app()).getWorkInfosForUniqueWork("CheckOtherVpn").get().get(0).getState());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppsFragment);
        assertTrue(choose(activity, 3) instanceof SettingsFragment);
        assertTrue(choose(activity, 4) instanceof StatisticsFragment);
        assertTrue(choose(activity, 5) instanceof RequestUnblockDialogFragment);
        assertTrue(choose(activity, 6) instanceof FilterControlFragment);
        assertTrue(choose(activity, 1) instanceof AppsFragment);
        // the status item asks for a password while none is set
        choose(activity, 0);
        assertEquals(activity.getString(R.string.password_change_tit), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.nav_share_button).performClick();
        press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE, null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text, activity.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    static EditText field(Dialog dialog) {
        for (View v : tree(dialog.getWindow().getDecorView())) if (v instanceof EditText && v.isShown()) return (EditText) v;
        return null;
    }

    static void press(Dialog dialog, int button, String text) {
        if (text != null) field(dialog).setText(text);
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    @Test
    public void changePasswordRefusesAnEmptyOneAndStoresAnother() throws Exception {
        MainActivity activity = start("password@example.org");
        choose(activity, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.password_change_tit), shadowOf((AlertDialog) dialog).getTitle().toString());

        press(dialog, AlertDialog.BUTTON_POSITIVE, "");
        assertEquals(activity.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(new PrefUtils(activity).isCurrentPasswordEmpty());

        press(dialog, AlertDialog.BUTTON_POSITIVE, "4321");
        assertEquals(activity.getString(R.string.password_change_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals("4321", new PrefUtils(activity).getString(R.string.pref_key_password));
    }

    static void install(String pkg, String label, boolean launcher, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main,
                    new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        }
    }

    /** The rows of a list once its background load has filled it. */
    static List<String> rows(ListView list, int count) throws Exception {
        for (int i = 0; i < 200 && list.getAdapter().getCount() < count; i++) {
            Thread.sleep(25);
            idle();
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((AppListElement) list.getAdapter().getItem(i)).title);
        return titles;
    }

    @Test
    public void tappingAnAppLocksItAndTheFilterShowsSystemApps() throws Exception {
        install("com.example.chess", "Chess", true, false);
        install("com.example.mail", "Mail", true, false);
        install("com.example.service", "Service", false, true);
        DatabaseHelper.getInstance(app()).addUpdateServerAppSplit("com.example.mail", Constants.APP_LOCK_SERVER_DISABLED, "Mail", "");
        MainActivity activity = start("apps@example.org");
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(Arrays.asList("Mail", "Chess"), rows(list, 2));

        list.performItemClick(null, 1, 1);
        assertEquals(2, (int) DatabaseHelper.getInstance(app()).getAppByName("com.example.chess").status);
        assertTrue(AppHelper.testAppLocked(app(), "com.example.chess"));
        assertEquals(activity.getString(R.string.apps_toast_locked_single, "Chess"), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        assertFalse(AppHelper.testAppLocked(app(), "com.example.chess"));
        // an app the server locks stays locked
        list.performItemClick(null, 0, 0);
        assertNull(DatabaseHelper.getInstance(app()).getAppByName("com.example.mail"));

        shadowOf(activity).clickMenuItem(R.id.apps_menu_filter);
        idle();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((RadioButton) filter.findViewById(R.id.option_all_apps)).setChecked(true);
        press(filter, AlertDialog.BUTTON_POSITIVE, null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("SHOW_ALL_APPS", false));
        assertTrue(rows(list, 3).contains("Service"));
    }

    @Test
    public void unblockRequestGoesByMailOrToTheServer() throws Exception {
        MainActivity activity = start("unblock@example.org");
        // the drawer's sync button fetches the server's rules
        StandIn.call("POST", "stub/device/" + Constants.uuid + "/update", "{\"appData\":[{\"packagename\":\"com.example.game\",\"status\":2}]}");
        PushMessagesTest.networkUp();
        activity.findViewById(R.id.nav_remote_sync_button).performClick();
        await(() -> DatabaseHelper.getInstance(app()).getServerAppByName("com.example.game") != null);
        ListView list = (ListView) choose(activity, 5).getView();
        assertEquals(Arrays.asList("com.example.game"), rows(list, 1));

        list.performItemClick(null, 0, 0);
        idle();
        Dialog proceed = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) proceed.findViewById(android.R.id.message)).getText().toString().startsWith("com.example.game\n is BLOCKED by "));
        shadowOf(activity).clearNextStartedActivities();
        press(proceed, AlertDialog.BUTTON_POSITIVE, null);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Server Unlock Requested: com.example.game", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Constants.UNBLOCK_REQUEST_VIA_EMAIL = false;
        try {
            list.performItemClick(null, 0, 0);
            idle();
            press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE, null);
            press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE, "homework app");
            await(() -> StandIn.call("GET", "stub/requests", null)
                    .contains("app/request_unblock/" + Constants.uuid + "\",\"body\":\"reason=homework%20app&packagename=com.example.game"));
        } finally {
            Constants.UNBLOCK_REQUEST_VIA_EMAIL = true;
        }
    }

    @Test
    public void setupShowsUntilTheRequirementsAreMetThenThePhoneIsAskedFor() throws Exception {
        MainActivity activity = start("setup@example.org");
        DialogFragment setup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Setup Requirements");
        View requirements = setup.getView();
        assertFalse(requirements.findViewById(R.id.dismiss).isEnabled());
        shadowOf(activity).clearNextStartedActivities();
        // usage access is granted already; the overlay permission is not
        assertFalse(requirements.findViewById(R.id.button_usage_stats_access).isEnabled());
        requirements.findViewById(R.id.button_overlay_access).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        // the user grants each requirement and comes back
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + AppLockAccessibilityService.class.getCanonicalName());
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app(), MLDeviceAdminReceiver.class));
        screen.pause().resume();
        idle();
        assertFalse(setup.isAdded());

        EnterPhoneDialogFragment asking = EnterPhoneDialogFragment.newInstance();
        Dialog phone = asking.getDialog();
        assertTrue(phone.isShowing());
        press(phone, AlertDialog.BUTTON_POSITIVE, "abc");
        assertTrue(phone.findViewById(R.id.error).isShown());
        press(phone, AlertDialog.BUTTON_POSITIVE, "+1 555 0100");
        assertFalse(phone.isShowing());
        assertEquals("+1 555 0100", PreferenceManager.getDefaultSharedPreferences(app()).getString("DEVICE_PHONE_NUMBER", ""));
        // the answered question, and the screen it was shown on, are not held for later
        assertNotSame(asking, EnterPhoneDialogFragment.newInstance());
    }

    @Test
    public void settingsSwitchTheStatusNotification() throws Exception {
        MainActivity activity = start("settings@example.org");
        SwitchCompat show = choose(activity, 3).getView().findViewById(R.id.show_notification);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertTrue(show.isChecked());
        show.performClick();
        NotificationHelper.showNotification(activity, false);
        assertNull(shadowOf(notifications).getNotification(11259186));
        show.performClick();
        NotificationHelper.showNotification(activity, false);
        assertNotNull(shadowOf(notifications).getNotification(11259186));
    }

    static void used(String pkg, long seconds) {
        long now = System.currentTimeMillis();
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setTotalTimeInForeground(seconds * 1000)
                        .setFirstTimeStamp(now - seconds * 1000).setLastTimeStamp(now).build());
    }

    @Test
    public void statisticsListTodaysUsageMostUsedFirstWithTheServerLimit() throws Exception {
        install("com.example.chess", "Chess", true, false);
        install("com.example.mail", "Mail", true, false);
        used("com.example.chess", 65);
        used("com.example.mail", 125);
        ServerApp limited = new ServerApp();
        limited.app = "com.example.chess";
        limited.status = Constants.APP_LOCK_SERVER_LIMITED;
        limited.maxUsageSecPerDay = 1800;
        DatabaseHelper.getInstance(app()).addOrUpdateServerApp(limited);
        MainActivity activity = start("statistics@example.org");
        ListView list = choose(activity, 4).getView().findViewById(R.id.statistics_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mail: 02:05", list.getAdapter().getItem(0));
        assertEquals("Chess: 01:05 of 30:00 a day", list.getAdapter().getItem(1));
    }

    @Test
    public void bypassEndsWhenItsTimeRunsOutWhileTheUserIsAskedToEndIt() throws Exception {
        new PrefUtils(app()).put(R.string.pref_key_android_global_bypass_minutes, "1").apply();
        // a device owner without Knox can lift its proxy
        Constants.TEST_KNOX = false;
        shadowOf(app().getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app(), MLDeviceAdminReceiver.class));
        View filters = choose(start("bypass@example.org"), 6).getView();
        for (int id : new int[]{R.id.vpn_bypass, R.id.proxy}) {
            SwitchCompat bypass = filters.findViewById(id);
            bypass.performClick();
            assertTrue(bypass.isChecked());
            bypass.performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertFalse(bypass.isChecked());
            press(ask, AlertDialog.BUTTON_POSITIVE, null);
            assertFalse(bypass.isChecked());
        }
        assertFalse(Constants.VPN_RESTRICTIONS_DISABLED);
    }
}
