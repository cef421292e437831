package net.zalnorio.mobilocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.AppState;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.locker.lock.AppLockAccessibilityService;
import net.zalnorio.mobilocker.service.view.PasswordView;
import net.zalnorio.mobilocker.ui.main.dialog.Dialogs;
import net.zalnorio.mobilocker.ui.main.view.KeyListenerFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A locked app brought to the front is covered by the lock overlay until its password is typed. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private static final String LOCKED = "com.example.locked";
    private static final String FREE = "com.example.free";

    @After
    public void resetApp() throws Exception {
        AppState.reset();
        Field executor = AppLockExecutor.class.getDeclaredField("instance");
        executor.setAccessible(true);
        executor.set(null, null);
        Constants.TEST_ACCESSIBILITY_SETTINGS = false;
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(pkg, pkg + ".MainActivity"));
    }

    private static AccessibilityEvent windowChanged(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".MainActivity");
        return event;
    }

    public static List<View> tree(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(tree(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    private static boolean shows(View root, CharSequence text) {
        for (View v : tree(root)) {
            if (v instanceof TextView && v.isShown() && text.toString().equals(((TextView) v).getText().toString())) return true;
        }
        return false;
    }

    /** Clicks the number pad's buttons with these labels. */
    private static void type(View root, String... keys) {
        PasswordView pad = null;
        for (View v : tree(root)) if (v instanceof PasswordView) pad = (PasswordView) v;
        for (String key : keys) {
            for (View b : tree(pad)) {
                if (b instanceof TextView && key.equals(((TextView) b).getText().toString())) b.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<View> overlays(Application app) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> found = new ArrayList<>();
        for (View v : wm.getViews()) if (v instanceof KeyListenerFrameLayout) found.add(v);
        return found;
    }

    @Test
    public void lockedAppIsCoveredUntilItsPasswordIsTyped() {
        Application app = RuntimeEnvironment.getApplication();
        install(LOCKED);
        install(FREE);
        AppHelper.saveAppLocked(app, LOCKED, 2);
        ShadowSettings.setCanDrawOverlays(true);
        // The lock screen binds the VPN service, as the system would hand it the service's binder.
        AlreRiaVpnService vpn = Robolectric.buildService(AlreRiaVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlreRiaVpnService.class), vpn.onBind(null));

        // The password and recovery code are set from the main screen's dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialogs.getRecoveryCodeDialog(activity);
        AlertDialog password = (AlertDialog) Dialogs.getChangePasswordDialog(activity);
        password.show();
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : tree(password.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("2468");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AppLockAccessibilityService service = Robolectric.setupService(AppLockAccessibilityService.class);
        service.onServiceConnected();
        shadowOf(app).clearStartedServices();

        // An app that is not locked is left alone.
        service.onAccessibilityEvent(windowChanged(FREE));
        assertNull(shadowOf(app).getNextStartedService());

        service.onAccessibilityEvent(windowChanged(LOCKED));
        Intent lock = shadowOf(app).getNextStartedService();
        assertNotNull(lock);
        assertEquals(LockOverlayService.ACTION_COMPARE, lock.getAction());
        assertEquals(LOCKED, lock.getStringExtra(LockOverlayService.EXTRA_PACKAGE_NAME));
        Robolectric.buildService(LockOverlayService.class, lock).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> shown = overlays(app);
        assertEquals(1, shown.size());
        View overlay = shown.get(0);

        type(overlay, "1", "3", "5", "7", "OK");
        assertTrue(overlays(app).contains(overlay));
        assertTrue(shows(overlay, app.getString(R.string.locker_invalid_password)));

        type(overlay, "2", "4", "6", "8");
        assertFalse(overlays(app).contains(overlay));
    }

    @Test
    public void appThatNeedsTheVpnOpensTheMainScreenToStartIt() {
        Application app = RuntimeEnvironment.getApplication();
        install(LOCKED);
        ShadowSettings.setCanDrawOverlays(true);
        // a password is stored, as the main screen's dialog does
        new PrefUtils(app).put(R.string.pref_key_password, "2468").apply();
        Constants.READY_TO_BLOCK = true;
        ServerApp needsVpn = new ServerApp();
        needsVpn.app = LOCKED;
        needsVpn.status = 1;
        needsVpn.requireVpn = true;
        DatabaseHelper.getInstance(app).addOrUpdateServerApp(needsVpn);
        AlreRiaVpnService vpn = Robolectric.buildService(AlreRiaVpnService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AlreRiaVpnService.class), vpn.onBind(null));

        AppLockAccessibilityService service = Robolectric.setupService(AppLockAccessibilityService.class);
        service.onServiceConnected();
        shadowOf(app).clearStartedServices();
        service.onAccessibilityEvent(windowChanged(LOCKED));
        Intent lock = shadowOf(app).getNextStartedService();
        assertTrue(lock.getBooleanExtra(LockOverlayService.EXTRA_VPN_LOCKED, false));
        Robolectric.buildService(LockOverlayService.class, lock).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        // the user has not yet agreed to the VPN: the main screen opens to start it there
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(RemoteSyncJob.ACTION_RESTART_VPN, main.getAction());
    }
}
