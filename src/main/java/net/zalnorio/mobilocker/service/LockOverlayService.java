package net.zalnorio.mobilocker.service;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Display;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;
import net.zalnorio.mobilocker.service.view.OverlayView;

public class LockOverlayService extends Service implements OverlayView.OnFinishListener {
    private static final String TAG = "LockOverlayService";
    /**
     * Key for the single in-activity overlay used on Android Go devices. Being negative keeps it
     * apart from the display ids that showView uses as keys in overlayViews.
     */
    private static final int IMMEDIATE_ID = -10;
    public static final String CLASSNAME = LockOverlayService.class.getName();
    public static final String EXTRA_PREFERENCES = CLASSNAME + ".extra.options";
    public static final String EXTRA_PACKAGE_NAME = CLASSNAME + ".extra.target_packagename";
    public static final String EXTRA_SERVER_LOCKED = CLASSNAME + ".serverLocked";
    public static final String EXTRA_USAGE_LOCKED = CLASSNAME + ".usageLocked";
    public static final String EXTRA_VPN_LOCKED = CLASSNAME + ".vpnLocked";
    public static final String EXTRA_USER_LOCKED = CLASSNAME + ".userLocked";
    public static final String EXTRA_DISPLAY_ID = CLASSNAME + ".displayId";
    public static final String ACTION_COMPARE = CLASSNAME + ".action.compare.general";
    public static final String ACTION_NOTIFY_COMPARE = CLASSNAME + ".action.notify.compare";
    public static final String ACTION_CREATE = CLASSNAME + ".action.create";
    public static final String ACTION_NOTIFY_PACKAGE_CHANGED = CLASSNAME + ".action.notify_package_changed";
    private static final String ACTION_HIDE = CLASSNAME + ".action.hide";
    private static final String EXTRA_CANCELLABLE = "cancellable";


    private final SparseArray<OverlayView> overlayViews = new SparseArray<>();
    public ViewGroup lastParent;

    public Runnable onUnlockedRunnable = null;
    private boolean blockBack = true;

    public static Intent getLockIntent(final Context context, final String packageName) {
        final Intent startIntent = new Intent(context, LockOverlayService.class);
        startIntent.setAction(LockOverlayService.ACTION_COMPARE);
        startIntent.putExtra(LockOverlayService.EXTRA_PACKAGE_NAME, packageName);
        return startIntent;
    }

    /**
     * A size of 1 or less keeps the default patternSize from LockPreferences. Only a size above 1
     * overrides it.
     */
    private static Intent getCreateIntent(final Context context, final int lockType, final int size) {
        final Intent startIntent = new Intent(context, LockOverlayService.class);
        startIntent.setAction(LockOverlayService.ACTION_CREATE);
        final LockPreferences options = new LockPreferences(context);
        options.type = lockType;
        if (size > 1) {
            options.patternSize = size;
        }
        startIntent.putExtra(EXTRA_PREFERENCES, options);
        return startIntent;
    }

    /**
     * Notifications only run on API 26 and up, because channels are needed there. The given intent
     * is turned in place into a cancellable compare request. It uses fixed request code 1 and
     * notification id 2, so a newer blocked-app notice replaces the older one. An unknown or null
     * package ends up in the catch and posts nothing.
     */
    private void startLockedNotification(final Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String packageName = data.getStringExtra(EXTRA_PACKAGE_NAME);
            try {
                final ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
                final String name = (String) getPackageManager().getApplicationLabel(ai);
                final String notificationChannelId = "Applocker Locked Notification";
                final CharSequence notificationChannelName = "Applocker channel";
                final int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

                final NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, notificationImportance);

                // Adding the created channel to notification manager.
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                // Tapping the notification re-opens the compare screen for this package
                data.setAction(LockOverlayService.ACTION_COMPARE);
                data.putExtra(EXTRA_CANCELLABLE, true);
                // FLAG_UPDATE_CURRENT together with the fixed request code means the extras of the
                // latest intent replace those of any pending intent already posted.
                final PendingIntent pendingIntent = PendingIntent.getForegroundService(this, 1, data, Device.getPendingIntentFlagsCompat(PendingIntent.FLAG_UPDATE_CURRENT));

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_lock_open_white_24dp)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentTitle(name + " " + getString(R.string.app_is_blocked))
                        .setContentText(name + " " + getString(R.string.is_blocked_description));

                final Notification notification = builder.build();

                // Issue the notification.
                notificationManager.notify(2, notification);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }
    }

    /**
     * Posts the running notification under fixed id 6452 on API 26 and up. Older versions are not
     * put into the foreground at all.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationHelper.createRunningNotification(this);
            startForeground(NotificationHelper.FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    public static void hide(final Context context) {
        final Intent hideIntent = new Intent(context, LockOverlayService.class);
        hideIntent.setAction(ACTION_HIDE);
        ContextCompat.startForegroundService(context, hideIntent);
    }

    /**
     * Android Go devices draw the compare screen inside MainActivity and do not start the service.
     * The request is dropped when there is no activity instance or it is paused.
     */
    public static void showCompare(final Context context, final String packageName) {
        if (Device.isAndroidGoDevice(context)) {
            Logger.log(TAG, "Android GO - show immediate");
            final MainActivity instance = MainActivity.getInstance();
            if (instance != null && !instance.paused) {
                MainActivity.getInstance().showCompareImmediate(packageName);
            }
        } else {
            ContextCompat.startForegroundService(context, getLockIntent(context, packageName));
        }
    }

    /**
     * This reuses the IMMEDIATE_ID view when there is one and only swaps in a new lock intent. The
     * intent passed to the constructor is replaced right after anyway.
     */
    public void showViewCompareImmediate(MainActivity context, ViewGroup lastParent, String packageName) {
        this.lastParent = lastParent;
        OverlayView overlayView = overlayViews.get(IMMEDIATE_ID);
        if (overlayView == null) {
            overlayView = new OverlayView(this, getLockIntent(context, packageName), blockBack, this);
            overlayViews.put(IMMEDIATE_ID, overlayView);
        }

        overlayView.setIntent(getLockIntent(context, packageName));
        overlayView.showView(lastParent);
    }

    public void showViewCompareImmediate(ViewGroup lastParent, Intent intent) {
        this.lastParent = lastParent;
        OverlayView overlayView = overlayViews.get(IMMEDIATE_ID);
        if (overlayView == null) {
            overlayView = new OverlayView(this, intent, blockBack, this);
            overlayViews.put(IMMEDIATE_ID, overlayView);
        }

        overlayView.setIntent(intent);
        overlayView.showView(lastParent);
    }

    /**
     * Hides every overlay, the per-display ones and the immediate one alike, but leaves them in
     * overlayViews so they can be reused.
     */
    public void hideView() {
        for (int i = 0; i < overlayViews.size(); i++) {
            overlayViews.valueAt(i).hideView();
        }
    }

    public void showCreateImmediate(MainActivity context, ViewGroup lastParent, int type, int size) {
        Logger.log(TAG, "showCreateImmediate (type=" + type + ",size=" + size + ")");

        this.lastParent = lastParent;

        OverlayView overlayView = overlayViews.get(IMMEDIATE_ID);
        if (overlayView == null) {
            overlayView = new OverlayView(this, getCreateIntent(context, type, size), blockBack, this);
            overlayViews.put(IMMEDIATE_ID, overlayView);
        }

        overlayView.setIntent(getCreateIntent(context, type, size));
        overlayView.showView(lastParent);
    }

    /**
     * Unlike showCompare, the Android Go branch calls MainActivity.getInstance() with no null
     * check.
     */
    public static void showCreate(final Context context, final int lockType) {
        if (Device.isAndroidGoDevice(context)) {
            MainActivity.getInstance().showCreateImmediate(lockType);
        } else {
            Logger.log(TAG, "showCreate (type=" + lockType + ")");
            final Intent startIntent = new Intent(context, LockOverlayService.class);
            startIntent.setAction(LockOverlayService.ACTION_CREATE);
            final LockPreferences options = new LockPreferences(context);
            options.type = lockType;
            startIntent.putExtra(EXTRA_PREFERENCES, options);
            ContextCompat.startForegroundService(context, startIntent);
        }
    }

    /**
     * Unlike getCreateIntent, this overload always sets patternSize, even when size is 1 or less.
     */
    public static void showCreate(final Context context, final int lockType, final int size) {
        if (Device.isAndroidGoDevice(context)) {
            MainActivity.getInstance().showCreateImmediate(lockType, size);
        } else {
            Logger.log(TAG, "showCreate (type=" + lockType + ",size=" + size + ")");
            final Intent startIntent = new Intent(context, LockOverlayService.class);
            startIntent.setAction(LockOverlayService.ACTION_CREATE);
            final LockPreferences options = new LockPreferences(context);
            options.type = lockType;
            options.patternSize = size;
            startIntent.putExtra(EXTRA_PREFERENCES, options);
            ContextCompat.startForegroundService(context, startIntent);
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new OverlayServiceBinder();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        for (int i = 0; i < overlayViews.size(); i++) {
            overlayViews.valueAt(i).onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.log(TAG, "onLowMemory()");
    }

    /**
     * The service is started through startForegroundService, so startForeground must run before
     * any early return, or the system may stop the service. Every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();

        // A sticky restart delivers a null intent, and it has nothing to act on.
        if (intent == null || intent.getAction() == null) return START_STICKY;

        // Until Constants.READY_TO_BLOCK is set, only ACTION_CREATE gets through. Hide, notify and
        // compare requests are dropped.
        if (!Constants.READY_TO_BLOCK && !ACTION_CREATE.equals(intent.getAction())) {
            return START_STICKY;
        }

        Logger.log(TAG, "StartCommand: " + System.currentTimeMillis());
        Logger.log(TAG, "action: " + intent.getAction());

        if (ACTION_HIDE.equals(intent.getAction())) {
            try {
                finished(true, -1);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
            return START_STICKY;
        }

        if (ACTION_NOTIFY_COMPARE.equals(intent.getAction())) {
            startLockedNotification(intent);
            return START_STICKY;
        }

        // The overlay stays up only when the changed package is this app. A null or different
        // package name hides every overlay.
        if (ACTION_NOTIFY_PACKAGE_CHANGED.equals(intent.getAction())) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            if (packageName == null || !getPackageName().equals(packageName)) {
                finished(true, -1);
                return START_STICKY;
            }
        } else {
            // Any other action, including ACTION_COMPARE and ACTION_CREATE, shows the overlay on
            // every display. Errors are logged so the sticky service keeps running.
            try {
                showView(intent);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
        }

        return START_STICKY;
    }

    /**
     * Keeps one OverlayView per display, keyed by display id, and reuses it on later calls. The
     * same Intent object is changed in place for each display, so each view is handed an intent
     * whose EXTRA_DISPLAY_ID matches the display at that point in the loop.
     */
    private void showView(Intent intent) {
        final DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);

        for (final Display display : displayManager.getDisplays()) {
            intent.putExtra(EXTRA_DISPLAY_ID, display.getDisplayId());
            OverlayView overlayView = overlayViews.get(display.getDisplayId());
            if (overlayView == null) {
                overlayView = new OverlayView(this, intent, blockBack, this);
                overlayViews.put(display.getDisplayId(), overlayView);
            } else {
                overlayView.setIntent(intent);
            }
            overlayView.showView();
        }
    }

    @Override
    public void finished(boolean correctPin, int currentId) {
        if (!correctPin) {
            Intent intent = new Intent(BaseAccessibilityService.ACTION_PERFORM_ACTION);
            intent.putExtra(BaseAccessibilityService.EXTRA_ACTION_CODE, AccessibilityService.GLOBAL_ACTION_HOME);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            try {
                // From API 26 the intent is launched once per display, so each screen gets its own
                // activity and not just the default display.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                    for (final Display display : displayManager.getDisplays()) {
                        ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(display.getDisplayId());
                        startActivity(intent, options.toBundle());
                    }
                } else {
                    startActivity(intent);
                }
            } catch (RuntimeException e) {
                Logger.log(TAG, e);
            }
        } else if (onUnlockedRunnable != null) {
            onUnlockedRunnable.run();
        }

        hideView();
    }

    public class OverlayServiceBinder extends Binder {
        public LockOverlayService getService() {
            return LockOverlayService.this;
        }
    }
}
