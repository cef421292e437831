package com.alreria.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.alreria.app.service.AlreRiaVpnService;

/**
 * Registered by AlreRiaVpnService (Android M and newer): screen on/off and device idle changes
 * are passed to the service, which sets how many CPUs the core may use.
 */
public class DeviceDozeModeChangeReceiver extends BroadcastReceiver {

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AlreRiaVpnService.onDozeModeChanged(context);
    }
}
