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
import net.zalnorio.mobilocker.api.model.response.user.RegisterResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends Activity {

    @BindView(R.id.fname) EditText inputFirstName;
    @BindView(R.id.lname) EditText inputLastName;
    @BindView(R.id.uname) EditText inputUsername;
    @BindView(R.id.email) EditText inputEmail;
    @BindView(R.id.pword) EditText inputPassword;

    private ProgressDialog progressDialog;
    private String appCompanyId = "";

    private static final int USERNAME_MIN_LENGTH = 5;
    private static final int PASSWORD_MIN_LENGTH = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);
        appCompanyId = getString(R.string.app_company_id);
    }

    @OnClick(R.id.bktologin)
    void onBackClick() {
        startActivityForResult(new Intent(this, LoginActivity.class), 0);
        this.finish();
    }

    @OnClick(R.id.register)
    void onRegisterClick() {
        if (validateForm()) {
            doRegister();
        }
    }

    private boolean validateForm() {
        if (inputEmail.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.email_is_empty, Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString().trim()).matches()) {
            Toast.makeText(this, R.string.invalid_email, Toast.LENGTH_LONG).show();
        } else if (inputPassword.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.password_is_empty, Toast.LENGTH_SHORT).show();
        } else if (inputPassword.getText().toString().trim().length() < PASSWORD_MIN_LENGTH) {
            Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_SHORT).show();
        } else if (inputUsername.getText().toString().trim().length() < USERNAME_MIN_LENGTH) {
            Toast.makeText(this, R.string.username_too_short, Toast.LENGTH_SHORT).show();
        } else if (inputFirstName.getText().toString().trim().isEmpty() || inputLastName.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.some_fields_are_empty, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    private void doRegister() {

        showProgress();

        String firstname = inputFirstName.getText().toString().trim();
        String lastname = inputLastName.getText().toString().trim();
        String email = inputEmail.getText().toString().trim();
        String username = inputUsername.getText().toString().trim();
        String password = inputPassword.getText().toString().trim();
        String action = "register";

        UserInterface api = ApiClient.getClient().create(UserInterface.class);

        api.register(action, firstname, lastname, email, password, username, appCompanyId).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                RegisterResponse responseData = response.body();
                progressDialog.dismiss();

                if (responseData != null && responseData.success) {
                    Toast.makeText(getApplicationContext(), R.string.registration_success, Toast.LENGTH_LONG).show();

                    // Hand the new credentials over to the login screen
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("email", responseData.email);
                    intent.putExtra("password", responseData.password);
                    startActivity(intent);
                    finish();

                } else {

                    // Error occurred in registration
                    Toast.makeText(getApplicationContext(), R.string.register_error, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.contacting_servers);
        progressDialog.setMessage(getString(R.string.registering));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

}
