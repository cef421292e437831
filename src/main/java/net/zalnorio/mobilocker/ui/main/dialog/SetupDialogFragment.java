/*
 * Presents a setup dialog that shows, for each required permission, either a green check when a
 * Constants flag reports it granted or a red warning on a clickable button when it is missing.
 * onCreateView binds the views with ButterKnife, sets dismissable to true, and lets each setup
 * method clear it. Only after all of them have run does it enable or disable the dismiss button,
 * so that order must be kept. Clicks on the permission buttons open the matching system settings
 * screen, in two cases after an explanatory AlertDialog. The back key is consumed, so it never
 * closes the dialog; after the first press it sends the user to the home screen.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.admin.MLDeviceAdminReceiver;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.DrawableUtil;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.locker.lock.AppLockAccessibilityService;

public class SetupDialogFragment extends DialogFragment
    implements DialogInterface.OnKeyListener {

    /**
     * Tag passed to Logger for every log line written by this fragment.
     */
    private static final String TAG = "SetupDialogFragment";

    /**
     * These Button fields are filled by ButterKnife.bind in onCreateView and are null before that,
     * so the setup methods must run after binding.
     */
    @BindView(R.id.button_usage_stats_access)
    Button usageStatsAccessButton;

    @BindView(R.id.button_accessibility_access)
    Button accessibilityAccessButton;

    @BindView(R.id.button_overlay_access)
    Button overlayAccessButton;

    @BindView(R.id.button_device_admin)
    Button deviceAdminButton;

    @BindView(R.id.button_device_owner)
    Button deviceOwnerButton;

    @BindView(R.id.button_set_password)
    Button setPasswordButton;

    @BindView(R.id.button_knox_access)
    Button knoxAccessButton;

    @BindView(R.id.dismiss)
    Button dismissButton;

    /**
     * Static, so the value is shared across instances. It is set in onDeviceAdminClick just before
     * the dialog whose Proceed handler reads it.
     */
    private static ComponentName adminMobiLocker;
    private DevicePolicyManager devicePolicyManager;

    /**
     * Counts back presses for the life of this fragment instance and is never reset, so once it
     * reaches 1 every later back press goes home.
     */
    private int backButtonCount=0;

    /**
     * Combined result of all permission checks: it stays true only if no setup method cleared it.
     */
    private boolean dismissable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The key listener is attached through getDialog(), so this fragment must be shown as a
        // dialog; when it is embedded in a layout, getDialog() returns null and this line throws.
        getDialog().setOnKeyListener(this);

        // Inflate layout for dialog
        View view = inflater.inflate(R.layout.fragment_setup, container, false);
        // Binding must come before the setup calls below, because they all touch the bound
        // buttons.
        ButterKnife.bind(this, view);

        Logger.log(TAG, "Creating Setup Fragment");

        // Add title
        getDialog().setTitle(R.string.setup_requirements);

        // Dismiss button stays enabled unless a requirement is missing
        dismissable = true;
        // Each of these may set dismissable to false; none of them sets it back to true.
        setupUsageStatsButton();
        setupAccessibilityAccessButton();
        setupOverlayAccessButton();
        setupDeviceAdminButton();

        // Hide the device owner, password and knox buttons
        deviceOwnerButton.setVisibility(View.GONE);
        setPasswordButton.setVisibility(View.GONE);
        knoxAccessButton.setVisibility(View.GONE);


        // The dismiss button is enabled only when every check above passed, so the dialog can be
        // left only once all shown requirements are met.
        dismissButton.setEnabled(dismissable);

        return view;
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the back key is handled here. Returning false for other keys lets the dialog
        // process them as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // User pressed back-key n times
            if(backButtonCount >= 1) {

                // Execute home-key
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
            }
            else{

                // Increment back-key counter
                backButtonCount++;
            }

            // Returning true consumes the back event, so it never reaches the dialog's default
            // handling and never closes it.
            return true;
        }
        return false;
    }

    private void setupUsageStatsButton() {

        // Shown as granted when the test flag is set, on Kindle devices, or below LOLLIPOP, where
        // usage access settings do not exist. In that case the button is disabled so it cannot be
        // tapped again.
        if (Constants.TEST_USAGE_STATS || Constants.IS_KINDLE || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Change drawable to change color and let it appear green as the access is granted
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp,
                android.R.color.holo_green_light, getActivity());

            usageStatsAccessButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            usageStatsAccessButton.setEnabled(false);

        } else {
            Logger.log(TAG, "Setting Dismissable false: 1");
            // Change drawable to change color and let it appear red as the access is missing
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp,
                    android.R.color.holo_red_light, getActivity());

            usageStatsAccessButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // A missing permission leaves the button enabled for tapping and blocks dismissal.
            dismissable = false;
        }

    }


    private void setupAccessibilityAccessButton() {
        // Below ICE_CREAM_SANDWICH_MR1 the button is hidden and dismissable is left unchanged. On
        // newer versions the colour and dismissable depend on TEST_ACCESSIBILITY_SETTINGS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            accessibilityAccessButton.setVisibility(View.GONE);
        }
        else if (Constants.TEST_ACCESSIBILITY_SETTINGS || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            // Change drawable to change color and let it appear green as the access is granted
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp,
                android.R.color.holo_green_light, getActivity());

            accessibilityAccessButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            accessibilityAccessButton.setEnabled(false);

        }
else{

            // These log lines record the SDK level and flag values at the point the accessibility
            // check failed.
            Logger.log(TAG, "SDK_INT: " + Build.VERSION.SDK_INT);
            Logger.log(TAG, "Minimum Access: " + Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
            Logger.log(TAG, "Device Admin: " + Constants.TEST_DEVICE_ADMIN);

            Logger.log(TAG, "SetupDialogFragment: Constants.TEST_ACCESSIBILITY_SETTINGS: " + Constants.TEST_ACCESSIBILITY_SETTINGS);


            // Change drawable to change color and let it appear red as the access is missing
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp,
                android.R.color.holo_red_light, getActivity());
            accessibilityAccessButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            dismissable = false;
        }

    }

    private void setupOverlayAccessButton() {

        // Overlay permission is treated as granted below M, where it needs no runtime grant, or
        // when the test flag is set.
        if (Constants.TEST_OVERLAY_PERMISSIONS || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Change drawable to change color and let it appear green as the access is granted
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp,
                    android.R.color.holo_green_light, getActivity());

            overlayAccessButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            overlayAccessButton.setEnabled(false);

        } else {

            Logger.log(TAG, "Setting Dismissable false: 3");
            dismissable = false;

            // Change drawable to change color and let it appear red as the access is missing
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp,
                    android.R.color.holo_red_light, getActivity());

            overlayAccessButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

    }

    private void setupDeviceAdminButton() {

        // The device admin button appears only once the accessibility check passes. Example:
        // accessibility false hides it; accessibility true with admin false shows it red and
        // clears dismissable; both true show it green and disabled.
        if (!Constants.TEST_ACCESSIBILITY_SETTINGS) {

            deviceAdminButton.setVisibility(View.GONE);
        }
        else if(!Constants.TEST_DEVICE_ADMIN && Constants.TEST_ACCESSIBILITY_SETTINGS) {

            deviceAdminButton.setVisibility(View.VISIBLE);
            Logger.log(TAG, "Setting Dismissable false: 4");
            dismissable = false;

            // Change drawable to change color and let it appear red as the access is missing
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_warning_white_24dp,
                    android.R.color.holo_red_light, getActivity());

            deviceAdminButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);


        } else {

            deviceAdminButton.setVisibility(View.VISIBLE);

            // Change drawable to change color and let it appear green as the access is granted
            Drawable icon = DrawableUtil.changeDrawableColor(R.drawable.ic_done_white_24dp,
                    android.R.color.holo_green_light, getActivity());

            deviceAdminButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            deviceAdminButton.setEnabled(false);

        }

    }


    @OnClick(R.id.button_usage_stats_access)
    void onUsageStatsAccessClick() {

        // Opens the system usage access list, where the user grants the permission by hand.
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        getActivity().startActivity(intent);
    }

    @OnClick(R.id.button_accessibility_access)
    void onAccessibilityAccessClick() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_accessibility_permission_title)
                .setMessage(getResources().getString(R.string.device_accessibility_permission_description))
                .setCancelable(false)
                .setPositiveButton(R.string.proceed, (DialogInterface dialog, int id) ->  {
                    // Tries the Samsung-specific action first. resolveActivity returns null when
                    // no activity handles it, and then the standard accessibility settings action
                    // is used instead.
                    Intent intent = new Intent("com.samsung.accessibility.installed_service");
                    if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                        intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    }

                    Bundle bundle = new Bundle();
                    // The string has the form package/qualified service class name. It is passed
                    // both as a direct extra and inside a Bundle under
                    // ":settings:show_fragment_args", so a settings screen that reads either key
                    // can point at this service.
                    String showArgs = getActivity().getPackageName() + "/" + AppLockAccessibilityService.class.getCanonicalName();
                    bundle.putString(":settings:fragment_args_key", showArgs);
                    intent.putExtra(":settings:fragment_args_key", showArgs);
                    intent.putExtra(":settings:show_fragment_args", bundle);

                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, (DialogInterface dialog, int id) ->  dialog.cancel())
                .show();
    }

    @OnClick(R.id.button_overlay_access)
    void onOverlayAccessClick() {
        // The package: URI built from the application_id resource tells the overlay permission
        // screen which app to open.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getString(R.string.application_id)));
        getActivity().startActivity(intent);
    }

    @OnClick(R.id.button_device_admin)
    void onDeviceAdminClick() {

        // Initialize Device Policy Manager service and our receiver class
        devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminMobiLocker = new ComponentName(getActivity(), MLDeviceAdminReceiver.class);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_admin_activation)
                .setMessage(getResources().getString(R.string.device_admin_request_message))
                .setCancelable(false)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The explanation dialog is dismissed before the system activation screen
                        // is launched.
                        dialog.dismiss();
                        Logger.log(TAG, "Requesting Device Admin");
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminMobiLocker);
                        // The system activation screen shows this explanation text to the user.
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, Constants.PACKAGE_NAME + " must be set as a device admin to function.");
                        getActivity().startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();

    }


    @OnClick(R.id.dismiss)
    void onDismissClick() {
        // Reachable only when the dismiss button was enabled in onCreateView, i.e. when no shown
        // check cleared dismissable.
        dismiss();
    }
}
