package net.zalnorio.mobilocker.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import net.zalnorio.mobilocker.AppState;
import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.StandIn;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.locker.lock.AppLockAccessibilityService;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.Callable;

/** Push messages as Firebase hands them to the service, the app's notifications and the VPN check worker. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetApp() throws Exception {
        AppState.reset();
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(StandIn.call("GET", "stub/requests", null), done.call());
    }

    /** The text of the notification shown under this id: 0 for NotificationHelper's messages, 11259186 for the status. */
    private String text(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The work the app enqueues waits for a validated network, as the system reports it. */
    public static void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void syncAndUsageReportRunTheSync() throws Exception {
        Constants.uuid = StandIn.device("push-sync@example.org", "secret1");
        networkUp();
        for (String kind : new String[]{"SYNC", "USAGE_REPORT"}) {
            push("message", kind);
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(RemoteSyncJob.class.getName()).get().size());
            // The server learns what asked for the sync
            await(() -> StandIn.call("GET", "stub/requests", null).contains("\\\"syncSource\\\":\\\"" + kind + "\\\""));
            // a push that comes while the sync still runs is dropped (KEEP): the next one waits for its end
            await(() -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(RemoteSyncJob.class.getName()).get().get(0).getState().isFinished());
        }
    }

    @Test
    public void locationIsSentToTheServer() throws Exception {
        Constants.uuid = StandIn.device("push-location@example.org", "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.5);
        location.setLongitude(19.25);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        push("message", "LOCATION");

        await(() -> StandIn.call("GET", "stub/requests", null).contains("app/update_location/" + Constants.uuid));
        String requests = StandIn.call("GET", "stub/requests", null);
        assertTrue(requests, requests.contains("lat=47.5") && requests.contains("lng=19.25"));
    }

    @Test
    public void passcodeReplacesTheLockPassword() {
        new PrefUtils().put(R.string.pref_key_pattern, "1235").apply();
        push("message", "PASSCODE", "passcode", "");
        assertEquals("1235", new LockPreferences(app).pattern);

        push("message", "PASSCODE", "passcode", "4321");
        LockPreferences lock = new LockPreferences(app);
        assertEquals("4321", lock.password);
        assertEquals(null, lock.pattern);
        assertEquals(app.getString(R.string.pref_val_lock_type_password), new PrefUtils().getString(R.string.pref_key_lock_type));
    }

    @Test
    public void otherTextIsShownAsANotification() {
        push("message", "Hello from the server");
        assertEquals("Hello from the server", text(0));
    }

    @Test
    public void statusNotificationFollowsTheAccessibilityService() {
        assertEquals(app.getString(R.string.notification_state_not_functioning), text(11259186));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AppLockAccessibilityService.class.getCanonicalName());
        Constants.READY_TO_BLOCK = true;
        LockerApplication.init(app);
        assertEquals(app.getString(R.string.notification_state_locked), text(11259186));
    }

    private WorkInfo.State runVpnCheck() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(CheckOtherVpnIsRunningWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        await(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished());
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
    }

    @Test
    public void vpnWorkerWarnsOfAnotherVpn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Network network = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(network, cm.getActiveNetworkInfo());
        shadowOf(cm).setNetworkCapabilities(network, vpn);
        networkUp();

        // Screen off: skipped, the schedule goes on
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals(WorkInfo.State.SUCCEEDED, runVpnCheck());
        assertNull(text(0));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // The VPN up is the app's own
        Constants.setVpnRunning(true);
        try {
            assertEquals(WorkInfo.State.SUCCEEDED, runVpnCheck());
            assertNull(text(0));
        } finally {
            Constants.setVpnRunning(false);
        }
        // Another app's VPN: the periodic check the app installs warns
        CheckOtherVpnIsRunningWorker.setupPeriodically();
        await(() -> text(0) != null);
        assertEquals(app.getString(R.string.vpn_intefered), text(0));
    }
}
