package net.zalnorio.mobilocker.admin;

import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.callback.EmptyCallback;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.admin.DeviceOwnerUtils;
import net.zalnorio.mobilocker.helper.knox.SAUtils;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

public class MLDeviceAdminReceiver extends DeviceAdminReceiver {
    private static final String TAG = "MLDeviceAdminReceiver";
    private static final String FAILED_PASSWORD_LOG_FILE =
            "failed_pw_attempts_timestamps.log";

    private static final int CHANGE_PASSWORD_NOTIFICATION_ID = 101;
    private static final int PASSWORD_FAILED_NOTIFICATION_ID = 102;
    private static final String LOGS_DIR = "logs";
    public static final String ACTION_PASSWORD_REQUIREMENTS_CHANGED =
            "com.afwsamples.testdpc.policy.PASSWORD_REQUIREMENTS_CHANGED";

    ComponentName deviceAdmin;
    DevicePolicyManager devicePolicyManager;


    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case ACTION_PASSWORD_REQUIREMENTS_CHANGED:
            case Intent.ACTION_BOOT_COMPLETED:
                // ignored
                break;
            default:
                super.onReceive(context, intent);
        }
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        DevicePolicyManager manager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = getComponentName(context);
        if (manager != null) {
            manager.setProfileName(admin, "MobiLocker");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            autoGrantRequestedPermissionsToSelf(context);
        }
    }

    @Override
    public void onBugreportSharingDeclined(Context context, Intent intent) {
        Log.i(TAG, "Bugreport sharing declined");
    }

    @Override
    public void onBugreportShared(final Context context, final Intent intent,
                                  final String bugreportFileHash) {
        Log.i(TAG, "Bugreport shared, hash: " + bugreportFileHash);
        final Uri bugreportUri = intent.getData();
        final BroadcastReceiver.PendingResult result = goAsync();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {
                ParcelFileDescriptor pfd = null;
                FileOutputStream fos = null;
                try {
                    pfd = context.getContentResolver().openFileDescriptor(bugreportUri, "r");
                    FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
                    File out = new File(context.getExternalFilesDir(null),
                            bugreportUri.getLastPathSegment());
                    fos = new FileOutputStream(out);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1){
                        fos.write(buf, 0, len);
                    }
                    in.close();
                    fos.close();
                    return context.getString(R.string.received_bugreport, out.getPath(),
                            bugreportFileHash);
                } catch (IOException e) {
                    Logger.log(TAG, e);
                    return context.getString(R.string.received_bugreport_failed_retrieval);
                } finally {
                    try {
                        if (fos != null) fos.close();
                        if (pfd != null) pfd.close();
                    } catch (IOException e) {
                        Logger.log(TAG, e);
                    }
                }
            }

            @Override
            protected void onPostExecute(String message) {
                result.finish();
            }
        }.execute();
    }

    @Override
    public void onBugreportFailed(Context context, Intent intent, int failureCode) {
        String message;
        switch (failureCode) {
            case DeviceAdminReceiver.BUGREPORT_FAILURE_FILE_NO_LONGER_AVAILABLE:
                message = context.getString(R.string.bugreport_failure_file_no_longer_available);
                break;
            default:
                message = context.getString(R.string.bugreport_failure_failed_completing);
        }
        Log.i(TAG, "Bugreport failed: " + message);
    }

    public void autoGrantRequestedPermissionsToSelf(Context context) {
        DevicePolicyManager manager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String packageName = context.getPackageName();
        ComponentName componentName = getComponentName(context);
        for (String permission : getRuntimePermissions(context.getPackageManager(), packageName)) {
            boolean success = false;
            try {
                success = manager != null && manager.setPermissionGrantState(componentName, packageName,
                        permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);

                if (!success) {
                    Log.e(TAG, "Failed to auto grant permission to self: " + permission);
                }
            } catch (SecurityException e) {
                Logger.log(TAG, "Failed to auto grant permission to self: " + permission);
            }
        }
    }

    /**
     * A helper method to get the list of all runtime permissions that the given app has requested.
     */
    public static List<String> getRuntimePermissions(PackageManager packageManager,
                                                     String packageName) {
        List<String> runtimePermissions = new ArrayList<>();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not retrieve info about the package: " + packageName, e);
            return runtimePermissions;
        }
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            for (String requestedPerm : packageInfo.requestedPermissions) {
                if (isRuntimePermission(packageManager, requestedPerm)) {
                    runtimePermissions.add(requestedPerm);
                }
            }
        }
        return runtimePermissions;
    }

    /**
     * Returns true if the permission is a runtime permission.
     */
    public static boolean isRuntimePermission(PackageManager packageManager, String permission) {
        PermissionInfo permissionInfo;
        try {
            permissionInfo = packageManager.getPermissionInfo(permission, 0);
            if (permissionInfo != null) {
                if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) ==
                        PermissionInfo.PROTECTION_DANGEROUS) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Could not retrieve info about the permission: " + permission);
        }
        return false;
    }

    @Override
    public String onChoosePrivateKeyAlias(Context context, Intent intent,
                                          int uid, Uri uri, String alias) {
        if (uid == android.os.Process.myUid()) {
            // Requests from this app itself get no substitute alias.
            return null;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = preferences.getString("override_key_selection", null);
        if (!TextUtils.isEmpty(key)) {
            Toast.makeText(context, "Substituting private key alias: \"" + key + "\"",
                    Toast.LENGTH_LONG).show();
            return key;
        }
        return null;
    }


    public static ComponentName getComponentName(Context context){
        return new ComponentName (context.getApplicationContext(),MLDeviceAdminReceiver.class);
    }

    private void showToast(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        ApiClient.getClient().create(AppInterface.class).notifyDeviceAdminGained(Constants.uuid).enqueue(new EmptyCallback<>());
        showToast(context, context.getString(R.string.app_name) + " Device Administrator Enabled.");
        Intent mainIntent = new Intent(LockerApplication.getInstance(), MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LockerApplication.getInstance().startActivity(mainIntent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        PrefUtils prefUtils = new PrefUtils();
        Resources res = context.getResources();

        if (!prefUtils.getBoolean(R.string.pref_key_allow_deactivate_admin, R.bool.pref_def_allow_deactivate_admin)) {
            return res.getString(R.string.device_admin_removal_warning);
        }
        return res.getString(R.string.device_admin_removal_confirmation);
    }

    @Override
    public void onDisabled(final Context context, Intent intent) {
        super.onDisabled(context, intent);
        Constants.READY_TO_BLOCK = false;
        PrefUtils prefUtils = new PrefUtils();
        boolean allowdeactivate = prefUtils.getBoolean(R.string.pref_key_allow_deactivate_admin, R.bool.pref_def_allow_deactivate_admin);

        if (Constants.KNOX_AVAILABLE) {
            SAUtils.disableProxy(Constants.edm);
        }

        if (Constants.TEST_DEVICE_OWNER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DeviceOwnerUtils.removeGlobalProxy();
        }

        Logger.log(TAG, context.getString(R.string.app_name) + " has lost device admin");
        ApiClient.getClient().create(AppInterface.class).notifyDeviceAdminLost(Constants.uuid).enqueue(new EmptyCallback<>());
        showToast(context, "WARNING!  You have disabled " + context.getString(R.string.app_name) + ".  Notifying Manager");

        if (!allowdeactivate && !Constants.ALLOW_DEACTIVATE) {
            Logger.log(TAG, context.getString(R.string.app_name) + " has lost device admin. " +"Attempting to wipe data.");

            String result = onDisableRequested(context, intent).toString();

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm != null) {
                            dpm.wipeData(0);
                        }
                    }
                }
            };

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(result);

                builder.setPositiveButton("Yes", dialogClickListener);

                builder.setNegativeButton("No", dialogClickListener);

                AlertDialog dialog = builder.create();
                // A receiver has no window of its own, so the question is shown over the screen.
                dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            } catch (RuntimeException e){
                Logger.log(TAG, e);
            }
        }else {
            Logger.log(TAG, context.getString(R.string.app_name) + " has lost device admin. " +"Not wiping data");
        }
    }

    public void disableDeviceCamera() {
        if (!devicePolicyManager.getCameraDisabled(getActiveComponentName())) {
            devicePolicyManager.setCameraDisabled(getActiveComponentName(), true);
        }
    }

    private ComponentName getActiveComponentName(Context context) {
        if (devicePolicyManager == null) {
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        ComponentName activeComponentName = null;
        List<ComponentName> componentNames = null;
        if (devicePolicyManager != null) {
            componentNames = devicePolicyManager.getActiveAdmins();
        }

        if (componentNames != null) {
            for (ComponentName componentName : componentNames) {
                if (MLDeviceAdminReceiver.class.getName().equals(componentName.getClassName())) {
                    activeComponentName = componentName;
                }
            }
        }

        return activeComponentName;
    }

    private ComponentName getActiveComponentName() {
        List<ComponentName> componentNames;
        if (devicePolicyManager == null) {
            return null;
        }

        ComponentName activeComponentName = null;
        componentNames = devicePolicyManager.getActiveAdmins();

        if (componentNames != null) {
            for (ComponentName componentName : componentNames) {
                if (MLDeviceAdminReceiver.class.getName().equals(componentName.getClassName())) {
                    activeComponentName = componentName;
                }
            }
        }

        return activeComponentName;
    }
}
