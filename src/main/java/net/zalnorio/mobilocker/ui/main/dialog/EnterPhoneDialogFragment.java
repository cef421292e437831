/*
 * Modal dialog that collects either a phone number or, when the checkbox is ticked, a free-text
 * description, and saves the trimmed value to the static Constants.DEVICE_PHONE_NUMBER and to
 * default shared preferences under "DEVICE_PHONE_NUMBER". onCreateDialog inflates and binds the
 * views, then applies the checkbox state once to pick which input is shown. onResume then takes
 * over the OK button's click handling, so invalid input shows an error while the dialog stays
 * open.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;

public class EnterPhoneDialogFragment extends DialogFragment {

    /**
     * Shared by every caller of newInstance, so the same fragment object and its bound views are
     * reused across showings until it is destroyed.
     */
    private static EnterPhoneDialogFragment fragment;
    /**
     * Bound with an optional lookup, unlike the other views, which are required.
     */
    @BindView(R.id.phone) EditText phoneView;
    @BindView(R.id.description) EditText descriptionView;
    @BindView(R.id.no_phone_number) CheckBox noPhoneNumberCheckbox;
    @BindView(R.id.error) TextView errorView;
    @BindView(R.id.notice) TextView titleView;

    /**
     * Creates the instance only on the first call; every later call returns that same object until
     * it is destroyed.
     */
    public static EnterPhoneDialogFragment newInstance() {
        if (fragment == null) {
            fragment = new EnterPhoneDialogFragment();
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog);
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_phone, null);
        ButterKnife.bind(this, dialogView);
        errorView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        // Called by hand because the checked-change listener fires only on later changes, so the
        // initial visibility must be set here.
        onNoPhoneNumberCheckedChanged();
        // Reformats the number as it is typed, so the text later tested against Patterns.PHONE may
        // contain separators the watcher inserted.
        phoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // The positive button listener is attached in onResume so the dialog stays open on invalid input
        builder.setView(dialogView)
                .setTitle(R.string.device)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @OnCheckedChanged(R.id.no_phone_number)
    void onNoPhoneNumberCheckedChanged() {
        // The checkbox decides which input is visible and which message the error view will show;
        // the error stays hidden until a failed submit.
        if (noPhoneNumberCheckbox.isChecked()) {
            descriptionView.setVisibility(View.VISIBLE);
            phoneView.setVisibility(View.GONE);
            titleView.setText(R.string.txt_enter_description);
            errorView.setText(R.string.please_enter_description);
        } else {
            descriptionView.setVisibility(View.GONE);
            phoneView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.txt_enter_phonenumber);
            errorView.setText(R.string.please_enter_phone_number);
        }

        errorView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after the dialog has been shown, so its buttons exist; a new listener
        // replaces the default one that would always dismiss.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(view -> {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getContext());
                String phoneNumber = phoneView.getText().toString().trim();
                // With the box ticked, the description replaces the phone text entirely; whatever
                // is in the phone field is ignored.
                if (noPhoneNumberCheckbox.isChecked()) {
                    phoneNumber = descriptionView.getText().toString().trim();
                }
                // Format is checked only for phone numbers: a description such as "Tablet" passes,
                // while "abc" typed as a number fails Patterns.PHONE.
                boolean wrongNumberFormat = noPhoneNumberCheckbox.isChecked() ? false : !Patterns.PHONE.matcher(phoneNumber).matches();

                // Empty or whitespace-only input fails too, because the value was trimmed first;
                // the error appears and the dialog stays open.
                if (TextUtils.isEmpty(phoneNumber) || wrongNumberFormat) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    Constants.DEVICE_PHONE_NUMBER = phoneNumber;
                    SharedPreferences.Editor spEditor = sharedPreferences.edit();
                    spEditor.putString("DEVICE_PHONE_NUMBER", Constants.DEVICE_PHONE_NUMBER);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    spEditor.apply();
                    dialog.dismiss();
                }
            });
        }
    }
}
