/*
 * Runs the app's main screen and gates app blocking on a set of device checks. onCreate asks for
 * missing runtime permissions, binds the toolbar and navigation drawer, and shows AppsFragment.
 * Each onResume starts and binds LockOverlayService, then startupResumeChecks writes overlay,
 * accessibility, usage-stats and device-admin results into static Constants flags. From those
 * flags it sets READY_TO_BLOCK and shows either the setup fragment or a queue of dialogs before
 * the lock overlay appears. The bound service, the static instance and the Constants flags are
 * shared with other classes, and a drawer selection is only applied once the drawer closes.
 */
package net.zalnorio.mobilocker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.GoogleApiClient;
import com.alreria.app.service.AlreRiaVpnService;

import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.CheckOtherVpnIsRunningWorker;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.helper.device.admin.CertUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.location.LocationUtil;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.helper.update.SyncUpdater;
import net.zalnorio.mobilocker.receivers.PackageInstalledReceiver;
import net.zalnorio.mobilocker.receivers.UserPresentReceiver;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.ui.authorization.login.PrivacyPolicyView;
import net.zalnorio.mobilocker.ui.main.adapter.navigation.NavigationElement;
import net.zalnorio.mobilocker.ui.main.dialog.Dialogs;
import net.zalnorio.mobilocker.ui.main.dialog.EnterPhoneDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.RequestUnblockDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.SetupDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.UninstallDialogFragment;
import net.zalnorio.mobilocker.ui.main.dialog.helper.DialogSequencer;
import net.zalnorio.mobilocker.ui.main.fragment.AppsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.FilterControlFragment;
import net.zalnorio.mobilocker.ui.main.fragment.NavigationFragment;
import net.zalnorio.mobilocker.ui.main.fragment.SettingsFragment;
import net.zalnorio.mobilocker.ui.main.fragment.StatisticsFragment;

/**
 * Also acts as the ServiceConnection for LockOverlayService, so bindService(service, this, ...)
 * delivers the binder to onServiceConnected below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationFragment.NavigationListener, ServiceConnection {

    /**
     * Checked in startupResumeChecks, which shows the certificate install dialog when the launch
     * intent carries this action.
     */
    public static final String ACTION_INSTALL_CERTS = "net.zalnorio.mobilocker.locker.install_certs";
    /**
     * Handled in handleIntent, which opens the uninstall dialog, and in maybeHideOverlayView,
     * which leaves the overlay up when the current intent has this action.
     */
    public static final String ACTION_UNINSTALL = "START_UNINSTALL";
    /**
     * With this action, startupResumeChecks opens the stored update URL in a viewer, and only when
     * that URL is non-empty.
     */
    public static final String ACTION_UPDATE_VERSION = "net.zalnorio.mobilocker.locker.update_version";
    /**
     * Boolean extra on the activity's own intent; showLockerIfNotUnlocked reads it to skip the
     * lock screen and rewrites it after each call.
     */
    public static final String EXTRA_UNLOCKED = "net.zalnorio.mobilocker.locker.unlocked";
    private static final String TAG = "MainActivity";

    /**
     * Set to false in onResumeChecks and to true in onPause, so outside code can tell whether the
     * activity is in the foreground.
     */
    public boolean paused;
    /**
     * Replaced with a new instance in startupResumeChecks whenever the current one is added or
     * visible, so a fresh fragment is ready for the next show.
     */
    private SetupDialogFragment setupDialogFragment = new SetupDialogFragment();

    private NavigationFragment navigationFragment;
    private CharSequence title;
    /**
     * Set by onNavigationElementSelected and consumed in onDrawerClosed, so fragment swaps happen
     * after the drawer animation rather than while it is open.
     */
    private boolean navPending;
    /**
     * -1 until a selection is recorded; it is read only while navPending is true.
     */
    int navPendingType = -1;
    private DialogSequencer sequencer;
    private Fragment currentFragment;
    /**
     * Compared with the requested type in navigateToFragment, so selecting the screen already
     * shown does nothing.
     */
    int currentFragmentType;
    private GoogleApiClient client;

    @BindView(R.id.main_overlay)
    View overlayView;
    /**
     * Given to the bound service in onServiceConnected and again in onResume; when the service
     * reports an unlock, it hides overlayView, which onResume made visible while READY_TO_BLOCK is
     * set.
     */
    private Runnable onAppUnlockedRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the view that onResume shows when READY_TO_BLOCK is true.
            overlayView.setVisibility(View.GONE);
        }
    };
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use in this class
     * checks for null first.
     */
    private LockOverlayService lockOverlayService;

    /* Handler used to check if KNOX is Enabled Yet */
    Handler handler = new Handler();
    /**
     * Removes its own pending post first, so there is at most one queued retry. With internet it
     * sets KNOX_AVAILABLE and calls SAUtils.startKNOX and then applyKNOX. Without internet it
     * re-posts itself every 1000 ms while the "elm" preference is false. onPause removes any
     * queued retry.
     */
    Runnable knoxEnableRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(knoxEnableRunnable);

            if (LockerApplication.getInstance().isConnectedToInternet()) {
                Constants.KNOX_AVAILABLE = true;
                //Inits our Container if necessary/activates it/mounts it.
                SAUtils.startKNOX(MainActivity.this);
                //Sets up/applies our container Policies
                SAUtils.applyKNOX(MainActivity.this);
            } else {
                // adminLicensePrefs is assigned in startupResumeChecks just before the first run()
                // call, and that call is the only place that starts this runnable.
                if (!adminLicensePrefs.getBoolean("elm", false)) { //If we haven't activated yet..
                    //Try Again in 1 second...
                    handler.postDelayed(knoxEnableRunnable, 1000);
                }
                //If the we are activated... don't bother trying again.
            }
        }
    };
    private SharedPreferences adminLicensePrefs;

    public static MainActivity instance;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The VPN service is restarted only on RESULT_OK; a declined
     * consent prompt leaves it as it was.
     */
    ActivityResultLauncher<Intent> requestVpnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            AlreRiaVpnService.restart(this);
        }
    });

    /**
     * Registered on LocalBroadcastManager in onResumeChecks and removed in onPause, so restart
     * requests are handled only while the activity is in front.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction() != null
                    && intent.getAction().equals(RemoteSyncJob.ACTION_RESTART_VPN)) {
                // VpnService.prepare returns null when VPN consent is already granted; otherwise
                // it returns the system consent intent, and the launcher's callback restarts the
                // service after approval.
                Intent intentRequestVpn = VpnService.prepare(MainActivity.this);
                if (intentRequestVpn != null) {
                    requestVpnLauncher.launch(intentRequestVpn);
                } else { // VPN Already Granted
                    AlreRiaVpnService.restart(MainActivity.this);
                }
            }
        }
    };

    @BindView(R.id.toolbar)
    Toolbar toolbar;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast assumes the binder comes from LockOverlayService, which is the only service
        // this activity binds.
        LockOverlayService.OverlayServiceBinder binder = (LockOverlayService.OverlayServiceBinder) iBinder;
        lockOverlayService = binder.getService();
        // Attaches the unlock callback as soon as the binding completes, so an unlock that happens
        // before the next onResume still hides overlayView.
        lockOverlayService.onUnlockedRunnable = onAppUnlockedRunnable;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        lockOverlayService = null;
    }

    /**
     * Returns the activity that last ran onCreate or onResume; it is null before the first
     * onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before any other setup so that code called from the steps below can reach this
        // activity through getInstance.
        instance = this;
        // Asks for all missing permissions up front; the answers come back asynchronously in
        // onRequestPermissionsResult.
        checkPhoneStatePermissions();

        LockerApplication.init(this);

        PrivacyPolicyView privacyPolicyView = new PrivacyPolicyView(this);

        privacyPolicyView.showOneTime();

        // The layout must be set before ButterKnife.bind, or the @BindView fields toolbar and
        // overlayView would stay unbound.
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Must come before any setTitle call, because the override below uses getSupportActionBar.
        setSupportActionBar(toolbar);
        // Handles the launch intent; later intents reach handleIntent through onNewIntent.
        handleIntent(getIntent());

        // The persistent notification reflects whether the accessibility check passes right now.
        if (PerformChecks.checkAccessibilitySettings(MainActivity.this)) {
            NotificationHelper.showNotification(this, true);
        } else {
            NotificationHelper.showNotification(this, false);
        }
        // Created here because showDialogs, toggleService and onPause all use it, and each of them
        // runs only after onCreate.
        sequencer = new DialogSequencer();

        // The drawer fragment is declared in the layout, so it exists once setContentView returns;
        // setUp needs its id and the DrawerLayout.
        navigationFragment = (NavigationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // set up the drawer
        navigationFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        title = getTitle();

        // AppsFragment is the starting screen, and recording TYPE_APPS makes a later
        // navigateToFragment(TYPE_APPS) a no-op.
        currentFragment = new AppsFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, currentFragment).commit();
        currentFragmentType = NavigationElement.TYPE_APPS;

        if (Constants.ALWAYS_OPEN_MENU) {
            navigationFragment.open();
        }

        // Runs once per creation; the periodic worker scheduled inside keeps checking afterward.
        checkVpn(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location and phone-state request codes are handled; any other code falls
        // through with no action.
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_LOCATION:    // LOCATION
                //  If the permission request was denied or not granted for some reason, then proceed
                //  from here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checks fine location directly once more before calling
                    // LocationUtil.checkLocation, even though the result array already reported a
                    // grant.
                    int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                        LocationUtil.checkLocation(this);
                    }
                } else {
                    super.onResume();
                }
                return;
            case Constants.MY_PERMISSIONS_REQUEST_PHONE_STATE:
                // Both outcomes take the same path, so a denied phone-state request does not
                // change the flow.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    super.onResume();
                } else {
                    super.onResume();
                }
                return;
        }
    }

    /**
     * Collects every permission that is not yet granted into one list and sends a single request
     * with REQUEST_CODE_ASK_PERMISSIONS. If nothing is missing, no prompt appears. For example,
     * with only SEND_SMS and NFC missing, the request array is {SEND_SMS, NFC}.
     */
    public void checkPhoneStatePermissions() {

        int hasSendSMSPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS);
        int hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int readPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int hasOverlayPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW);
        int hasAccessibilityPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        int hasStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasDeviceAdminPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.BIND_DEVICE_ADMIN);
        int hasNfcPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.NFC);

        List<String> permissions = new ArrayList<String>();
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasSendSMSPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SEND_SMS);
        }
        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (hasOverlayPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        if (hasAccessibilityPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BIND_ACCESSIBILITY_SERVICE);
        }
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasDeviceAdminPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.BIND_DEVICE_ADMIN);
        }
        if (hasNfcPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.NFC);
        }
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // POST_NOTIFICATIONS exists only from API 33, so it is checked and requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // >=33
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), Constants.REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    /**
     * Called from handleIntent for ACTION_UNINSTALL; it shows a new UninstallDialogFragment under
     * the tag "Uninstall".
     */
    public void triggerUninstall() {
        FragmentManager fm = getSupportFragmentManager();
        UninstallDialogFragment uninstallDialog = new UninstallDialogFragment();

        if (uninstallDialog.isVisible()) {
            uninstallDialog.dismiss();
        }
        uninstallDialog.show(fm, "Uninstall");
    }

    /**
     * Delegates to the bound service with the activity's content view as the parent and a size of
     * 0. It does nothing when the service is not yet bound.
     */
    public void showCreateImmediate(int type) {
        if (lockOverlayService != null) {
            lockOverlayService.showCreateImmediate(this, (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), type, 0);
        }
    }

    /**
     * Same as the one-argument overload but passes the caller's size through.
     */
    public void showCreateImmediate(int type, int size) {
        if (lockOverlayService != null) {
            lockOverlayService.showCreateImmediate(this, (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), type, size);
        }
    }

    /**
     * Asks the bound service to show its compare view over this activity for the given package; it
     * does nothing when unbound.
     */
    public void showCompareImmediate(String packageName) {
        if (lockOverlayService != null) {
            lockOverlayService.showViewCompareImmediate(this, (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), packageName);
        }
    }

    /**
     * Intent-based variant, used with AppLockExecutor's last locked intent in onResumeChecks and
     * handleIntent.
     */
    public void showCompareImmediate(Intent intent) {
        if (lockOverlayService != null) {
            lockOverlayService.showViewCompareImmediate((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), intent);
        }
    }

    /**
     * Runs on every resume through onResumeChecks. It refreshes each Constants test flag, decides
     * READY_TO_BLOCK, and then either shows the setup fragment or queues the startup dialogs.
     * Finally it handles the one-shot certificate and update actions on the launch intent.
     */
    public void startupResumeChecks() {

        if (this.setupDialogFragment.isAdded() || this.setupDialogFragment.isVisible()) {
            this.setupDialogFragment.dismiss();
            this.setupDialogFragment = new SetupDialogFragment();
        }

        //  Cancel any subsequent requests for this worker
        WorkManager.getInstance(this).cancelUniqueWork(RemoteSyncJob.class.getName());
        WorkManager.getInstance(this).pruneWork();

        if (Constants.CHANGE_PASSWORD) {
            Logger.log(TAG, "Password MUST be changed.");
            Dialog changePasswordDialog = Dialogs.getChangePasswordDialog(this);
            changePasswordDialog.show();
        }

        //  Trigger a sync with the server on first login
        if (Constants.LAST_SYNC_TIMESTAMP.equals("NEVER")) {
            WorkManager.getInstance(this).enqueueUniqueWork(
                    RemoteSyncJob.class.getName(),
                    ExistingWorkPolicy.KEEP,
                    WorkerHelper.getOneTimeWorkRequestWithNetwork(RemoteSyncJob.class));

            Context context = getApplicationContext();
            CharSequence text = getResources().getText(R.string.app_name) + " is synchronizing settings with the management server.";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();

            Constants.LAST_SYNC_TIMESTAMP = String.valueOf(System.currentTimeMillis());
        }

        // Stays false unless every check in the chain below passes.
        Boolean mainActStatus = false;
        int appApiVersion = Build.VERSION.SDK_INT;
        Logger.log(TAG, "API Version: " + appApiVersion);

        //  Check usage stats.
        testUsageStats(this);

        //  Check overlay permissions.
        testOverlayPermissions(this);

        //  Check accessibility settings.
        testAccessibilitySettings(this);

        //prevent blank password to be set by user by going into android settings
        PerformChecks.isCurrentPasswordEmpty();

        //  Pass blocked apps to CloudLauncher mod.
        passBlockedToLauncher();

        //  Get admin rights on a device or not.
        if (PerformChecks.isActiveAdmin()) {
            Logger.log(TAG, "DEVICE ADMIN - TRUE");
            Constants.TEST_DEVICE_ADMIN = true;

            //  Check camera status for Mobile devices.
            PrefUtils prefUtils = new PrefUtils();
            // The stored value must parse as an int; a non-numeric string would make parseInt
            // throw a NumberFormatException. The result is only logged, with 0 reported as
            // disabled.
            String cameraStatus = prefUtils.getString(R.string.pref_camera_status);

            if (cameraStatus != null) {
                int cameraSetting = Integer.parseInt(cameraStatus);
                Logger.log(TAG, "MDM: Camera Status: " + cameraStatus);
                if (appApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (cameraSetting == 0) {
                        Logger.log(TAG, "MDM: Camera Disabled");
                    } else {
                        Logger.log(TAG, "Camera Enabled");
                    }
                }
            }

            Constants.PACKAGE_NAME = getResources().getString(R.string.application_id);

            //Checks to see if KNOX MDM is supported
            if (SAUtils.isMDMAPISupported(6)) {
                Logger.log(TAG, "KNOX IS SUPPORTED.  Attempting Use.");
                // Must be assigned before knoxEnableRunnable runs, because the runnable reads it
                // whenever there is no internet.
                adminLicensePrefs = getSharedPreferences("net.zalnorio.mobilocker.locker.prefs.default", Context.MODE_PRIVATE);

                // Runs once synchronously; without internet it keeps re-posting itself through
                // handler until "elm" is true or onPause removes it.
                knoxEnableRunnable.run();

                // Without internet and with "elm" still false, the toast asks the user to connect
                // so the retries can succeed.
                if (!adminLicensePrefs.getBoolean("elm", false) && !LockerApplication.getInstance().isConnectedToInternet())
                    Toast.makeText(this, R.string.enable_the_internet, Toast.LENGTH_LONG).show();
            } else {
                Logger.log(TAG, "KNOX IS NOT SUPPORTED.");
                Constants.KNOX_AVAILABLE = false;
                Constants.TEST_KNOX = false;
            }
        } else {
            Logger.log(TAG, "DEVICE ADMIN - FALSE");
            Constants.TEST_DEVICE_ADMIN = false;
            // Without device admin, blocking is switched off regardless of the other checks.
            Constants.READY_TO_BLOCK = false;
        }

        //  Check if the device admin’s active device owner app on a device.
        if (!Device.isBeforeN()) {
            // TEST_DEVICE_OWNER is updated only on N and above; on older versions it keeps
            // whatever value it already had.
            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Constants.TEST_DEVICE_OWNER = mDevicePolicyManager.isDeviceOwnerApp(getPackageName());
            }
        }
        Logger.log(TAG, "Device Owner: " + Constants.TEST_DEVICE_OWNER);

        FragmentManager fm = getSupportFragmentManager();

        if (this.setupDialogFragment.isVisible()) {
            setupDialogFragment.dismiss();
        }

        //  First Check to overlay permissions.  If this doesn't exist cannot run.
        if (!Constants.TEST_OVERLAY_PERMISSIONS) {
            Logger.log(TAG, "Overlay Permissions failed.");
        }
        //  Then check to see if accessibility is enabled
        else if (!Constants.TEST_ACCESSIBILITY_SETTINGS && appApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { //If you're above ICS, need to enable accessibility
            Logger.log(TAG, "Accessibilty Failed.");
        }
        //  Test to see if usagestats service is enabled
        //  If we are running on a Special Device (such as Kindle) usage stats don't exist so assume true.
        else if (!Constants.TEST_USAGE_STATS && !Constants.IS_KINDLE) {
            Constants.READY_TO_BLOCK = false;
            Logger.log(TAG, "Usage Stats Failed.");
        } else if (!Constants.TEST_DEVICE_ADMIN) {
            Logger.log(TAG, "Device Admin Failed.");
        }
        //  All checks have succeeded.
        else {

            // All checks passed, but blocking starts only when a device password is set;
            // mainActStatus becomes true either way, so the dialogs below still run.
            if (!Constants.CURRENT_PASSWORD_EMPTY) {
                Constants.READY_TO_BLOCK = true;
            }

            mainActStatus = true;

        }
        // Forces READY_TO_BLOCK to false while the setup fragment is shown.
        if (!mainActStatus) {
            Constants.READY_TO_BLOCK = false;
            Logger.log(TAG, "Showing Setup Fragment");
            // Don't block while we set up
            setupDialogFragment.show(fm, "Setup Requirements");
        } else {
            if (setupDialogFragment.isVisible()) {
                setupDialogFragment.dismiss();
            }

            // Ready to block, so prompt for phone number if needed
            showDialogs();

        }

        // The action is cleared after handling, so the certificate dialog or update page opens
        // once per intent rather than on every resume.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_INSTALL_CERTS)) {
                    CertUtils.showCertInstallDialogForAndroidQ(this);
                } else if (action.equals(ACTION_UPDATE_VERSION)) {
                    String updateUrl = new PrefUtils().getString(R.string.pref_update_url, "");
                    if (!updateUrl.isEmpty()) {
                        Intent intentShowDialog = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                        startActivity(intentShowDialog);
                    }
                }
                intent.setAction(null);
            }
        }
    }

    /**
     * Sends the package names of server apps with status APP_LOCK_SERVER_DISABLED to the launcher
     * in broadcast batches. A batch is flushed once it grows past 100 entries, so 250 apps go out
     * as 101, 101 and 48. A null result or an empty list sends nothing.
     */
    public void passBlockedToLauncher() {

        List<String> blockedApps = new ArrayList<String>();
        List<ServerApp> appBlacklistRemote = DatabaseHelper.getInstance(this).getServerAppsByStatus(Constants.APP_LOCK_SERVER_DISABLED);

        if (appBlacklistRemote != null) {
            int appsCount = appBlacklistRemote.size();
            if (appsCount > 100) {
                Logger.log(TAG, "AppsCount is more than 100: " + appsCount);
            }

            for (ServerApp app : appBlacklistRemote) {
                blockedApps.add(app.app);

                if (blockedApps.size() > 100) {
                    // The cast holds because blockedApps was created as an ArrayList above.
                    passBlockedAppsToLauncher((ArrayList<String>) blockedApps);
                    blockedApps.clear();
                }
            }
        }

        if (blockedApps.size() > 0) {
            passBlockedAppsToLauncher((ArrayList<String>) blockedApps);
            blockedApps.clear();
        }
    }

    /**
     * Sends an implicit broadcast on the launcher's BlockedAppsReceiver action, with the names in
     * the "blockedAppsList" string-array extra.
     */
    private void passBlockedAppsToLauncher(ArrayList<String> blockedApps) {

        Logger.log(TAG, "Passing list of blocked apps to CloudLauncher");

        Intent intent = new Intent();
        intent.setAction("org.cloudveil.launcher3.BlockedAppsReceiver");
        intent.putStringArrayListExtra("blockedAppsList", blockedApps);
        sendBroadcast(intent);
        blockedApps.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-published on each resume, so getInstance points at the activity in front.
        instance = this;

        // Covers the screen until the service reports an unlock, and reattaches the callback in
        // case the binding outlived an earlier resume.
        if (Constants.READY_TO_BLOCK) {
            overlayView.setVisibility(View.VISIBLE);
            if (lockOverlayService != null) {
                lockOverlayService.onUnlockedRunnable = onAppUnlockedRunnable;
            }
        }
        if (Constants.ALWAYS_OPEN_MENU) {
            navigationFragment = (NavigationFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);
            navigationFragment.open();
        }

        // Starts the service before onResumeChecks, but the binding arrives asynchronously, so the
        // lock calls below may still find lockOverlayService null and use the static fallbacks.
        startOverlayService();

        onResumeChecks();

        Logger.log(TAG, "Locker version is 417");

        printDnsServers();

        // Switches the notification to its active state only when the checks above left blocking
        // enabled.
        if (Constants.READY_TO_BLOCK) {
            NotificationHelper.changeToActive(this);
        }
    }

    /**
     * Starts the service and binds it with BIND_AUTO_CREATE; onServiceConnected then stores the
     * binder's service. Any exception is only logged.
     */
    private void startOverlayService() {
        try {
            Intent service = LockOverlayService.getLockIntent(this, getPackageName());
            startService(service);
            bindService(service, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
    }

    /**
     * An empty uuid sends the user to LoginActivity in a cleared task and skips the receiver and
     * lock screen. Otherwise it registers the VPN restart receiver and shows a lock view once
     * usage stats and overlay both pass. It compares the last locked intent when there is one,
     * else this app's own package.
     */
    private void onResumeChecks() {
        paused = false;
        startupResumeChecks();

        if (TextUtils.isEmpty(Constants.uuid)) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            IntentFilter filter = new IntentFilter(RemoteSyncJob.ACTION_RESTART_VPN);
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

            if (Constants.DEBUG) {
                Logger.log(TAG, "onResume");
            }
            //  The locker is only shown once stats and overlay are set up
            if (testUsageStats(this) && testOverlayPermissions(this)) {
                if (AppLockExecutor.getInstance(this).getLastLockedIntent() == null) {
                    showLockerIfNotUnlocked(true);
                } else {
                    showCompareImmediate(AppLockExecutor.getInstance(this).getLastLockedIntent());
                }
            }

            // A launch intent carrying the VPN restart action opens the filter settings screen.
            if (getIntent() != null &&
                    getIntent().getAction() != null &&
                    getIntent().getAction().equals(RemoteSyncJob.ACTION_RESTART_VPN)) {
                navigateToFragment(NavigationElement.TYPE_VPN_SETTINGS);
            }
        }
    }

    /**
     * Schedules the periodic VPN check, then stops the VPN service when
     * Constants.isOurVpnNotRunningButShould returns true.
     */
    private static void checkVpn(Context context) {
        CheckOtherVpnIsRunningWorker.setupPeriodically();

        if (Constants.isOurVpnNotRunningButShould()) AlreRiaVpnService.stop(context);
    }

    private void printDnsServers() {
        // getAllNetworks and getLinkProperties need API 21, so older devices log nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return;
        }

        // Logs the interface name and DNS server list for each network that has both network info
        // and link properties.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            if (networkInfo != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

                if (linkProperties != null) {
                    Logger.log(TAG, "iface = " + linkProperties.getInterfaceName());
                    Logger.log(TAG, "dns = " + linkProperties.getDnsServers());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before the overlay is hidden, so readers see the paused state as early as possible.
        paused = true;

        maybeHideOverlayView();
        // The dialog sequencer is stopped only when both usage stats and overlay currently pass.
        if (testUsageStats(this) && testOverlayPermissions(this)) {
            sequencer.stop();
        }
        // Stops pending retries, so the runnable cannot act on a paused activity.
        handler.removeCallbacks(knoxEnableRunnable);

        try {
            // The unregister is guarded because the receiver is registered only when a uuid
            // exists; a failure is only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }
        // Cleared so the next resume compares this app's own package unless a new locked intent is
        // recorded first.
        AppLockExecutor.getInstance(this).resetLastLockedIntent();
    }

    /**
     * When the current intent is ACTION_UNINSTALL the overlay stays up. Otherwise, if the service
     * is bound and has a lastParent, it hides that view; in every other case it calls the static
     * LockOverlayService.hide.
     */
    private void maybeHideOverlayView() {
        //  The Intent that started this Activity.
        Intent intent = null;
        String action = null;
        if (getIntent() != null) {
            intent = getIntent();
            action = intent.getAction();
        }

        if (action != null && action.equals(ACTION_UNINSTALL)) {
            //  The user has clicked the uninstall button so keep overlay Activity running.
        } else {
            //  For normal case, hide the overlay Activity.
            if (lockOverlayService != null) {
                if (lockOverlayService.lastParent != null) {
                    lockOverlayService.hideView();
                } else {
                    LockOverlayService.hide(this);
                }
            } else {
                LockOverlayService.hide(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (Constants.DEBUG) {
            Logger.log(TAG, "onDestroy");
        }
        super.onDestroy();
        // Unbinds only while a service reference is held, which is the case only after
        // onServiceConnected has run.
        if (lockOverlayService != null) {
            maybeHideOverlayView();
            unbindService(this);
        }

        unregisterReceiver(PackageInstalledReceiver.instance);
        unregisterReceiver(UserPresentReceiver.instance);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing, so the activity and its
        // service binding stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Constants.DEBUG) {
            Logger.log(TAG, "onNewIntent");
        }
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent in the next resume's checks sees this one and
        // not the launch intent.
        setIntent(intent);

        handleIntent(intent);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Requires setSupportActionBar to have run, since getSupportActionBar is used without a
        // null check.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.apps, menu);

        return true;
    }

    /**
     * Queues the recovery code dialog only when the enable_send_recovery_code resource is true,
     * then the battery dialog when one is returned, then the empty-password dialog. A missing
     * phone number shows EnterPhoneDialogFragment directly, outside the sequencer; a stored one is
     * copied into Constants. The sequencer is started last.
     */
    private void showDialogs() {

        if (getResources().getBoolean(R.bool.enable_send_recovery_code)) {
            sequencer.addDialog(Dialogs.getRecoveryCodeDialog(this));
        } else {
            // The dialog is still built when the flag is false; it is just not queued.
            Dialogs.getRecoveryCodeDialog(this);
        }

        AlertDialog batteryWarningDialog = Dialogs.getBatteryWarningDialog(this);

        if (batteryWarningDialog != null) {
            sequencer.addDialog(batteryWarningDialog);
        }

        //Add a Dialog Prompting User to Set Lock Screen Password and Instruct to uninstall any "MDM"
        Dialogs.addEmptyPasswordDialog(this, sequencer);

        // Phone Number Dialog
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (settings.getString("DEVICE_PHONE_NUMBER", "").isEmpty()) {
            EnterPhoneDialogFragment enterPhoneDialogFragment = EnterPhoneDialogFragment.newInstance();
            //  Don't try to show EnterPhoneDialogFragment if it is already attached.
            if (!enterPhoneDialogFragment.isAdded()) {
                enterPhoneDialogFragment.show(getSupportFragmentManager(), null);
            }
        } else {
            Constants.DEVICE_PHONE_NUMBER = settings.getString("DEVICE_PHONE_NUMBER", "");
        }

        sequencer.start();
    }

    /**
     * The EXTRA_UNLOCKED flag is overridden to true when no device password is set. When still
     * locked, it uses the bound service, or the static showCompare when unbound. Afterwards it
     * writes !compareCurrent into the extra: called with true it stores false, so the next resume
     * on the same intent locks again.
     */
    private void showLockerIfNotUnlocked(boolean compareCurrent) {
        Logger.log(TAG, "showLockerIfNotUnlocked: " + compareCurrent);
        boolean unlocked = getIntent().getBooleanExtra(EXTRA_UNLOCKED, false);
        PrefUtils prefUtils = new PrefUtils();

        if (prefUtils.isCurrentPasswordEmpty()) {
            unlocked = true;
        }

        Logger.log(TAG, "showLockerIfNotUnlocked status of unlocked: " + unlocked);

        if (!unlocked) {
            if (lockOverlayService != null) {
                lockOverlayService.showViewCompareImmediate(this, (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), getPackageName());
            } else {
                LockOverlayService.showCompare(this, getPackageName());
            }
        }

        getIntent().putExtra(EXTRA_UNLOCKED, !compareCurrent);
    }

    /**
     * Only ACTION_UNINSTALL and ACTION_COMPARE are acted on; a null or other action is just
     * logged.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.log(TAG, "handleIntent Action: " + action);
        if (action != null) {
            if (action.equals(ACTION_UNINSTALL)) {

                triggerUninstall();
            } else if (action.equals(LockOverlayService.ACTION_COMPARE)) {
                if (AppLockExecutor.getInstance(this).getLastLockedIntent() != null) {
                    showCompareImmediate(AppLockExecutor.getInstance(this).getLastLockedIntent());
                }
            }
        }
    }

    /**
     * TEST and STATUS return false and record nothing. Every other type is saved for
     * onDrawerClosed and returns true.
     */
    @Override
    public boolean onNavigationElementSelected(int type) {
        if (type == NavigationElement.TYPE_TEST) {
            return false;
        } else if (type == NavigationElement.TYPE_STATUS) {
            toggleService();
            return false;
        } else {
            navPending = true;
            navPendingType = type;
            return true;
        }
    }

    /**
     * Starts the sequencer only when addEmptyPasswordDialog returns true.
     */
    private void toggleService() {
        if (Dialogs.addEmptyPasswordDialog(this, sequencer)) {
            sequencer.start();
        }
    }


    @Override
    public void onDrawerOpened(View drawerView) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        getSupportActionBar().setTitle(title);

        // Applies the selection saved by onNavigationElementSelected, then clears the flag so
        // later drawer closes do not navigate again.
        if (navPending) {
            navigateToFragment(navPendingType);
            navPending = false;
        }
    }

    /**
     * TYPE_CHANGE opens the change-password dialog and leaves the current fragment and type
     * unchanged. Each other listed type builds a new fragment that replaces the container, and the
     * type is recorded. For example, going from APPS to STATISTICS adds a new StatisticsFragment,
     * and choosing STATISTICS again returns early.
     */
    public void navigateToFragment(int type) {

        if (type == currentFragmentType) {
            return;
        }
        if (type == NavigationElement.TYPE_CHANGE) {
            Dialog dialog = Dialogs.getChangePasswordDialog(MainActivity.this);
            dialog.show();
            return;
        }

        if (type == NavigationElement.TYPE_APPS) {
            currentFragment = new AppsFragment();
        } else if (type == NavigationElement.TYPE_REQUEST_UNBLOCK) {
            currentFragment = new RequestUnblockDialogFragment();
        } else if (type == NavigationElement.TYPE_VPN_SETTINGS) {
            currentFragment = new FilterControlFragment();
        } else if (type == NavigationElement.TYPE_STATISTICS) {
            currentFragment = new StatisticsFragment();
        } else if (type == NavigationElement.TYPE_SETTINGS) {
            currentFragment = new SettingsFragment();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
        currentFragmentType = type;
    }

    /**
     * REPLACE cancels any queued sync and runs this one at once, unlike the KEEP used on first
     * login. The updater is handed to RemoteSyncJob before enqueueing and also observes this
     * request's WorkInfo LiveData for as long as the activity lifecycle allows.
     */
    @Override
    public void onRemoteSyncButton() {
        Logger.log(TAG, "User manually selected REMOTE SYNC");
        //Add this here because we want to show the change
        SyncUpdater syncUpdateManager = new SyncUpdater(getApplicationContext());


        // the manual sync should start regardless if there is a one-time sync already enqueued
        OneTimeWorkRequest request = WorkerHelper.getOneTimeWorkRequestWithNetwork(RemoteSyncJob.class);
        RemoteSyncJob.setSyncUpdateManager(syncUpdateManager);

        WorkManager.getInstance(this).
                enqueueUniqueWork(RemoteSyncJob.class.getName(),
                        ExistingWorkPolicy.REPLACE,
                        request);
        WorkManager.getInstance(this).getWorkInfoByIdLiveData(request.getId()).observe(this, syncUpdateManager);
    }

    @Override
    public void onShareButton() {
        Dialog dialog = Dialogs.getShareEditDialog(MainActivity.this, false);
        dialog.show();
    }

    @Override
    public void onRateButton() {
        toGooglePlay();
    }

    private void toGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.size() >= 1) {
            startActivity(intent);
        }
    }

    /**
     * Stores the overlay check in TEST_OVERLAY_PERMISSIONS and returns it; startupResumeChecks and
     * the resume and pause paths depend on that flag being fresh.
     */
    public boolean testOverlayPermissions(Context context) {
        if (PerformChecks.checkOverlayPermissions(context)) {
            Constants.TEST_OVERLAY_PERMISSIONS = true;
        } else {
            Constants.TEST_OVERLAY_PERMISSIONS = false;
        }
        return Constants.TEST_OVERLAY_PERMISSIONS;
    }

    /**
     * Below API 15 it returns true and leaves the flag and notification untouched. Otherwise it
     * updates TEST_ACCESSIBILITY_SETTINGS and the notification with the result.
     */
    public boolean testAccessibilitySettings(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            boolean accessibilitySettings = PerformChecks.checkAccessibilitySettings(context);
            Constants.TEST_ACCESSIBILITY_SETTINGS = accessibilitySettings;
            Logger.log(TAG, "Setting Constants.TEST_ACCESSIBILITY_SETTINGS to: " + accessibilitySettings);
            NotificationHelper.showNotification(context, accessibilitySettings);
            return accessibilitySettings;
        } else {
            return true;                         //   accessibility settings not available.
        }
    }

    /**
     * Static so it can run with any Context; it updates TEST_USAGE_STATS and returns the same
     * value.
     */
    public static boolean testUsageStats(Context context) {
        Constants.TEST_USAGE_STATS = PerformChecks.checkUsageStats(context);

        return Constants.TEST_USAGE_STATS;
    }

    private void debugCopyFiles() {
    }
}
