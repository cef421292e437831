/*
 * Dialog with two radio options that reads and writes the boolean "SHOW_ALL_APPS" in default
 * shared preferences. onCreateDialog checks the option matching the stored value, and the Apply
 * button stores whether the all-apps option is checked. Because the button's click handler runs
 * before the dialog is dismissed, the optional listener called from onDismiss sees the saved
 * value.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.zalnorio.mobilocker.R;

public class FilterAppsDialogFragment extends DialogFragment {

    /**
     * Reused by every newInstance call until it is destroyed, so the dismiss listener below also
     * carries over between showings.
     */
    private static FilterAppsDialogFragment fragment;
    private DialogInterface.OnDismissListener onDismissListener;

    @BindView(R.id.option_all_apps) RadioButton allAppsOptionButton;
    @BindView(R.id.option_hide_system_apps) RadioButton hideSystemAppsOptionButton;

    public static FilterAppsDialogFragment newInstance() {
        if (fragment == null) {
            fragment = new FilterAppsDialogFragment();
        }

        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next newInstance makes a fresh fragment, so a destroyed one and its activity are let go.
        fragment = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The dismiss listener is optional; with none set, only the base dismissal runs.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_apps, null);
        ButterKnife.bind(this, dialogView);

        builder.setView(dialogView)
               .setTitle(R.string.apps_menu_filter)
               .setPositiveButton(R.string.apply, (dialogInterface, i) -> onDialogClose())
               .setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        // Defaults to false, so when the key is absent the hide-system-apps option starts checked.
        boolean showAllApps = PreferenceManager.getDefaultSharedPreferences(getContext())
            .getBoolean("SHOW_ALL_APPS", false);

        // Both buttons are set explicitly so exactly one starts checked, whatever the layout's
        // defaults.
        allAppsOptionButton.setChecked(showAllApps);
        hideSystemAppsOptionButton.setChecked(!showAllApps);
        return dialog;
    }

    /**
     * Replaces any earlier listener; passing null removes it.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    void onDialogClose() {
        // Only the all-apps button is read, so any state other than that button being checked
        // saves false.
        boolean showAllAppsOptionChecked = allAppsOptionButton.isChecked();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.edit().putBoolean("SHOW_ALL_APPS", showAllAppsOptionChecked).apply();
    }
}
