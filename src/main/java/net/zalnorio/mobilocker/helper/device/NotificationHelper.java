package net.zalnorio.mobilocker.helper.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.zalnorio.mobilocker.LoginActivity;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

public class NotificationHelper {

    public static final String TAG = "NotificationHelper";

    public final static String COMMON_CHANNEL_ID = "COMMON_CHANNEL_ID";

    public final static String FOREGROUND_CHANNEL_ID = "FOREGROUND_CHANNEL_ID";

    public final static String CERTIFICATE_CHANNEL_ID = "CERTIFICATE_CHANNEL_ID";

    public static final int FOREGROUND_NOTIFICATION_ID = 6452;

    public static void createChannels(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(  Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel( new NotificationChannel(  COMMON_CHANNEL_ID, "Common",   NotificationManager.IMPORTANCE_DEFAULT ) );
            notificationManager.createNotificationChannel( new NotificationChannel(  FOREGROUND_CHANNEL_ID, "Foreground notifications",   NotificationManager.IMPORTANCE_NONE ) );
            notificationManager.createNotificationChannel( new NotificationChannel(  CERTIFICATE_CHANNEL_ID, "Certificate notifications",   NotificationManager.IMPORTANCE_HIGH ) );

            Logger.log(TAG, "Notification channels created");
        }
    }

    /**
     * Shows a default notification
     * @param context The Context
     * @param notificationTitleResId The resource Id of a notification title string
     * @param notificationTextResId The resource Id of a notification text string
     */
    public static void showNotification(Context context, int notificationTitleResId,
            int notificationTextResId) {
        NotificationHelper.showNotification(context, COMMON_CHANNEL_ID, notificationTitleResId,
                notificationTextResId, null /* intentAction */);
    }

    /**
     * Shows a notification
     * @param context The Context
     * @param channelId The notification channel ID
     * @param notificationTitleResId The resource Id of a notification title string
     * @param intentAction An intnet action to set to the intent which will be set to a notification
     */
    public static void showNotification(Context context, String channelId, int notificationTitleResId,
            int notificationTextResId, String intentAction) {

        NotificationHelper.showNotification(context,channelId,notificationTitleResId,context.getString(notificationTextResId),intentAction);
    }

    /**
     * Shows a notification
     * @param context The Context
     * @param channelId The notification channel ID
     * @param notificationTitleResId The resource Id of a notification title string
     * @param notificationText the notification text
     * @param intentAction An intnet action to set to the intent which will be set to a notification
     */
    public static void showNotification(Context context, String channelId, int notificationTitleResId, String notificationText, String intentAction) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(  Context.NOTIFICATION_SERVICE );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel( channelId ) == null ) {
            createChannels(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(  context, channelId )
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle( context.getString(notificationTitleResId)   )
                .setContentText( notificationText)
                .setAutoCancel( true );

        Intent intent = new Intent(context, MainActivity.class);
        if(intentAction != null) {
            intent.setAction(intentAction);
        }

        builder.setContentIntent( Device.getPendingActivityIntentCompat( context, 0 /*requestCode */, intent , 0 /* flags*/ ) );

        int notificationId = 0;
        notificationManager.notify( notificationId, builder.build() );
    }

    /**
     * Creates and returns a new "is running" notification
     *
     * @param context The Context
     * @return A notification
     */
    public static Notification createRunningNotification(final Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);

            if (notificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID)
                        == null) {
                createChannels(context);
            }


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                        FOREGROUND_CHANNEL_ID)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentText("Locker service is runnning");

            return builder.build();
        } else{
            return null;
        }

    }

    public static void showNotification(final Context context, Boolean isLocked) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager.getNotificationChannel( FOREGROUND_CHANNEL_ID) == null) {
                    createChannels(context);
                }
            }
            Notification notification;


            boolean hideIcon = new PrefUtils().getBoolean(R.string.pref_key_hide_notification_icon, R.bool.pref_def_hide_notification_icon);
            boolean notificationEnabled = new PrefUtils().getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification);

            Logger.log(TAG,"Notification Status: Icon: " + hideIcon + " Notification: " + notificationEnabled);

            if(!hideIcon && notificationEnabled) {

                //the notification is only displayed, if the settings allow it

                Intent intent = new Intent(context, LoginActivity.class);
                PendingIntent pendingIntent = Device.getPendingActivityIntentCompat(context, 0, intent, 0);

                Resources resources = context.getResources();

                int color;
                //  if locked and ready to block
                if (isLocked && Constants.READY_TO_BLOCK && !Constants.tamperingDetected) {
                    // actively locked and WITHOUT any tampering
                    String notificationStateLocked = resources.getString(R.string.notification_state_locked);
                    notification = new NotificationCompat.Builder(context,COMMON_CHANNEL_ID).setTicker(resources.getString(R.string.notification_title)).setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                            .setChannelId(COMMON_CHANNEL_ID)
                            .setContentTitle(resources.getString(R.string.notification_title))
                            .setContentText(notificationStateLocked)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true).build();

                } else if (isLocked && Constants.READY_TO_BLOCK) {
                    color = context.getResources().getColor(R.color.flat_red);

                    // actively locked and WITH tampering
                    String notificationStateTampered = resources.getString(R.string.notification_state_tampering_detected);

                    notification = new NotificationCompat.Builder(context,COMMON_CHANNEL_ID).setTicker(resources.getString(R.string.notification_title)).setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                            .setContentTitle(resources.getString(R.string.notification_title))
                            .setColor(color)
                            .setChannelId(COMMON_CHANNEL_ID)
                            .setContentText(notificationStateTampered)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .build();


                } else {
                    // not locked or not ready to block
                    String notificationStateNotFunctioning = resources.getString(R.string.notification_state_not_functioning);

                    notification = new NotificationCompat.Builder(context,COMMON_CHANNEL_ID).setTicker(resources.getString(R.string.notification_title)).setSmallIcon(R.drawable.ic_lock_open_white_24dp)
                            .setContentTitle(resources.getString(R.string.notification_title))
                            .setChannelId(COMMON_CHANNEL_ID)
                            .setContentText(notificationStateNotFunctioning)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .build();

                }
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(Constants.NOTIFICATION_ID, notification);
            } else{
                //cancel all notifications
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
    }

    public static void changeToActive(final Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        PendingIntent pendingIntent = Device.getPendingActivityIntentCompat(context, 0, intent, 0);
        Notification notification;

        Resources resources = context.getResources();
        // actively locked and WITHOUT any tampering
        String notificationStateLocked = resources.getString(R.string.notification_state_locked);
        notification = new NotificationCompat.Builder(context, COMMON_CHANNEL_ID).setTicker(resources.getString(R.string.notification_title))
                .setChannelId(COMMON_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(resources.getString(R.string.notification_title))
                .setContentText(notificationStateLocked)
                .setContentIntent(pendingIntent)
                .setOngoing(true).build();

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(Constants.NOTIFICATION_ID, notification);
    }


    public static void changeToTampered(final Context context) {
        int color;
        Intent intent = new Intent(context, LoginActivity.class);
        color = ContextCompat.getColor(context,R.color.flat_red);

        PendingIntent pendingIntent = Device.getPendingActivityIntentCompat(context, 0, intent, 0);
        Notification notification;

        Resources resources = context.getResources();
        // actively locked and WITH tampering
        String notificationStateTampered = resources.getString(R.string.notification_state_tampering_detected);

        notification = new NotificationCompat.Builder(context,COMMON_CHANNEL_ID).setTicker(resources.getString(R.string.notification_title)).setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(resources.getString(R.string.notification_title))
                .setChannelId(COMMON_CHANNEL_ID)
                .setColor(color)
                .setContentText(notificationStateTampered)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(Constants.NOTIFICATION_ID, notification);
    }
}
