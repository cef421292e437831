package net.zalnorio.mobilocker.service.view;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.alreria.app.service.AlreRiaVpnService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.DrawableUtil;
import net.zalnorio.mobilocker.helper.PerformChecks;
import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.app.AppIconHelper;
import net.zalnorio.mobilocker.helper.app.AppLockExecutor;
import net.zalnorio.mobilocker.helper.app.Apps;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.Device;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;
import net.zalnorio.mobilocker.service.LockOverlayService;
import net.zalnorio.mobilocker.service.prefs.LockPreferences;
import net.zalnorio.mobilocker.ui.authorization.login.PrivacyPolicyView;
import net.zalnorio.mobilocker.ui.main.view.KeyListenerFrameLayout;

public class OverlayView implements View.OnClickListener, View.OnKeyListener {
    public static final String CLASSNAME = LockOverlayService.class.getName();
    /**
     * Read only Action
     */
    public static final String ACTION_COMPARE = CLASSNAME + ".action.compare.general";
    /**
     * Read/Write Action
     */
    public static final String ACTION_CREATE = CLASSNAME + ".action.create";
    /**
     * Maximum password length
     */
    private static final int MAX_PASSWORD_LENGTH = 10;
    private static final String TAG = "OverlayView";
    private static final boolean DEBUG_VIEW = true;
    private static final long PATTERN_DELAY = 600;

    public ViewGroup lastParent;
    private boolean blockBack = true;
    private boolean resetCode = false;
    private ViewState viewState = ViewState.HIDDEN;
    private WindowManager.LayoutParams layoutParams;
    @BindView(R.id.lock_container)
    RelativeLayout container;
    @BindView(R.id.lock_footer_b_left)
    Button leftButton;
    @BindView(R.id.lock_footer_b_right)
    Button rightButton;
    @BindView(R.id.lock_footer_buttons)
    LinearLayout footerButtons;
    @BindView(R.id.lock_tv_title)
    TextView viewTitle;
    @BindView(R.id.lock_tv_footer)
    TextView viewMessage;
    @BindView(R.id.lock_tv_server)
    TextView viewServer;
    @BindView(R.id.recoveryButton)
    Button recoveryButton;
    @BindView(R.id.send_uid_email)
    Button sendUidEmail;
    @BindView(R.id.lock_iv_background)
    ImageView viewBackground;
    @BindView(R.id.lock_iv_app_icon)
    ImageView appIcon;
    @BindView(R.id.lock_lockview)
    ViewGroup lockView;
    @BindView(R.id.privacy_policy_button)
    TextView privacyPolicyButton;
    @BindView(R.id.changeLauncherButton)
    Button changeLauncherButton;
    @BindView(R.id.lockerInstallLauncherButton)
    Button installLauncherButton;
    @BindView(R.id.tos_view)
    LinearLayout tosView;

    @BindView(R.id.start_vpn_view)
    View vpnButtonContainer;


    @BindView(R.id.start_vpn)
    Button startVpnButton;

    private Context context;
    private Intent intent;
    private String action = null;
    private String packageName = null;
    private Boolean serverLocked = null;
    private Boolean vpnLocked = null;
    private boolean usageLocked;
    private boolean userLocked;
    private LeftButtonAction leftButtonAction;
    private RightButtonAction rightButtonAction;
    private LockPreferences options;
    private String newPassword;
    private String newPattern;
    private PatternView.OnPatternListener patternListener;
    private PasswordView.OnNumberListener passwordListener;
    private PatternView lockPatternView;
    private Animation animHide;
    private Animation animShow;
    private PasswordView lockPasswordView;
    private TextView textViewPassword;
    private View rootView;
    private boolean isCancellable = false;
    private OnFinishListener onFinishListener;
    private int displayId;
    private WindowManager windowManager;
    private AlreRiaVpnService vpnService;
    private boolean vpnServiceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AlreRiaVpnService.ServiceBinder binder = (AlreRiaVpnService.ServiceBinder) iBinder;
            vpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    public OverlayView(Context context, Intent intent, boolean isCancellable, OnFinishListener onFinishListener) {
        this.context = context;
        setIntent(intent);
        this.isCancellable = isCancellable;
        this.onFinishListener = onFinishListener;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
        beforeInflate();
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        while (true) {
            width /= 2;
            if (width < reqWidth) {
                break;
            }
            height /= 2;
            if (height < reqHeight) {
                break;
            }
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    private static int getLandscapeCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
    }

    public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight)
            throws IOException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set

        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lock_footer_b_left:
                if (ACTION_CREATE.equals(action)) {
                    Logger.log(TAG, "Pressed Back "
                            + "3");
                    if (leftButtonAction == LeftButtonAction.BACK) {
                        setupFirst();
                    } else {
                        exitCreate();
                    }
                }
                break;
            case R.id.lock_footer_b_right:
                if (ACTION_CREATE.equals(action)) {
                    if (rightButtonAction == RightButtonAction.CONTINUE) {
                        setupSecond();
                    } else {
                        doConfirm();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (blockBack && !isCancellable) {
                    Logger.log(TAG, "Blocking Back Button");
                } else {
                    Logger.log(TAG, "Not Blocking Back Button");
                    finish(false);
                    AppLockExecutor.getInstance(context).setLockerForLastPackageNameShown(false);
                    return true;
                }
            default:
                return true;
        }
    }

    private void doComparePassword(boolean fullComparison) {
        final String password = lockPasswordView.getPassword();


        if (password == null) {
            lockPasswordView.clearPassword();
            if (rootView != null) {
                Snackbar.make(rootView, R.string.locker_invalid_password, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        if (serverLocked && LockerApplication.serverForceLock) {
            ServerApp serverApp = DatabaseHelper.getInstance(context).getServerAppByName(packageName);
            String reason = (serverApp != null) ? serverApp.notes : "N/A";
            if (rootView != null) {
                Snackbar.make(rootView, context.getResources().getString(R.string.locker_server_locked) + ": " + reason, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        if (vpnLocked && LockerApplication.serverForceLock) {
            if (vpnService != null && !vpnService.isRunning()) {
                if (rootView != null) {
                    Snackbar.make(rootView, context.getResources().getString(R.string.locker_server_locked) + ": "
                            + context.getString(R.string.locked_vpn_not_running) + ".", Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
        }

        PrefUtils prefs = new PrefUtils();

        final String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);

        if (password == null || recoveryCode == null) {
            if (rootView != null) {
                Snackbar.make(rootView, R.string.locker_invalid_password, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }

        if (recoveryCode.equals("#" + password) || password.equals(context.getResources().getText(R.string.universal_recovery_code))) {
            Logger.log(TAG, "RESET SUCCESS");
            Constants.CHANGE_PASSWORD = true;
            prefs.remove(R.string.pref_key_pattern).apply();
            prefs.remove(R.string.pref_key_password).apply();
            prefs.remove(R.string.pref_key_lock_type).apply();
            if (rootView != null) {
                Snackbar.make(rootView, context.getResources().getText(R.string.app_name) + " DISABLED.  New password needed!", Snackbar.LENGTH_SHORT).show();
            }
            prefs.put(R.string.pref_key_recovery_code, PrefUtils.generateRecoveryCode(context)).apply();

            exitSuccessCompare();
        } else if (password.equals(options.password)) {
            exitSuccessCompare();
        } else if (fullComparison) {
            lockPasswordView.clearPassword();
            updatePassword();
            if (rootView != null) {
                Snackbar.make(rootView, R.string.locker_invalid_password, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @OnClick(R.id.privacy_policy_button)
    void onPrivacyPolicyClick() {
        tosView.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.close_tos_button)
    void onTosCloseClick() {
        tosView.setVisibility(View.GONE);
    }

    private void doComparePattern() {
        if (lockPatternView == null) {
            return;
        }
        final String patternInput = lockPatternView.getPatternString();

        if (serverLocked && LockerApplication.serverForceLock) {
            ServerApp serverApp = DatabaseHelper.getInstance(context).getServerAppByName(packageName);
            String reason = (serverApp != null) ? serverApp.notes : "N/A";
            Logger.log(TAG, context.getResources().getString(R.string.locker_server_locked) + ": " + reason);
            if (rootView != null) {
                Snackbar.make(rootView, context.getResources().getString(R.string.locker_server_locked) + ": " + reason, Snackbar.LENGTH_SHORT).show();
            }
            return;
        }
        if (vpnLocked && LockerApplication.serverForceLock) {
            if (vpnService != null && !vpnService.isRunning()) {
                if (rootView != null) {
                    Snackbar.make(rootView, context.getResources().getString(R.string.locker_server_locked) + ": "
                            + context.getString(R.string.locked_vpn_not_running) + ".", Snackbar.LENGTH_LONG).show();
                }
                return;
            }
        }


        if (patternInput.equals(options.pattern)) {
            exitSuccessCompare();
        } else if (options.patternErrorStealth) {
            if (rootView != null) {
                Snackbar.make(rootView, R.string.locker_invalid_pattern, Snackbar.LENGTH_SHORT).show();
            }
            lockPatternView.clearPattern();
        } else {
            lockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            lockPatternView.clearPattern(PATTERN_DELAY);
        }
    }

    private void doConfirm() {
        // 2 = pattern lock
        if (options.type == 2) {
            doConfirmPattern();
        } else {
            doConfirmPassword();
        }
    }

    private void doConfirmPassword() {
        final String password = lockPasswordView.getPassword();

        if (!password.equals(newPassword)) {
            if (rootView != null) {
                Snackbar.make(rootView, R.string.password_change_not_match, Snackbar.LENGTH_SHORT).show();
            }
            setupFirst();
        } else {
            PrefUtils prefs = new PrefUtils();
            prefs.put(R.string.pref_key_password, password);
            prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password);
            prefs.apply();

            if (rootView != null) {
                Snackbar.make(rootView, R.string.password_change_saved, Snackbar.LENGTH_SHORT).show();
            }


            Constants.CHANGE_PASSWORD = false;
            exitCreate();
        }
    }

    private void doConfirmPattern() {
        final String inputPattern = lockPatternView.getPatternString();

        if (!inputPattern.equals(newPattern)) {
            if (rootView != null) {
                Snackbar.make(rootView, R.string.pattern_change_not_match, Snackbar.LENGTH_SHORT).show();
            }
            lockPatternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            setupFirst();
        } else {
            PrefUtils prefs = new PrefUtils();
            prefs.put(R.string.pref_key_pattern, inputPattern);
            prefs.putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern);
            prefs.put(R.string.pref_key_pattern_size, String.valueOf(options.patternSize));
            prefs.apply();

            if (rootView != null) {
                Snackbar.make(rootView, R.string.pattern_change_saved, Snackbar.LENGTH_SHORT).show();
            }

            Constants.CHANGE_PASSWORD = false;

            exitCreate();


        }
    }

    private void exitCreate() {

        Constants.READY_TO_BLOCK = true;
        finish(true);
    }

    private void exitSuccessCompare() {
        AppLockExecutor.getInstance(context).setLockerForLastPackageNameShown(true);
        if (packageName != null) {
            if (!packageName.equals(context.getPackageName())) {

                AppLockExecutor.getInstance(context).setUnlockedOncePackageName(packageName);
                finish(true);
                return;
            }
        }
        finish(true);
    }

    private void finish(boolean isResultOk) {
        if (onFinishListener != null) {
            onFinishListener.finished(isResultOk, displayId);
        }
        hideView();
    }

    private int getScreenOrientation() {
        String portrait = context.getString(R.string.pref_val_orientation_portrait);
        String auto = context.getString(R.string.pref_val_orientation_auto_rotate);
        String landscape = context.getString(R.string.pref_val_orientation_landscape);
        if (portrait.equals(options.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (landscape.equals(options.orientation)) {
            return getLandscapeCompat();
        } else if (auto.equals(options.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    private Point getSizeCompat(Display display) {
        final Point size = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        } else {
            display.getSize(size);
        }
        return size;
    }

    public void hideView() {
        if (DEBUG_VIEW) {
            Log.v(TAG, "called hideView (viewState=" + viewState + ")");
        }
        if (viewState == ViewState.HIDING || viewState == ViewState.HIDDEN) {
            Log.w(TAG, "called hideView not hiding (viewState=" + viewState + ")");
            onViewHidden();
            return;
        }

        if (viewState == ViewState.SHOWING) {
            cancelAnimations();
        }

        viewState = ViewState.HIDING;
        hideViewAnimate();
    }

    private void hideViewAnimate() {
        if (DEBUG_VIEW) {
            Logger.log(TAG, "called hideViewAnimate (viewState=" + viewState + ")");
        }

        if ((options.hideAnimationResId == 0) || (options.hideAnimationMillis == 0)) {
            onViewHidden();
            return;
        }

        animHide = AnimationUtils.loadAnimation(context, options.hideAnimationResId);
        animHide.setDuration(options.hideAnimationMillis);
        animHide.setFillEnabled(true);
        animHide.setDetachWallpaper(false);
        animHide.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onViewHidden();
                    }
                });
            }
        });

        container.startAnimation(animHide);
    }

    private void cancelAnimations() {
        if (DEBUG_VIEW) {
            Logger.log(TAG, "called hideViewCancel (viewState=" + viewState + ")");
        }


        if (viewState == ViewState.HIDING) {
            if (animHide != null) {
                animHide.setAnimationListener(null);
                animHide.cancel();
                animHide = null;
            }
        } else if (viewState == ViewState.SHOWING) {
            if (animShow != null) {
                animShow.setAnimationListener(null);
                animShow.cancel();
                animShow = null;
            }
        }
    }

    private void onViewHidden() {
        if (DEBUG_VIEW) {
            Log.v(TAG, "called onViewHidden (viewState=" + viewState + ")");
        }
        if (viewState != ViewState.HIDDEN) {
            viewState = ViewState.HIDDEN;

            // remove the layout from the window manager
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }

            try {
                if (lastParent != null) {
                    lastParent.removeView(rootView);
                }
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
            if (resetCode) {
                resetCode = false;
                rootView = null;
            }

        }
        animHide = null;
        lastParent = null;
    }

    @SuppressLint({"RtlHardcoded", "InflateParams"})
    private View inflateRootView() {
        if (DEBUG_VIEW) {
            Log.v(TAG, "called inflateRootView (viewState=" + viewState + ")");
        }


        manageCamera();

        LayoutInflater inflater = LayoutInflater.from(context);

        context.setTheme(R.style.LockActivityTheme);

        View newRootView = inflater.inflate(R.layout.activity_locker, null);
        ButterKnife.bind(this, newRootView);

        final Intent vpnIntent = new Intent(context, AlreRiaVpnService.class);
        if (!vpnServiceBound) {
            vpnServiceBound = context.bindService(vpnIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (newRootView instanceof KeyListenerFrameLayout) {
            ((KeyListenerFrameLayout) newRootView).setKeyListener(this);
        } else {
            newRootView.setOnKeyListener(this);
        }
        newRootView.setFocusable(true);
        newRootView.setFocusableInTouchMode(true);

        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        if (privacyPolicyButton != null) {
            setupTosView();
        }

        if (resetCode) {
            recoveryButton.setVisibility(View.GONE);
            sendUidEmail.setVisibility(View.VISIBLE);
            Logger.log(TAG, "Hiding RECOVER RESET CODE Button");
        } else if (packageName != null) {
            if (packageName.equals(context.getString(R.string.application_id))) {
                sendUidEmail.setVisibility(View.GONE);
                recoveryButton.setVisibility(View.VISIBLE);

            } else {
                recoveryButton.setVisibility(View.GONE);
                sendUidEmail.setVisibility(View.VISIBLE);
                Logger.log(TAG, "Hiding RECOVER RESET CODE Button");
            }
        } else {
            sendUidEmail.setVisibility(View.GONE);
            recoveryButton.setVisibility(View.VISIBLE);

        }

        try {
            if (testChangeLauncherButtonAvailability() && countLaunchers() > 1) {

                if (changeLauncherButton != null) {
                    changeLauncherButton.setClickable(true);
                    changeLauncherButton.setVisibility(View.VISIBLE);
                    changeLauncherButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            LockOverlayService.hide(context.getApplicationContext());

                            try {

                                Intent defaultLauncher = new Intent(Settings.ACTION_HOME_SETTINGS);
                                defaultLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(defaultLauncher);

                            } catch (ActivityNotFoundException e) {
                            }

                        }
                    });
                }
            }

        } catch (NullPointerException e) {
            Logger.log(TAG, e.toString());
        }

        try {
            installLauncherButton = (Button) newRootView.findViewById(R.id.lockerInstallLauncherButton);
            if (testChangeLauncherButtonAvailability()) {


                installLauncherButton.setClickable(true);
                installLauncherButton.setVisibility(View.VISIBLE);

                installLauncherButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String packageName = context.getString(R.string.market_link_recommended_launcher);
                        Logger.log(TAG, "Trying to install alternate launcher: market://details?id=" + packageName);
                        LockOverlayService.hide(context.getApplicationContext());

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);
                        }

                    }
                });


            }

        } catch (ActivityNotFoundException | NullPointerException e) {
            Logger.log(TAG, e.toString());
        }


        if (this.serverLocked != null && this.serverLocked) {
            final Button requestUnlockButton = (Button) newRootView.findViewById(R.id.requestUnlockButton);
            requestUnlockButton.setClickable(true);
            requestUnlockButton.setVisibility(View.VISIBLE);
            requestUnlockButton.setOnClickListener(v -> {
                Snackbar.make(requestUnlockButton, "Open " +
                        context.getString(R.string.app_name) + " to request unblock.", Snackbar.LENGTH_SHORT).show();
            });
        }


        Button existingRemoteSyncButton = (Button) newRootView.findViewById(R.id.lockerRemoteSyncButton);
        existingRemoteSyncButton.setClickable(true);
        existingRemoteSyncButton.setVisibility(View.VISIBLE);
        existingRemoteSyncButton.setOnClickListener(v -> onRemoteSyncButton());

        passwordListener = new MyOnNumberListener();
        patternListener = new MyOnPatternListener();

        return newRootView;
    }

    void setupTosView() {
        privacyPolicyButton.setText(Html.fromHtml(context.getString(R.string.privacy_policy_caption)));
        TextView tosText = tosView.findViewById(R.id.tos_text);
        tosText.setText(Html.fromHtml(PrivacyPolicyView.getPrivacyPolicyText(context)));
    }


    @OnClick(R.id.recoveryButton)
    void onRecoveryButtonClicked() {

        try {
            Logger.log(TAG, "CLICKED RECOVER");
            resetCode = true;
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }

            try {
                lastParent.removeView(rootView);
            } catch (Exception e) {
                Logger.log(TAG, e);
            }
            rootView = null;
            showView();


        } catch (ActivityNotFoundException ignored) {

        }


    }

    @OnClick(R.id.send_uid_email)
    void onSendUidEmailClicked() {

        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("vnd.android.cursor.dir/email");
        String to[] = {context.getString(R.string.support_email_address)};
        Email.putExtra(Intent.EXTRA_EMAIL, to);
        Email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + context.getString(R.string.uid_email_subject));
        Email.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.uuid_email_body) + " " + Constants.uuid);
        Email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent emailChooser = Intent.createChooser(Email, "Send Email");
        emailChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(emailChooser);


    }

    @OnClick(R.id.lockCloseButton)
    void closeLockScreen() {
        finish(false);
    }

    /**
     * This method is called when the start VPN button is pressed
     */
    @OnClick(R.id.start_vpn)
    void onVpnStartClicked() {
        Intent intent = VpnService.prepare(context);
        if (intent != null) { // VpnService might ask to confirm by showing Consent
            final Intent i = new Intent(context, MainActivity.class);
            i.setAction(RemoteSyncJob.ACTION_RESTART_VPN);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            if (rootView != null) {
                Snackbar.make(rootView, R.string.start_vpn_manually, Snackbar.LENGTH_SHORT).show();
            }
        } else { // Otherwise, permission is already granted: start the VPN service
            AlreRiaVpnService.start(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Constants.isVpnRunning()) {
                        if (!userLocked && !serverLocked) {
                            hideViewAnimate();
                            AppLockExecutor.getInstance(context).setLockerForLastPackageNameShown(true);
                            AppLockExecutor.getInstance(context).setUnlockedPackageName(packageName);
                        } else {
                            showView();
                        }
                    }
                    startVpnButton.setEnabled(true);
                }
            }, 1000);
        }
    }

    /**
     * This method is called when the 'Refresh Sync' button is pressed
     */
    public void onRemoteSyncButton() {
        Logger.log(TAG, "User manually selected REMOTE SYNC");
        WorkManager.getInstance(context).enqueueUniqueWork(
                RemoteSyncJob.class.getName(),
                ExistingWorkPolicy.KEEP,
                WorkerHelper.getOneTimeWorkRequestWithNetwork(RemoteSyncJob.class));
        if (rootView != null) {
            Snackbar.make(rootView, context.getResources().getText(R.string.app_name) + " " +
                    context.getString(R.string.locker_app_syncing), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void manageCamera() {
        String currentCameraState = new PrefUtils().getString(R.string.pref_camera_status);

        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = new ComponentName(context, MLDeviceAdminReceiver.class);

        if (currentCameraState != null) {
            Integer.parseInt(currentCameraState);
        }
    }

    private int countLaunchers() {
        final PackageManager pm = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(intent, 0);
        int count = 0;
        for (ResolveInfo pkg : pkgAppsList) {
            if (pkg.activityInfo.packageName.equals("com.android.settings")) {
                continue;
            } else {
                count++;
                Logger.log(TAG, count + ": New Launcher Found: " + pkg.activityInfo.packageName);

            }
        }
        return count;
    }

    private boolean testChangeLauncherButtonAvailability() {

        Boolean returnValue = false;

        if (packageName != null) {

            Logger.log(TAG, "Blocked App: " + packageName);

            if (Arrays.asList(context.getResources().getStringArray(R.array.offer_alternate_launcher)).contains(packageName)) {
                blockBack = true;
                returnValue = true;
            } else {
                blockBack = false;
            }

        }
        return returnValue;
    }

    private void afterInflate() {
        setBackground();
        if (resetCode) {
            showPasswordView();
            sendUidEmail.setVisibility(View.VISIBLE);
        } else {
            lockView.removeAllViews();
            sendUidEmail.setVisibility(View.GONE);
            recoveryButton.setVisibility(View.VISIBLE);
            switch (options.type) {
                case 1: // password lock
                    showPasswordView();
                    break;
                case 2: // pattern lock
                    showPatternView();
                    break;
            }

        }

        boolean isVpnRunning = Constants.isVpnRunning();
        if (vpnLocked && !serverLocked && !isVpnRunning) {
            lockView.setVisibility(View.GONE);
            vpnButtonContainer.setVisibility(View.VISIBLE);
            viewBackground.setImageBitmap(null);
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_green));
        } else if (serverLocked) {
            vpnButtonContainer.setVisibility(View.GONE);
            lockView.setVisibility(View.GONE);
        } else {
            vpnButtonContainer.setVisibility(View.GONE);
            lockView.setVisibility(View.VISIBLE);
        }

        if (ACTION_COMPARE.equals(action)) {
            appIcon.setVisibility(View.VISIBLE);
            footerButtons.setVisibility(View.GONE);

            final ApplicationInfo app = Apps.getApplicationInfo(packageName, context);

            if (app != null) {
                ServerApp serverApp = DatabaseHelper.getInstance(context).getServerAppByName(packageName);

                final PackageManager pm = context.getPackageManager();
                final String title = app.loadLabel(pm).toString();
                final Drawable icon = AppIconHelper.getAppIcon(pm, packageName);

                if (!resetCode) {
                    // No reset code. Set icon and title to app icon and title
                    DrawableUtil.setBackgroundDrawable(appIcon, icon);
                    viewTitle.setText(title);
                } else {
                    // Reset code mode: ask for the recovery code
                    viewTitle.setText(R.string.locker_enter_recovery);
                }

                if (options.message != null && options.message.length() != 0) {
                    viewMessage.setVisibility(View.VISIBLE);
                    viewMessage.setText(options.message.replace("%s", title));
                } else {
                    viewMessage.setVisibility(View.GONE);
                }
                if (!resetCode) {

                    if (serverLocked || usageLocked) {
                        if (usageLocked) {
                            viewServer.setText(R.string.message_blocked_by_usage_time);
                            viewBackground.setImageBitmap(null);
                            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_dark_blue));
                            lockView.setVisibility(this.options.allowTimeLimitBypass ? View.VISIBLE : View.GONE);
                        } else {
                            viewServer.setText(R.string.message_blocked_server);
                        }

                        if (serverApp != null) {
                            viewMessage.setText(serverApp.notes);
                        }
                    } else {
                        if (vpnLocked && !isVpnRunning) {
                            viewServer.setText(R.string.message_blocked_vpn);
                        } else {
                            viewServer.setText(R.string.message_blocked_user);
                        }
                    }
                }
            } else {
                appIcon.setVisibility(View.GONE);
            }
        } else if (ACTION_CREATE.equals(action)) {
            appIcon.setVisibility(View.GONE);
            footerButtons.setVisibility(View.VISIBLE);
            setupFirst();
        }
    }

    private boolean beforeInflate() {
        if (intent == null) {
            return false;
        }

        action = intent.getAction();
        if (action == null) {
            // Activity was started without an action
            Log.w(TAG, "Finishing: No action specified");
            return false;
        }

        if (intent.hasExtra(LockOverlayService.EXTRA_PREFERENCES)) {
            // Preferences were sent via intent
            options = (LockPreferences) intent.getSerializableExtra(LockOverlayService.EXTRA_PREFERENCES);
        } else {
            // No preferences set
            options = new LockPreferences(context);
        }

        packageName = intent.getStringExtra(LockOverlayService.EXTRA_PACKAGE_NAME);
        serverLocked = intent.getBooleanExtra(LockOverlayService.EXTRA_SERVER_LOCKED, false);
        usageLocked = intent.getBooleanExtra(LockOverlayService.EXTRA_USAGE_LOCKED, false);
        vpnLocked = intent.getBooleanExtra(LockOverlayService.EXTRA_VPN_LOCKED, false);
        userLocked = intent.getBooleanExtra(LockOverlayService.EXTRA_USER_LOCKED, false);
        displayId = intent.getIntExtra(LockOverlayService.EXTRA_DISPLAY_ID, 0);

        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            Logger.log(TAG, "Display is null. Getting default one");
            displayId = Display.DEFAULT_DISPLAY;
            display = displayManager.getDisplay(displayId);
        }
        Context displayContext = context.createDisplayContext(display);

        windowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);

        Logger.log(TAG, "packageName: " + packageName + " serverLocked: " + serverLocked + " Enforced: " + LockerApplication.serverForceLock.toString() + " vpnLocked: " + vpnLocked + " usageLocked: " + usageLocked);

        if ((ACTION_CREATE.equals(action)) ||
                (packageName.equals(context.getPackageName()))) {
            options.showAds = false;
        }

        if (ACTION_CREATE.equals(action)) {
            options.patternStealth = false;
        }

        // Full-screen overlay window on the chosen display
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                0,
                PixelFormat.TRANSLUCENT);
        layoutParams.screenOrientation = getScreenOrientation();

        return true;
    }

    private void setBackground() {
        final String bgDefault = context.getString(R.string.pref_val_bg_default);
        final String bgBlue = context.getString(R.string.pref_val_bg_blue);
        final String bgDarkBlue = context.getString(R.string.pref_val_bg_dark_blue);
        final String bgGreen = context.getString(R.string.pref_val_bg_green);
        final String bgPurple = context.getString(R.string.pref_val_bg_purple);
        final String bgRed = context.getString(R.string.pref_val_bg_red);
        final String bgOrange = context.getString(R.string.pref_val_bg_orange);
        final String bgTurquoise = context.getString(R.string.pref_val_bg_turquoise);

        // Set background default first, in case another option fails
        viewBackground.setImageBitmap(null);

        if (bgBlue.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_blue));
        } else if (bgDarkBlue.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_dark_blue));
        } else if (bgGreen.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_green));
        } else if (bgPurple.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_purple));
        } else if (bgRed.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_red));
        } else if (bgTurquoise.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_turquoise));
        } else if (bgOrange.equals(options.background)) {
            viewBackground.setBackgroundColor(context.getResources().getColor(R.color.flat_orange));
        } else if (bgDefault.equals(options.background) || !setBackgroundFromUri()) {
            // No custom image selected, set the default
            viewBackground.setImageResource(R.drawable.locker_default_background);
        }
    }

    private boolean setBackgroundFromUri() {
        if (options.background == null) {
            return false;
        }

        final Uri uri = Uri.parse(options.background);
        if (uri == null) {
            return false;
        }

        final Display display = windowManager.getDefaultDisplay();
        Point displaySize = getSizeCompat(display);
        try {
            Bitmap bm = decodeSampledBitmapFromUri(uri, displaySize.x, displaySize.y);
            if (bm == null) {
                return false;
            }

            viewBackground.setImageBitmap(bm);
            return true;
        } catch (IOException e) {
            Logger.log(TAG, "Error setting background");
            return false;
        }
    }

    private void setupFirst() {
        // 2 = pattern lock
        if (options.type == 2) {
            lockPatternView.setInStealthMode(false);
            lockPatternView.clearPattern(PATTERN_DELAY);

            viewTitle.setText(R.string.pattern_change_tit);
            viewMessage.setText(R.string.pattern_change_head);
            newPattern = null;
        } else {
            lockPasswordView.clearPassword();
            updatePassword();

            viewTitle.setText(R.string.password_change_tit);
            viewMessage.setText(R.string.password_change_head);
            newPassword = null;
        }

        leftButton.setText(android.R.string.cancel);
        rightButton.setText(R.string.button_continue);
        leftButtonAction = LeftButtonAction.CANCEL;
        rightButtonAction = RightButtonAction.CONTINUE;
    }

    private void setupSecond() {
        // 2 = pattern lock
        if (options.type == 2) {
            newPattern = lockPatternView.getPatternString();
            if (newPattern.length() == 0) {
                return;
            }

            viewMessage.setText(R.string.pattern_change_confirm);
            lockPatternView.clearPattern();
        } else {
            newPassword = lockPasswordView.getPassword();
            if (newPassword.length() == 0) {
                if (rootView != null) {
                    Snackbar.make(rootView, R.string.password_empty, Snackbar.LENGTH_SHORT).show();
                }
                return;
            }
            lockPasswordView.setPassword("");
            updatePassword();
            Constants.CHANGE_PASSWORD = false;
            viewMessage.setText(R.string.password_change_confirm);
        }

        leftButton.setText(R.string.button_back);
        rightButton.setText(R.string.button_confirm);
        leftButtonAction = LeftButtonAction.BACK;
        rightButtonAction = RightButtonAction.CONFIRM;
    }

    private boolean showPasswordView() {
        lockPatternView = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        textViewPassword = (TextView) inflater.inflate(R.layout.view_lock_number_textview, null);
        lockView.addView(textViewPassword);

        lockPasswordView = (PasswordView) inflater.inflate(R.layout.view_lock_number, null);
        lockView.addView(lockPasswordView);
        lockPasswordView.setListener(passwordListener);
        if (ACTION_CREATE.equals(action)) {
            lockPasswordView.setOkButtonVisibility(View.INVISIBLE);
        } else {
            lockPasswordView.setOkButtonVisibility(View.VISIBLE);
        }
        lockPasswordView.setTactileFeedbackEnabled(options.vibration);
        lockPasswordView.setSwitchButtons(options.passwordSwitchButtons);
        lockPasswordView.setVisibility(View.VISIBLE);

        // 1 = password lock
        options.type = 1;
        return true;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Logger.log(TAG, "onConfigChange");
        try {
            if (windowManager != null && rootView != null) {
                windowManager.removeView(rootView);
            }
        } catch (Throwable removeViewFail) {
            // Ignore.
        }

        try {
            if (lastParent != null && rootView != null) {
                lastParent.removeView(rootView);
            }
        } catch (Throwable removeViewFail) {
            // Ignore.
        }

        rootView = null;

        if (viewState == ViewState.SHOWING || viewState == ViewState.SHOWN) {
            showView();
        }
    }

    private boolean showPatternView() {
        lockPasswordView = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_lock_pattern, lockView, true);
        lockPatternView = (PatternView) lockView.findViewById(R.id.patternView);

        if (lockPatternView == null) {
            return false;
        }

        lockPatternView.setOnPatternListener(patternListener);
        lockPatternView.setSelectedBitmap(options.patternCircleResId);

        Drawable bg = context.getResources().getDrawable(R.drawable.passwordview_button_background);
        DrawableUtil.setBackgroundDrawable(lockPatternView, bg);

        lockPatternView.setSize(options.patternSize);
        lockPatternView.setTactileFeedbackEnabled(options.vibration);
        lockPatternView.setInStealthMode(options.patternStealth);
        lockPatternView.setInErrorStealthMode(options.patternErrorStealth);
        lockPatternView.onShow();
        lockPatternView.setVisibility(View.VISIBLE);

        // 2 = pattern lock
        options.type = 2;
        return true;
    }

    public void showView() {
        if (Device.isAndroidGoDevice(context)) {
            showView(lastParent);
        } else {
            showView(null);
        }
    }

    public void showView(ViewGroup lastParent) {
        if (DEBUG_VIEW) {
            Log.v(TAG, "called showView (viewState=" + viewState + ")");
        }
        if (viewState == ViewState.HIDING || viewState == ViewState.SHOWING) {
            cancelAnimations();
        }

        this.lastParent = lastParent;

        if (!PerformChecks.checkOverlayPermissions(context)) {
            return;
        }
        if (!beforeInflate()) {
            return;
        }
        if (rootView == null) {
            rootView = inflateRootView();
        }
        afterInflate();
        if (vpnLocked && !Constants.isVpnRunning()) {
            startVpnButton.setEnabled(false);
            onVpnStartClicked();
        }


        this.viewState = ViewState.SHOWING;

        try {
            windowManager.removeViewImmediate(rootView);
        } catch (Exception ignored) {
        }

        try {
            if (lastParent != null) {
                ViewGroup viewParent = (ViewGroup) rootView.getParent();
                if (viewParent != null) {
                    viewParent.removeView(rootView);
                }
                if (rootView.getParent() == null) {
                    lastParent.addView(rootView);
                }
            } else {
                windowManager.addView(rootView, layoutParams);
            }

        } catch (Exception e) {
            Logger.log(TAG, "failed to show view");
            Logger.log(TAG, e);
        }

        showViewAnimate();
    }

    private void showViewAnimate() {
        if (DEBUG_VIEW) {
            Logger.log(TAG, "called showViewAnimate (viewState=" + viewState + ")");
        }

        options.showAnimationResId = 0;

        this.viewState = ViewState.SHOWING;


        if ((options.showAnimationResId == 0) || (options.showAnimationMillis == 0)) {
            onViewShown();
            return;
        }

        animShow = AnimationUtils.loadAnimation(context, options.showAnimationResId);
        animShow.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onViewShown();
            }
        });
        animShow.setDuration(options.showAnimationMillis);
        animShow.setFillEnabled(true);
        container.startAnimation(animShow);

    }

    private void onViewShown() {
        if (DEBUG_VIEW) {
            Logger.log(TAG, "called onViewShown (viewState=" + viewState + ")");
        }

        this.viewState = ViewState.SHOWN;
        this.animShow = null;
    }

    private void updatePassword() {
        String password = lockPasswordView.getPassword();

        if (password.length() >= MAX_PASSWORD_LENGTH) {
            password = password.substring(0, MAX_PASSWORD_LENGTH);
            lockPasswordView.setPassword(password);
        }

        updatePasswordTextView(lockPasswordView.getPassword());
    }

    private void updatePasswordTextView(String password) {
        textViewPassword.setText(password);
    }

    public interface OnFinishListener {
        void finished(boolean isResultOk, int displayId);
    }

    private enum ViewState {
        SHOWING,
        SHOWN,
        HIDING,
        HIDDEN,
    }

    private enum RightButtonAction {
        CONFIRM,
        CONTINUE
    }

    private enum LeftButtonAction {
        BACK,
        CANCEL
    }

    private static abstract class BaseAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    private class MyOnNumberListener implements PasswordView.OnNumberListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onOkButton() {
            if (ACTION_COMPARE.equals(action)) {
                doComparePassword(true);
            }
        }

        @Override
        public void onOkButtonLong() {
        }

        @Override
        public void onNumberButton(String number) {
            if (number.length() > MAX_PASSWORD_LENGTH) {
                number = number.substring(0, MAX_PASSWORD_LENGTH);
                lockPasswordView.setPassword(number);
            }

            updatePasswordTextView(number);

            if (ACTION_COMPARE.equals(action)) {
                doComparePassword(false);
            }
        }

        @Override
        public void onBackButton() {
            updatePassword();
        }

        @Override
        public void onBackButtonLong() {
            updatePassword();
        }

    }

    private class MyOnPatternListener implements PatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
            if (lockPatternView == null) {
                return;
            }
            lockPatternView.cancelClearDelay();
            lockPatternView.setDisplayMode(PatternView.DisplayMode.Correct);

            if (ACTION_CREATE.equals(action)) {
                if (rightButtonAction == RightButtonAction.CONTINUE) {
                    viewMessage.setText(R.string.pattern_change_head);
                } else {
                    viewMessage.setText(R.string.pattern_change_confirm);
                }
            }
        }

        @Override
        public void onPatternCellAdded(List<PatternView.Cell> pattern) {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternDetected(List<PatternView.Cell> pattern) {
            if (ACTION_COMPARE.equals(action)) {
                doComparePattern();
            } else if (ACTION_CREATE.equals(action)) {
                viewMessage.setText(R.string.pattern_detected);
            }
        }

    }

}
