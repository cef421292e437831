package net.zalnorio.mobilocker.firebase;

import android.text.TextUtils;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.helper.location.LocationUtil;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.log(TAG, "Firebase Message From: " + remoteMessage.getFrom());
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.log(TAG, "Firebase Notification Message Body: " + remoteMessage.getNotification().getBody());
            processMessage(remoteMessage, remoteMessage.getNotification().getBody());
        } else {
            Logger.log(TAG, "Firebase Notification Message Body IS NULL");
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            // Only the keys are logged, the payload may carry a passcode
            Logger.log(TAG, "Message data payload keys: " + remoteMessage.getData().keySet());

            processMessage(remoteMessage, remoteMessage.getData().get("message"));
        } else {
            Logger.log(TAG, "Firebase Data IS NULL");
        }
    }

    private void processMessage(RemoteMessage remoteMessage, String message) {
        if (TextUtils.equals(message, "SYNC")) {
            Constants.SYNC_SOURCE = remoteMessage.getData().get("message");
            WorkManager.getInstance(this).enqueueUniqueWork(RemoteSyncJob.class.getName(),
                    ExistingWorkPolicy.KEEP, WorkerHelper.getOneTimeWorkRequestWithNetwork(RemoteSyncJob.class));
        } else if (TextUtils.equals(message, "USAGE_REPORT")) {
            Constants.SYNC_SOURCE = remoteMessage.getData().get("message");
            WorkManager.getInstance(this).enqueueUniqueWork(RemoteSyncJob.class.getName(),
                    ExistingWorkPolicy.KEEP, WorkerHelper.getOneTimeWorkRequestWithNetwork(RemoteSyncJob.class));
        } else if (TextUtils.equals(message, "LOCATION")) {
            LocationUtil.checkLocation(LockerApplication.getInstance());

            LocationUtil.sendLocation();
        } else if (TextUtils.equals(message, "PASSCODE")) {
            String passcode = remoteMessage.getData().get("passcode");
            if (TextUtils.isEmpty(passcode)) {
                return;
            }
            PrefUtils prefUtils = new PrefUtils();
            prefUtils
                    .remove(R.string.pref_key_pattern)
                    .apply();
            prefUtils
                    .remove(R.string.pref_key_password)
                    .apply();
            prefUtils
                    .remove(R.string.pref_key_lock_type)
                    .apply();

            prefUtils.put(R.string.pref_key_password, passcode);
            prefUtils.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
            prefUtils.apply();
        } else {
            NotificationHelper.showNotification(this, NotificationHelper.COMMON_CHANNEL_ID, R.string.notification_title, message, null);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger.log(TAG, "Refreshed token: " + token);

        PrefUtils prefUtils = new PrefUtils();
        prefUtils.put(R.string.pref_key_firebase_token, token);
        prefUtils.apply();

        Constants.FIREBASE_TOKEN = token;
    }
}
