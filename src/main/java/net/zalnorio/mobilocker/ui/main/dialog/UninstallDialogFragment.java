package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.zalnorio.mobilocker.R;

/**
 * Asks for confirmation, then opens the system uninstall screen for this app.
 */
public class UninstallDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage("Uninstall " + getString(R.string.app_name) + "?")
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_DELETE,
                            Uri.parse("package:" + getActivity().getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
