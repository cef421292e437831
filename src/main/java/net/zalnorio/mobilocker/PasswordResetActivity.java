/*
 * Asks the server to send a password-reset email. The address is validated and a progress dialog
 * shown, then forgotPassword is enqueued with the literal "forpass" and the trimmed email. The
 * reply flags are mapped to toasts. The back button opens a new LoginActivity and finishes this
 * screen.
 */
package net.zalnorio.mobilocker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.UserInterface;
import net.zalnorio.mobilocker.api.model.response.user.ResetPasswordResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetActivity extends Activity {

    @BindView(R.id.forpas)
    EditText emailView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.bktolog)
    void onBackClick() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Opens a new login screen, since LoginActivity finished itself when it opened this one.
        startActivityForResult(intent, 0);
        this.finish();
    }

    @OnClick(R.id.respass)
    void onResetPasswordClick() {
        if(! validateForm()) {
            return;
        }
        // The trimmed address is sent, while validateForm checks the format on the untrimmed text.
        String email = emailView.getText().toString().trim();

        showProgress();

        UserInterface resetpasswordUserInterface=ApiClient.getClient().create(UserInterface.class);

        Call<ResetPasswordResponse> call = resetpasswordUserInterface.forgotPassword("forpass",email);

        call.enqueue(new Callback<ResetPasswordResponse>() {
            @Override
            public void onResponse(Call<ResetPasswordResponse> call, Response<ResetPasswordResponse> response) {

                ResetPasswordResponse resetResponse = response.body();

                // Dismissed before any branch, so every reply clears the dialog.
                progressDialog.dismiss();
                if ((resetResponse!=null)) {

                    // success is checked first, so a reply with success 1 shows success whatever
                    // error holds. error 2 means an unknown email; anything else, or a null body,
                    // shows the generic message.
                    if(resetResponse.success ==  1) {

                        Toast.makeText(getApplicationContext(), R.string.reset_password_success, Toast.LENGTH_LONG).show();
                    }
                    else if(resetResponse.error ==  2) {

                        Toast.makeText(getApplicationContext(), R.string.incorrect_email, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), R.string.error_password_reset, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.error_password_reset, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResetPasswordResponse> call, Throwable t) {
                progressDialog.dismiss();
                // Transport or parsing failures show the throwable's message.
                Toast.makeText(PasswordResetActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();

            }
        });
    }

    private boolean validateForm() {
        // Stops at the first failing check, each with its own toast.
        if(emailView.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.email_is_empty, Toast.LENGTH_SHORT).show();
            return false;
        } else if(!Patterns.EMAIL_ADDRESS.matcher(emailView.getText().toString().trim()).matches()) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        // A new cancelable dialog on every call; cancelling does not stop the request.
        progressDialog.setTitle(R.string.contacting_servers);
        progressDialog.setMessage(getString(R.string.getting_data));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

}
