package net.zalnorio.mobilocker.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.net.ProxyInfo;
import android.os.Looper;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import net.zalnorio.mobilocker.*;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJobTest;
import net.zalnorio.mobilocker.service.LockOverlayService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Callable;

/** Device admin, device owner (policies, proxy, certificate) and the refused Knox licence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceAdminTest.PolicyRecorder.class)
public class DeviceAdminTest {
    /** openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes -days 3650 -subj /CN=test */
    static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBczCCARmgAwIBAgIUJmtAUQn+HaKPYmXSli6JRSkiXaMwCgYIKoZIzj0EAwIw\n"
            + "DzENMAsGA1UEAwwEdGVzdDAeFw0yNjEyMjQyMjA1MDNaFw0zNjEyMjEyMjA1MDNa\n"
            + "MA8xDTALBgNVBAMMBHRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASMZUEJ\n"
            + "dPKZIjWVNEKb0Wr7dJ8yImCjqpReCa4CfOGsgHM7r41N2eC433ECAYpj5TjwFmkE\n"
            + "hh+PJJ2sKwACvTJ8o1MwUTAdBgNVHQ4EFgQU6GN8K12wES/HG8dxyTZN7jTlRhEw\n"
            + "HwYDVR0jBBgwFoAU6GN8K12wES/HG8dxyTZN7jTlRhEwDwYDVR0TAQH/BAUwAwEB\n"
            + "/zAKBggqhkjOPQQDAgNIADBFAiBKDTEF/Zt8BtnJ6ep7Sd9Y1hcLf8v72oZryypN\n"
            + "ky8MLwIhAKWjxzgCSL+F8g9IY21GgBVji8GX+oguhKxgHHjsLi7X\n"
            + "-----END CERTIFICATE-----\n";

    /** The framework shadow keeps no recommended proxy or CA certificates: this one does. */
    @Implements(DevicePolicyManager.class)
    public static class PolicyRecorder extends ShadowDevicePolicyManager {
        static ProxyInfo proxy;
        static final List<byte[]> caCerts = new ArrayList<>();

        @Implementation
        protected void setRecommendedGlobalProxy(ComponentName admin, ProxyInfo proxyInfo) { proxy = proxyInfo; }

        @Implementation
        protected boolean installCaCert(ComponentName admin, byte[] cert) { return caCerts.add(cert); }
    }

    @After
    public void resetApp() throws Exception {
        PolicyRecorder.proxy = null;
        PolicyRecorder.caCerts.clear();
        Constants.TEST_DEVICE_OWNER = false;
        Constants.KNOX_AVAILABLE = false;
        Constants.edm = null;
        MainActivity.instance = null;
        AppState.reset();
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("requests: " + requests(), done.call());
    }

    static String requests() throws Exception { return StandIn.call("GET", "stub/requests", null); }
    static Context context() { return RuntimeEnvironment.getApplication(); }
    static ComponentName admin() { return new ComponentName(context(), MLDeviceAdminReceiver.class); }
    static DevicePolicyManager dpm() { return context().getSystemService(DevicePolicyManager.class); }

    /** A signed-in device, stored where the app reads it at start. */
    static String signIn(String email) throws Exception {
        Constants.uuid = StandIn.device(email, "secret1");
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("idgenerated", Constants.uuid).commit();
        return Constants.uuid;
    }

    @Test
    public void enablingTheAdminTellsTheServerAndOpensTheMainScreen() throws Exception {
        String uuid = signIn("admin@example.org");
        shadowOf(dpm()).setActiveAdmin(admin());
        context().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin()));

        await(() -> requests().contains("app/deviceadmingained/" + uuid));
        assertEquals(context().getString(R.string.app_name) + " Device Administrator Enabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    static String disableRequest() {
        CharSequence[] answer = new CharSequence[1];
        context().sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin()), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        answer[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
                    }
                }, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(answer[0]);
    }

    @Test
    public void disablingWarnsTellsTheServerAndOffersToWipe() throws Exception {
        String uuid = signIn("disable@example.org");
        assertEquals(context().getString(R.string.device_admin_removal_warning), disableRequest());

        context().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin()));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> requests().contains("app/deviceadminlost/" + uuid));
        // not allowed: the wipe is offered over the screen, as a receiver has no window, and "Yes" wipes
        AlertDialog wipe = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, wipe.getWindow().getAttributes().type);
        wipe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(dpm()).getWipeCalledTimes());

        // A manager who allows deactivation gets the plain confirmation
        new PrefUtils(context()).put(R.string.pref_key_allow_deactivate_admin, true).apply();
        assertEquals(context().getString(R.string.device_admin_removal_confirmation), disableRequest());
    }

    @Test
    public void deviceOwnerSyncAppliesPoliciesProxyAndCertificate() throws Exception {
        HttpServer certServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        certServer.createContext("/", ex -> {
            byte[] out = CERT.getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        certServer.start();
        try {
            String uuid = signIn("owner@example.org");
            shadowOf(dpm()).setDeviceOwner(admin());
            LockerApplication.init(context());   // the app's next start finds itself device owner
            assertTrue(Constants.TEST_DEVICE_OWNER);
            StandIn.call("POST", "stub/device/" + uuid + "/update", "{\"androidAllowFactoryReset\":\"0\","
                    + "\"androidBlockConfigWifi\":\"1\",\"androidBlockDebuggingFeatures\":\"1\",\"androidAllowTethering\":\"0\","
                    + "\"androidEnableGlobalProxy\":\"proxy.example.org\",\"androidEnableGlobalProxyPort\":\"3128\","
                    + "\"androidInstallCertificateUrl1\":\"http://127.0.0.1:" + certServer.getAddress().getPort() + "/ca.pem\","
                    + "\"androidInstallCertificateFilename1\":\"ca.pem\",\"androidInstallCertificateName1\":\"test\"}");
            StandIn.call("POST", "stub/device/" + uuid + "/proxy_exclusion", "{\"exclusions\":[\"bank.example.org\"]}");

            RemoteSyncJobTest.runSync(context());

            UserManager users = context().getSystemService(UserManager.class);
            for (String r : new String[]{UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_CONFIG_WIFI,
                    UserManager.DISALLOW_DEBUGGING_FEATURES, UserManager.DISALLOW_CONFIG_TETHERING}) {
                assertTrue(r, users.hasUserRestriction(r));
            }
            assertFalse(users.hasUserRestriction(UserManager.DISALLOW_ADD_USER));
            await(() -> PolicyRecorder.proxy != null);
            assertEquals("proxy.example.org", PolicyRecorder.proxy.getHost());
            assertEquals(3128, PolicyRecorder.proxy.getPort());
            assertEquals(Arrays.asList("www.samsung.com", "localhost", "127.0.0.1", "bank.example.org"),
                    Arrays.asList(PolicyRecorder.proxy.getExclusionList()));
            // the server's certificate, fetched from its URL and installed as a CA
            await(() -> PolicyRecorder.caCerts.stream().anyMatch(c -> Arrays.equals(c, CERT.getBytes(StandardCharsets.US_ASCII))));
        } finally {
            certServer.stop(0);
        }
    }

    @Test
    public void refusedKnoxLicenceLeavesTheAppRunning() throws Exception {
        String uuid = signIn("knox@example.org");
        new PrefUtils(context()).put(R.string.pref_elm_key, "KLM09-TEST-KEY").put(R.string.pref_key_android_enable_global_proxy, "proxy.example.org")
                // a PAC file with credentials, while the static port is empty
                .put(R.string.pref_key_android_enable_global_proxy_pac, "http://proxy.example.org/proxy.pac").put(R.string.pref_key_android_enable_global_proxy_port, "")
                .put(R.string.pref_key_android_browser_login_username, "user").put(R.string.pref_key_android_browser_login_password, "secret").apply();
        // Robolectric binds no service by itself: the overlay service answers with its own binder
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), LockOverlayService.class),
                Robolectric.buildService(LockOverlayService.class).get().onBind(null));
        shadowOf(dpm()).setActiveAdmin(admin());
        Robolectric.buildActivity(MainActivity.class).setup();

        // Knox is taken up, its licence stays unactivated, and each policy refused is passed over
        assertTrue(Constants.KNOX_AVAILABLE);
        assertNotNull(Constants.edm);
        assertFalse(PrefUtils.prefs(context()).getBoolean("elm", false));
        await(() -> requests().contains("app/get_proxy_exclusion/" + uuid));
        assertFalse(requests().contains("app/global_proxy_setup_failed/" + uuid));
    }
}
