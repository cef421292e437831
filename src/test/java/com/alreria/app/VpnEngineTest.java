package com.alreria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.alreria.app.ip.IpRangeToCidr;
import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.AppState;
import net.zalnorio.mobilocker.StandIn;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJobTest;

import androidx.work.WorkInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import go.EngineCalls;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnEngineTest.EstablishingBuilder.class)
public class VpnEngineTest {

    @After
    public void resetApp() throws Exception {
        AppState.reset();
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The host has no VPN system service: establish hands out a plain file's descriptor. */
    @Implements(VpnService.Builder.class)
    public static class EstablishingBuilder {
        @RealObject
        VpnService.Builder builder;

        /** The JVM has no InetAddress.parseNumericAddress: addresses and routes are taken as given. */
        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        static final List<String> allowed = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Test
    public void cidrBlocksForAlignedAndUnalignedRanges() {
        assertEquals("10.0.0.0", IpRangeToCidr.getFirstInCidr("10.1.2.3/8"));
        assertEquals("100.127.255.255", IpRangeToCidr.getLastInCidr("100.64.0.0/10"));
        assertEquals("[0.0.0.0/5, 8.0.0.0/7]", text(IpRangeToCidr.range2CidrList("0.0.0.0", "9.255.255.255")));
        assertEquals("[10.255.255.255/32, 11.0.0.0/8, 12.0.0.0/6]",
                text(IpRangeToCidr.range2CidrList("10.255.255.255", "15.255.255.255")));
    }

    @Test
    public void fetchedServersReachTheEngineAndStopStopsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.browser";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.uid = 10123;
        shadowOf(context.getPackageManager()).installPackage(app);
        Constants.uuid = StandIn.device("vpn@example.org", "secret1");
        StandIn.call("POST", "stub/device/" + Constants.uuid + "/vpn_settings", "{\"socksHost\":\"\","
                + "\"vpnSplitSettings\":[{\"apps\":[\"com.example.browser\"],\"server\":{\"address\":\"127.0.0.1\",\"tlsTunnelPort\":8443}}],"
                + "\"onDeviceFilteringLocalDnsServer\":{\"host\":\"127.0.0.53\",\"port\":53}}");
        assertEquals(WorkInfo.State.SUCCEEDED, RemoteSyncJobTest.runSync(context));
        EngineCalls.calls.clear();

        AlreRiaVpnService service = Robolectric.buildService(AlreRiaVpnService.class,
                new Intent(context, AlreRiaVpnService.class).setAction("start")).create().startCommand(0, 1).get();

        assertTrue(service.isRunning());
        assertTrue(EngineCalls.of("addProxyServer").contains(Arrays.asList(10123L, "127.0.0.1:8443", 3L, "", null, null)));
        assertEquals(Arrays.asList("127.0.0.53", 53L, true), EngineCalls.of("setDnsServer").get(0));
        assertEquals(Arrays.asList("com.example.browser"), EstablishingBuilder.allowed);
        assertEquals(1, EngineCalls.of("run").size());

        service.onStartCommand(new Intent(context, AlreRiaVpnService.class).setAction("stop"), 0, 2);
        assertEquals(1, EngineCalls.of("stop").size());
    }

    private static String text(List<Pair<String, Integer>> blocks) {
        StringBuilder out = new StringBuilder();
        for (Pair<String, Integer> block : blocks) {
            out.append(out.length() == 0 ? "[" : ", ").append(block.first).append('/').append(block.second);
        }
        return out.append(']').toString();
    }
}
