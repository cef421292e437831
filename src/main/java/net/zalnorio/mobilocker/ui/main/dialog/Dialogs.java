package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;
import net.zalnorio.mobilocker.ui.main.dialog.helper.DialogSequencer;

/**
 * The main screen's dialogs: recovery code, battery optimisation, password and sharing.
 */
public class Dialogs {

    /** Creates the recovery code on first use and returns a dialog that shows it. */
    public static Dialog getRecoveryCodeDialog(Activity activity) {
        PrefUtils prefs = new PrefUtils(activity);
        String code = prefs.getString(R.string.pref_key_recovery_code);
        if (code == null) {
            code = PrefUtils.generateRecoveryCode(activity);
            prefs.put(R.string.pref_key_recovery_code, code).apply();
        }
        return new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.recovery_code_message, code.substring(1)))
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /** Null when the system does not optimise the app's battery use. */
    public static AlertDialog getBatteryWarningDialog(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.battery_warning)
                .setPositiveButton(R.string.proceed, (d, w) -> activity.startActivity(
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /** Queues the change-password dialog when no password is set; true when it did. */
    public static boolean addEmptyPasswordDialog(Activity activity, DialogSequencer sequencer) {
        if (!new PrefUtils(activity).isCurrentPasswordEmpty()) {
            return false;
        }
        sequencer.addDialog(getChangePasswordDialog(activity));
        return true;
    }

    /** Stores a new lock password; an empty one is refused and nothing is stored. */
    public static Dialog getChangePasswordDialog(Activity activity) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.password_change_tit)
                .setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = input.getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(activity, R.string.password_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            new PrefUtils(activity).put(R.string.pref_key_password, password)
                    .putString(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password).apply();
            Constants.CHANGE_PASSWORD = false;
            Constants.READY_TO_BLOCK = true;
            Toast.makeText(activity, R.string.password_change_saved, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }));
        return dialog;
    }

    /** Lets the user share a message about the app, editable when editable is true. */
    public static Dialog getShareEditDialog(Activity activity, boolean editable) {
        EditText text = new EditText(activity);
        text.setText(activity.getString(R.string.share_text, activity.getString(R.string.app_name)));
        text.setEnabled(editable);
        return new AlertDialog.Builder(activity)
                .setView(text)
                .setPositiveButton(R.string.nav_share, (d, w) -> activity.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text.getText().toString()), null)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
