/*
 * Builds and runs a VPN tunnel whose descriptor is handed to Minerel.run, after setupBuilder has
 * chosen addresses, routes, included apps, DNS and the proxies registered with the core. Other
 * components send command intents through the static helpers; onStartCommand handles START and
 * STOP directly and posts restarts and doze changes to a private HandlerThread. The descriptor
 * field is the shared running state: start builds a tunnel only while it is null, and stop closes
 * and clears it before calling Minerel.stop. A revoke triggers a bounded burst of quick restarts.
 * On Android Q or later the core calls findUid to ask which app owns a TCP connection.
 */
package com.alreria.app.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alreria.app.ip.IpRangeToCidr;
import com.alreria.app.receiver.ConnectivityChangeReceiver;
import com.alreria.app.receiver.DeviceDozeModeChangeReceiver;

import minerel.Minerel;
import minerel.JavaUidCallback;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.app.AppHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import org.cloudveil.locker.R;

/**
 * Runs the tun device through the minerel core and sends app traffic to per-app or default
 * proxies. It also answers the core's socket-owner lookups on newer Android versions.
 */
public class AlreRiaVpnService extends VpnService implements JavaUidCallback {
    /**
     * Action strings carried by the intents that the static helpers build and onStartCommand
     * matches.
     */
    private static final String ACTION_RESTART = "restart";
    private static final String ACTION_RESTART_IF_RUNNING = "restart_if_running";
    private static final String ACTION_START = "start";
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_DOZE_MODE_CHANGED = "doze_mode_changed";
    /**
     * Number of revoke-driven restarts allowed within one burst before onRevoke stops restarting
     * and may show the locker instead.
     */
    private static final int MAX_REVOKE_ATTEMPTS = 3;
    private static final String TAG = "Tun2HttpVpnService";
    /**
     * Delay in milliseconds after the last revoke-driven restart before resetRevokeAttempts sets
     * the counter back to zero.
     */
    private static final long VPN_ATTEMPTS_TIMEOUT = 2000;
    /**
     * Proxy type codes passed to Minerel; every call shown here passes PROXY_TYPE_TRANSPARENT.
     */
    private static final int PROXY_TYPE_SOCKS = 1;
    private static final int PROXY_TYPE_HTTP = 2;
    private static final int PROXY_TYPE_TRANSPARENT = 3;

    /**
     * Non-null exactly while a tunnel established by start is open; isRunning, stop and onDestroy
     * all test this field.
     */
    private ParcelFileDescriptor parcelFileDescriptor = null;

    /**
     * Started in the constructor, so the handler exists before any command arrives; posted work
     * runs one task at a time, off the main thread.
     */
    HandlerThread handlerThread = new HandlerThread(TAG);
    private final Handler handler;
    /**
     * Counts revoke-driven restarts; onRevoke raises it and resetRevokeAttempts clears it.
     */
    private int revokeAttempts = 0;
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private DeviceDozeModeChangeReceiver deviceDozeModeChangeReceiver;
    private ConnectivityManager connectivityManager;

    public AlreRiaVpnService() {
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    public class ServiceBinder extends Binder {
        public AlreRiaVpnService getService() {
            return AlreRiaVpnService.this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                AlreRiaVpnService.this.onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    public boolean isRunning() {
        return parcelFileDescriptor != null;
    }

    private void start() {
        // Receivers are created once and reused, because stop unregisters them and each start
        // registers them again.
        if (connectivityChangeReceiver == null) {
            connectivityChangeReceiver = new ConnectivityChangeReceiver((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        }
        if (deviceDozeModeChangeReceiver == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceDozeModeChangeReceiver = new DeviceDozeModeChangeReceiver();
        }
        // Only restart if VPN is also running
        if (Constants.getPlainVpnRunning()) {
            // stop(false) closes the current descriptor but keeps the running preference, the flag
            // and the foreground notification, so the null check below builds a fresh tunnel.
            stop(false);
        }

        Context context = LockerApplication.getInstance();
        Logger.log(TAG, "VPN Start");

        if (parcelFileDescriptor == null) {
            Builder builder = setupBuilder(context);
            // The UID callback is registered before establish so the core can already ask findUid
            // about connections once Minerel.run starts.
            setNativeUidCallback();
            try {
                parcelFileDescriptor = builder.establish();
            } catch (Throwable e) {
                Logger.log(TAG, e);
            }

            // establish returns null, or throws and is logged above, when the tunnel cannot be
            // opened; the method then leaves without running the core or registering receivers.
            if (parcelFileDescriptor == null) {
                Log.e(TAG, "Can't start VPN service, descriptor is null");
                stopForeground(true);
                return;
            }
            // The core gets the raw tun descriptor, a worker count equal to the CPU count and a
            // log file path in the cache directory.
            Minerel.run(parcelFileDescriptor.getFd(), getMaxCoresAvailable(), Device.getCacheDir().getAbsolutePath() + "/golog.log");
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean(getString(R.string.pref_key_socks_running), true).apply();
            Constants.setVpnRunning(true);

            Logger.log(TAG, "Setting VPN_RUNNING TO TRUE.");
        }

        registerReceiver(connectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(deviceDozeModeChangeReceiver, deviceDozeModeChangeReceiver.getIntentFilter());
        }
    }

    private int getMaxCoresAvailable() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Falls back to 1 if the runtime reports zero processors; on an 8-core device this returns
        // 8.
        return cores == 0 ? 1 : cores;
    }

    private void setNativeUidCallback() {
        // Only registered on Q or later, matching findUid, which answers -1 on older versions.
        if (Device.isAndroidQOrLater()) {
            Minerel.setUidCallback(this);
        }
    }

    private void startForegroundNotification() {
        // New foreground notification
        try {
            // Before Android O the service is not put in the foreground here. A RuntimeException
            // from startForeground is logged so onStartCommand can still handle the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NotificationHelper.FOREGROUND_NOTIFICATION_ID, NotificationHelper.createRunningNotification(this));
            }
        } catch (RuntimeException e) {
            Logger.log(TAG, e);
        }
    }

    private void stop() {
        // Full stop for a STOP intent or a revoke: clears the running state, then ends the
        // service.
        stop(true);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void stop(boolean manual) {
        // Locks the same handler object as onDozeModeChanged, so a stop cannot run inside that
        // method's synchronized block.
        synchronized (handler) {
            try {
                // Exceptions from unregistering, such as a receiver that is not currently
                // registered, are ignored.
                unregisterReceiver(connectivityChangeReceiver);
                unregisterReceiver(deviceDozeModeChangeReceiver);
            } catch (Exception e) { //ignore
            }
            try {
                if (parcelFileDescriptor != null) {
                    // The field is cleared only after close succeeds, and Minerel.stop runs only
                    // when a descriptor was open.
                    parcelFileDescriptor.close();
                    parcelFileDescriptor = null;
                    Logger.log(TAG, "AlreRia Is about to Stop");
                    Minerel.stop();
                }
            } catch (Throwable ex) {
                Logger.log(TAG, ex);
            }
            // Only a manual stop clears the running preference and flag and drops the
            // notification; restart passes false so the restarted tunnel keeps them.
            if (manual) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean(getString(R.string.pref_key_socks_running), false).apply();
                // New foreground notification
                stopForeground(true);
                Constants.setVpnRunning(false);
                Logger.log(TAG, "Stop called. VPN_RUNNING: false");
            }
        }
    }

    private void onDozeModeChanged() {
        // Nothing to throttle while no tunnel is open.
        if (!isRunning()) {
            Logger.log(TAG, "onDozeModeChanged VPN is disabled, skipping");
            return;
        }
        synchronized (handler) {
            // The change is applied on the handler thread, and dozeMode is only read or written
            // there.
            handler.post(() -> {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Three states: screen on and device idle gives light (one CPU), screen on and not
                // idle gives none (all CPUs plus a restart), screen off gives strong (one CPU).
                // Each branch acts only when the state actually changes.
                if (powerManager.isInteractive()) {
                    if (powerManager.isDeviceIdleMode()) {
                        if (dozeMode != DozeMode.light) {
                            Minerel.setMaxCpus(1L);
                            Logger.log(TAG, "onDozeModeChanged IDLE MODE setting max cpus to 1");
                            dozeMode = DozeMode.light;
                        } else {
                            Logger.log(TAG, "onDozeModeChanged IDLE MODE, not changed");
                        }
                    } else {
                        if (dozeMode != DozeMode.none) {
                            int cores = getMaxCoresAvailable();
                            Minerel.setMaxCpus(cores);
                            Logger.log(TAG, "onDozeModeChanged NON IDLE MODE setting max cpus to " + cores);
                            dozeMode = DozeMode.none;
                            // Returning to normal rebuilds the tunnel when the running flag is
                            // set, on top of restoring the full CPU count.
                            restartIfRunning();
                        } else {
                            Logger.log(TAG, "onDozeModeChanged NON IDLE MODE, not changed");
                        }
                    }
                } else {
                    // Screen off: limit the filtering core to one CPU
                    if (dozeMode != DozeMode.strong) {
                        Logger.log(TAG, "onDozeModeChanged SCREEN OFF MODE, pausing filtering core");
                        Minerel.setMaxCpus(1L);
                        dozeMode = DozeMode.strong;
                    } else {
                        Logger.log(TAG, "onDozeModeChanged SCREEN OFF MODE, not changed");
                    }
                }
            });
        }
    }

    private void restartIfRunning() {
        // Consults the running flag in Constants, not the descriptor field.
        if (Constants.getPlainVpnRunning()) {
            restart();
        }
    }

    private void restart() {
        // start repeats stop(false) when the running flag is set; that second call does nothing to
        // the tunnel because the descriptor is already null.
        stop(false);
        start();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        Logger.log(TAG, "VPN Revoke");
        // The descriptor is cleared before stop(), so stop() skips both the close and
        // Minerel.stop() for a tunnel the system has already revoked.
        parcelFileDescriptor = null;
        // stop() clears the running preference and flag, removes the notification and calls
        // stopSelf before any restart attempt below.
        stop();
        CheckOtherVpnIsRunningWorker.run(this);
        // Trace: with revokes in quick succession the counter goes 0, 1, 2, 3 across the first
        // three, each restarting the tunnel. The fourth finds 3 and stops retrying; it shows the
        // locker only if AppHelper.testVpnAppLocked accepts the last package.
        if (revokeAttempts >= MAX_REVOKE_ATTEMPTS) {
            AppLockExecutor appLockExecutor = AppLockExecutor.getInstance(this);
            if (!AppHelper.testVpnAppLocked(this, appLockExecutor.getLastPackageName())) {
                return;
            }
            AppLockExecutor.showLocker(appLockExecutor.getLastPackageName(), false, appLockExecutor.getLastDisplayId(), this);
            return;
        }
        // VpnService.prepare returns null only while this app still holds VPN consent. Otherwise
        // no restart happens and the counter is left unchanged.
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            revokeAttempts++;
            start();
            // Each restart pushes the reset back, so the counter clears only after
            // VPN_ATTEMPTS_TIMEOUT passes with no further revoke-driven restart.
            handler.removeCallbacks(resetRevokeAttempts);
            handler.postDelayed(resetRevokeAttempts, VPN_ATTEMPTS_TIMEOUT);
        }
    }

    /**
     * Runs on the handler thread after the timeout.
     */
    Runnable resetRevokeAttempts = () -> revokeAttempts = 0;
    /**
     * Starts at none, so the first screen-off or idle event always lowers the CPU limit.
     */
    private DozeMode dozeMode = DozeMode.none;

    private Builder setupBuilder(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", Context.MODE_PRIVATE);
        final Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name) + " VPN");
        // The preference sets are copied because setupProxyServers adds to them, and sets returned
        // by SharedPreferences must not be modified.
        Set<String> disAllowedApps = new HashSet<>(preferences.getStringSet(getString(R.string.pref_key_socks_disallowed_apps), new HashSet<>()));
        Set<String> allowedApps = new HashSet<>(preferences.getStringSet(getString(R.string.pref_key_socks_allowed_apps), new HashSet<>()));

        String splitJson = preferences.getString(getString(R.string.pref_key_vpn_split_apps), "");

        VpnSettingsResponse.SplitList splitList;

        // An empty or missing split setting becomes an empty SplitList, so setupProxyServers falls
        // back to the default proxy alone.
        if (!splitJson.isEmpty()) {
            splitList = new Gson().fromJson(splitJson, VpnSettingsResponse.SplitList.class);
        } else {
            splitList = new VpnSettingsResponse.SplitList();
        }

        // Must run before the app lists below are applied, since it adds apps to both sets.
        setupProxyServers(splitList, disAllowedApps, allowedApps);

        // Add a vpn address
        builder.addAddress("fc00::1", 7);
        builder.addAddress("10.253.253.253", 32);

        // Add default route
        builder.addRoute("0:0:0:0:0:0:0:0", 0);
        // Allow both address families above Android Q
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
        }
        // Add ipv4 ranges
        List<Pair<String, Integer>> ranges;

        ranges = IpRangeToCidr.range2CidrList("0.0.0.0", IpRangeToCidr.getFirstInCidr("10.0.0.0/8"));
        for (Pair<String, Integer> route : ranges) {
            builder.addRoute(route.first, route.second);
        }
        ranges = IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("10.0.0.0/8"), IpRangeToCidr.getFirstInCidr("100.64.0.0/10"));
        for (Pair<String, Integer> route : ranges) {
            builder.addRoute(route.first, route.second);
        }
        ranges = IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("100.64.0.0/10"), IpRangeToCidr.getFirstInCidr("172.16.0.0/12"));
        for (Pair<String, Integer> route : ranges) {
            builder.addRoute(route.first, route.second);
        }
        ranges = IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("172.16.0.0/12"), IpRangeToCidr.getFirstInCidr("192.168.0.0/16"));
        for (Pair<String, Integer> route : ranges) {
            builder.addRoute(route.first, route.second);
        }
        ranges = IpRangeToCidr.range2CidrList(IpRangeToCidr.getLastInCidr("192.168.0.0/16"), "255.255.255.255");
        for (Pair<String, Integer> route : ranges) {
            // Only routes from this last range are added one at a time with logged failures; a
            // failing route in the earlier loops throws out of setupBuilder.
            try {
                builder.addRoute(route.first, route.second);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }

        builder.setMtu(10240);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.log(TAG, "Allowed Apps: " + allowedApps);
            Logger.log(TAG, "Disallowed Apps: " + disAllowedApps);

            // A non-empty allowed set takes priority: only those apps use the tunnel and the
            // disallowed set is ignored, since one Builder cannot mix allowed and disallowed apps.
            if (!allowedApps.isEmpty()) {
                for (String pkg : allowedApps) {
                    try {
                        // Packages that are not installed throw NameNotFoundException, which is
                        // logged and skipped.
                        builder.addAllowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.log(TAG, e);
                    }
                }
            } else if (!disAllowedApps.isEmpty()) {
                for (String pkg : disAllowedApps) {
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.log(TAG, e);
                    }
                }

                try {
                    Logger.log(TAG, "VPN Disallowed App - OURSELVES " + getApplicationContext().getPackageName());
                    // With no allowed list, this app's own traffic is always excluded from the
                    // tunnel.
                    builder.addDisallowedApplication(getApplicationContext().getPackageName());
                } catch (PackageManager.NameNotFoundException e1) {
                    Logger.log(TAG, e1); //NOT Possible
                }
            } else {
                try {
                    Logger.log(TAG, "VPN Disallowed App - OURSELVES " + getApplicationContext().getPackageName());
                    builder.addDisallowedApplication(getApplicationContext().getPackageName());
                } catch (PackageManager.NameNotFoundException e1) {
                    Logger.log(TAG, e1); //NOT Possible
                }
            }
        }

        // Set DNS server
        String dns = preferences.getString(getString(R.string.pref_local_dns_default_host), null);
        String dnsv6 = preferences.getString(getString(R.string.pref_local_dns_host_v6), null);
        // IPv4 and IPv6 servers share one port, defaulting to 53. Each configured server goes both
        // to the Builder and to the core, where the boolean is true for IPv4 and false for IPv6.
        int dnsPort = preferences.getInt(getString(R.string.pref_local_dns_port), 53);
        if (!TextUtils.isEmpty(dns)) {
            builder.addDnsServer(dns);
            Minerel.setDnsServer(dns, dnsPort, true);
            Logger.log(TAG, "Settings custom DNS server to " + dns + ":" + dnsPort);
        }
        if (!TextUtils.isEmpty(dnsv6)) {
            builder.addDnsServer(dnsv6);
            Minerel.setDnsServer(dnsv6, dnsPort, false);
            Logger.log(TAG, "Settings custom DNS v6 server to " + dnsv6 + ":" + dnsPort);
        }

        return builder;
    }

    /**
     * Registers the default proxy and per-app proxies with the core, and mutates disAllowedApps
     * and allowedApps in place to decide which apps setupBuilder routes into the tunnel.
     */
    private void setupProxyServers(VpnSettingsResponse.SplitList splitList, Set<String> disAllowedApps, Set<String> allowedApps) {
        PrefUtils prefUtils = new PrefUtils();
        String defaultServer = prefUtils.getString(R.string.pref_key_socks_proxy_host, R.string.pref_def_socks_proxy_host);
        int defaultPort = prefUtils.parseInt(R.string.pref_key_socks_proxy_port, R.integer.pref_def_socks_proxy_port);
        String username = prefUtils.getString(R.string.pref_key_socks_auth_user, "");
        String password = prefUtils.getString(R.string.pref_key_socks_auth_pass, "");
        String vpnUserId = prefUtils.getString(R.string.pref_key_vpn_user_id, "");
        Logger.log(TAG, "HttpHost / HttpHost/ type: " + defaultServer + ":" + defaultPort + "/" + PROXY_TYPE_TRANSPARENT);
        Logger.log(TAG, "VPN Credentials: " + username + ":***");
        String upstreamAuthHeader = "";
        // Example: a user id of "42" is encoded from "42:1" into "NDI6MQ=="; without a user id an
        // empty header is passed.
        if (!TextUtils.isEmpty(vpnUserId)) {
            upstreamAuthHeader = Base64.encodeToString((vpnUserId + ":1").getBytes(), Base64.NO_WRAP);

        }
        Minerel.setDefaultProxy(defaultServer + ":" + defaultPort, PROXY_TYPE_TRANSPARENT, upstreamAuthHeader, username, password);

        boolean defaultServerExists = !TextUtils.isEmpty(defaultServer);
        if (!defaultServerExists) {
            // No default host and no split list: every installed app is added to the disallowed
            // set and the method returns before the proxy map is reset. setupBuilder then applies
            // that set unless the allowed set is non-empty.
            if (splitList.isEmpty()) {
                // By default disable vpn for all apps
                for (ApplicationInfo packageInfo : getPackageManager().getInstalledApplications(0)) {
                    disAllowedApps.add(packageInfo.packageName);
                }
                return;
            }
        }
        //Clear servers map
        Minerel.resetProxyServersMap();
        AppHelper.getInstalledPackages(this);

        // Add http proxy servers
        for (VpnSettingsResponse.AppServers item : splitList) {
            for (String appName : item.apps) {
                // Names are corrected to the casing stored in Constants.appCaseMap, so they match
                // the installed package names.
                String cased = Constants.appCaseMap.get(appName);
                if (cased != null && !cased.equals(appName)) {
                    Logger.log(TAG, "Corrected App Name from: " + appName + " to: " + cased);
                    appName = cased;
                }
                // Skips this app's own package id, compared case-insensitively.
                if (appName.equalsIgnoreCase("org.cloudveil.locker")) {
                    Logger.log(TAG, "Ignoring ourselves");
                    continue;
                }
                ApplicationInfo applicationInfo = Apps.getApplicationInfo(appName, this);
                VpnSettingsResponse.AppServers.Server server = item.server;
                // Only installed apps get a proxy entry, keyed by their UID, with the server's
                // tlsTunnelPort as the port.
                if (applicationInfo != null) {
                    Logger.log(TAG, "setting proxy server for " + applicationInfo.uid + " (" + appName + "): " + server.address + ":" + server.tlsTunnelPort);
                    Minerel.addProxyServer(applicationInfo.uid, server.address + ":" + server.tlsTunnelPort, getMappedProxyType(server.type), upstreamAuthHeader, server.username, server.password);
                }
                // With a default host, apps whose split server has no address bypass the tunnel.
                // Without one, only apps that have a server address join the allowed set, even if
                // they are not installed.
                if (defaultServerExists) {
                    if (TextUtils.isEmpty(server.address)) {
                        disAllowedApps.add(appName);
                    }
                } else {
                    if (!TextUtils.isEmpty(server.address)) {
                        allowedApps.add(appName);
                    }
                }
            }
        }
    }

    private int getMappedProxyType(int type) {
        // Every server type is currently mapped to the transparent proxy
        return PROXY_TYPE_TRANSPARENT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before anything else, since on Android O and later a service started through
        // startForegroundService must enter the foreground promptly.
        startForegroundNotification();
        Logger.log(TAG, "Received " + intent);
        // A sticky restart delivers a null intent; the service then drops the notification and
        // waits for an explicit command rather than opening a tunnel.
        if (intent == null || intent.getAction() == null) {
            stopForeground(true);
            return START_STICKY;
        }
        
        if (ACTION_START.equals(intent.getAction())) {
            start();
        } else if (ACTION_STOP.equals(intent.getAction())) {
            stop();
        } else if (ACTION_RESTART.equals(intent.getAction())) {
            // Restart and doze handling run on the handler thread, while START and STOP above run
            // on the thread calling onStartCommand.
            handler.post(this::restart);
        } else if (ACTION_RESTART_IF_RUNNING.equals(intent.getAction())) {
            handler.post(this::restartIfRunning);
        } else if (ACTION_DOZE_MODE_CHANGED.equals(intent.getAction())) {
            handler.post(this::onDozeModeChanged);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "Destroy");
        try {
            if (parcelFileDescriptor != null) {
                // Passes false, so the running preference and flag keep their values when the
                // system destroys the service.
                stop(false);
            }
        } catch (Throwable e) {
            Logger.log(TAG, e.toString() + "\n" + Log.getStackTraceString(e));
        }
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    @Override
    public long findUid(String srcIp, long srcPort, String dstIp, long dstPort) {
        // getConnectionOwnerUid exists only from Android Q, so earlier versions answer -1.
        if (!Device.isAndroidQOrLater()) {
            return -1;
        }
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager == null) {
            return -1;
        }
        // The core passes ports as long; they are narrowed to int for InetSocketAddress.
        int srcPortInt = (int) srcPort;
        int dstPortInt = (int) dstPort;
        try {
            // IP literals are parsed by getByName without a lookup; an UnknownHostException is
            // logged and the method returns -1.
            InetSocketAddress src = new InetSocketAddress(InetAddress.getByName(srcIp), srcPortInt);
            InetSocketAddress dst = new InetSocketAddress(InetAddress.getByName(dstIp), dstPortInt);
            // Always asks about TCP; the platform returns -1 when it finds no owner.
            int uid = connectivityManager.getConnectionOwnerUid(OsConstants.IPPROTO_TCP, src, dst);
            Logger.log(TAG, "src: " + "(" + srcIp + "):" + srcPortInt + " dst: " + dstIp + "):" + dstPortInt + ", uid found " + uid);
            return uid;
        } catch (UnknownHostException e) {
            Logger.log(TAG, e);
        }
        return -1;
    }

    /**
     * Tracked by onDozeModeChanged: none means all CPUs, light means screen on but idle, strong
     * means screen off.
     */
    private enum DozeMode {
        none, light, strong
    }

    /**
     * Public entry points build an explicit intent carrying one action and deliver it through
     * startForegroundService, so onStartCommand handles it.
     */
    public static void onDozeModeChanged(Context context) {
        Logger.log(TAG, "Action onDozeModeChanged");
        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_DOZE_MODE_CHANGED);
        startForegroundService(context, intent);
    }

    public static void start(Context context) {
        Logger.log(TAG, "Action: start");
        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_START);
        startForegroundService(context, intent);
    }

    public static void restartIfRunning(Context context) {
        Logger.log(TAG, "Action: restartIfRunning");
        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_RESTART_IF_RUNNING);
        // Calls ContextCompat directly rather than the private wrapper, so a failure to start the
        // service reaches the caller.
        ContextCompat.startForegroundService(context, intent);
    }

    public static void restart(Context context) {
        Logger.log(TAG, "Action: restart");
        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_RESTART);
        startForegroundService(context, intent);
    }


    public static void stop(Context context) {
        Logger.log(TAG, "Action: stop");
        Intent intent = new Intent(context, AlreRiaVpnService.class);
        intent.setAction(ACTION_STOP);
        startForegroundService(context, intent);
    }

    private static void startForegroundService(Context context, Intent intent) {
        try {
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that; any failure is logged instead of thrown to the caller.
            ContextCompat.startForegroundService(context, intent);
        } catch (Throwable e) {
            Logger.log(TAG, "Can't start VPN: ");
            Logger.log(TAG, e);
        }
    }
}
