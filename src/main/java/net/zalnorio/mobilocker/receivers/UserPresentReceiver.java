package net.zalnorio.mobilocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalnorio.mobilocker.db.DatabaseHelper;

/**
 * Registered by Device.registerUserPresentReceiver: each unlock of the device is recorded; the
 * sync sends the history to the server (AppUpdateRequest.userPresentTimes).
 */
public class UserPresentReceiver extends BroadcastReceiver {
    public static final UserPresentReceiver instance = new UserPresentReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper.getInstance(context).addUserPresent(System.currentTimeMillis());
    }
}
