package com.alreria.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alreria.app.service.AlreRiaVpnService;

import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * Registered by AlreRiaVpnService while the tunnel runs. When the device moves to another
 * network, the tunnel is restarted so the core opens its connections on the new one.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityChangeReceiver";

    private final ConnectivityManager connectivityManager;
    private String lastNetwork;

    public ConnectivityChangeReceiver(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        String network = info != null && info.isConnected() ? info.getType() + ":" + info.getExtraInfo() : null;
        boolean changed = network != null && !network.equals(lastNetwork);
        lastNetwork = network;
        // The sticky broadcast delivered on registration only reports the current network.
        if (!changed || isInitialStickyBroadcast()) {
            return;
        }
        Logger.log(TAG, "Network changed to " + network);
        AlreRiaVpnService.restartIfRunning(context);
    }
}
