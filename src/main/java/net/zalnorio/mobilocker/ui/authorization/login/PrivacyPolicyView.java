package net.zalnorio.mobilocker.ui.authorization.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

/**
 * Shows the privacy policy from the app's resources in a dialog and remembers that it was shown,
 * so showOneTime does nothing once the user has seen it.
 */
public class PrivacyPolicyView {

    private static final String PREF_PRIVACY_POLICY_SHOWN = "pref_privacy_policy_shown";

    private final Activity activity;
    private AlertDialog dialog;

    public PrivacyPolicyView(Activity activity) {
        this.activity = activity;
    }

    /** The policy as HTML. */
    public static String getPrivacyPolicyText(Context context) {
        return context.getString(R.string.privacy_policy_text);
    }

    /** Shows the policy only if it was never shown before. */
    public void showOneTime() {
        if (!PrefUtils.prefs(activity).getBoolean(PREF_PRIVACY_POLICY_SHOWN, false)) {
            show(null);
        }
    }

    /** Shows the policy; onDismiss (may be null) runs when the dialog goes away. */
    public void show(DialogInterface.OnDismissListener onDismiss) {
        if (activity.isFinishing()) {
            return;
        }
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(Html.fromHtml(activity.getString(R.string.privacy_policy_caption)).toString())
                .setMessage(Html.fromHtml(getPrivacyPolicyText(activity)))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .create();
        dialog.show();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
        PrefUtils.prefs(activity).edit().putBoolean(PREF_PRIVACY_POLICY_SHOWN, true).apply();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
