package net.zalnorio.mobilocker.helper.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Set;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;

public class Apps {
    private static final String TAG = "Apps";

    /**
     * Our own locker package is left out; the array is sized by a first pass, then filled by a
     * second. A null set leaves the list unchanged.
     */
    public static void populateVpnAllowedApps(Set<String> allowedApps) {
        if (allowedApps != null) {

            Constants.vpnAllowedApps = new String[allowedApps.size()];

            int size = 0;
            for (String entry : allowedApps) {
                if (!entry.equals("org.cloudveil.locker")) {
                    size++;
                }
            }

            Constants.vpnAllowedApps = new String[size];
            size = 0;
            for (String entry : allowedApps) {
                if (!entry.equals("org.cloudveil.locker")) {
                    Logger.log(TAG, "VPN Allowed App: " + entry);
                    Constants.vpnAllowedApps[size] = entry;
                    size++;
                }
            }
        }
    }

    public static void populateVpnDisallowedApps(Context context) {
        // 1st list is our user created list
        // We need to get the list of apps that are excluded from VPN.

        SharedPreferences preferences = context.getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default",
                Context.MODE_PRIVATE);
        // The disallowed list is only built when a SOCKS proxy host is configured; otherwise it is
        // emptied.
        String socksHost = preferences.getString(context.getString(R.string.pref_key_socks_proxy_host), "");

        if (!TextUtils.isEmpty(socksHost)) {
            Set<String> disallowedApps = new HashSet<>(preferences.getStringSet(context.getString(R.string.pref_key_socks_disallowed_apps), new HashSet<>()));

            // Add our split tunnels, if they don't have a server address
            String selectedApps = preferences.getString(context.getString(R.string.pref_key_vpn_split_apps), "");
            VpnSettingsResponse.SplitList splitList;

            if (!selectedApps.isEmpty()) {
                splitList = new Gson().fromJson(selectedApps, VpnSettingsResponse.SplitList.class);
            } else {
                splitList = new VpnSettingsResponse.SplitList();
            }

            // Split-tunnel entries with no server address are exclusions, and their apps join the
            // disallowed set.
            for (VpnSettingsResponse.AppServers appServers : splitList) {
                // We're only looking at the exclusions.
                if (TextUtils.isEmpty(appServers.server.address)) {
                    for (String entry : appServers.apps) {
                        disallowedApps.add(entry);
                    }
                }
            }

            Constants.vpnDisallowedApps = new String[disallowedApps.size()];
            disallowedApps.toArray(Constants.vpnDisallowedApps);
        } else {
            Constants.vpnDisallowedApps = new String[0];
        }
    }

    /**
     * Returns null for null arguments or an uninstalled package.
     */
    public static ApplicationInfo getApplicationInfo(String packageName, Context context){
        if (packageName == null || context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {}

        return null;
    }
}
