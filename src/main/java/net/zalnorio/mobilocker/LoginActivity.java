/*
 * Signs a user in with email and password or with a connected Google account, stores the returned
 * uuid and moves on to MainActivity. If an "idgenerated" preference is already stored, onCreate
 * goes straight to MainActivity. Otherwise the form and a privacy-policy dialog are shown. When
 * Play services is present, a GoogleApiClient is built, connected in onStart and disconnected in
 * onStop. Both sign-in paths end in doLogin, which sends the Retrofit login call. The Google
 * callbacks run a resolution flow through startResolutionForResult and onActivityResult, and
 * onConnected starts the login itself through updateUI(true).
 */
package net.zalnorio.mobilocker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.UserInterface;
import net.zalnorio.mobilocker.api.model.response.user.LoginResponse;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.device.NotificationHelper;
import net.zalnorio.mobilocker.ui.authorization.login.PrivacyPolicyView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends Activity implements
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LoginActivity";

    /**
     * Request code for Google resolution intents; onActivityResult reconnects only when this code
     * returns.
     */
    private static final int RC_SIGN_IN = 0;

    @BindView(R.id.email_login)
    EditText inputEmail;
    @BindView(R.id.pword_login)
    EditText inputPassword;
    @BindView(R.id.google_signin)
    SignInButton btnGoogleSignin;
    @BindView(R.id.login_hint)
    TextView loginHint;
    @BindView(R.id.privacy_policy_checkbox)
    CheckBox privacyPolicyCheckbox;
    @BindView(R.id.privacy_policy_button)
    TextView privacyPolicyButton;

    /**
     * Stays null unless initGoogleConnection found Play services, which googleAvailable records.
     */
    private GoogleApiClient googleApiClient;

    /**
     * True while a resolution started by resolveSignInError is showing; during that time
     * onConnectionFailed does not overwrite connectionResult, and onActivityResult clears the
     * flag.
     */
    private boolean intentInProgress;

    /**
     * Set by onClick when the user asks for Google sign-in, so that a later failure starts
     * resolution at once; onConnected clears it.
     */
    private boolean signInClicked;

    /**
     * Last failure saved by onConnectionFailed, read later by resolveSignInError.
     */
    private ConnectionResult connectionResult;

    /**
     * Replaced by each showProgress call and dismissed by the server callbacks, the Google
     * callbacks and onPause.
     */
    private ProgressDialog progressDialog;

    /**
     * Set once in initGoogleConnection; it gates connect and disconnect and decides whether
     * doLogin reads Google profile data.
     */
    boolean googleAvailable = false;

    private PrivacyPolicyView privacyPolicyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ButterKnife.bind(this);
        // RegisterActivity hands the new account's credentials over as extras.
        if (getIntent().hasExtra("email")) {
            inputEmail.setText(getIntent().getStringExtra("email"));
            inputPassword.setText(getIntent().getStringExtra("password"));
        }

        // doLogin writes this key on success, so a stored value means the device has already
        // signed in.
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String idgenerated = app_preferences.getString("idgenerated", null);

        if (idgenerated != null) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Makes links inside the hint text respond to taps.
        loginHint.setMovementMethod(LinkMovementMethod.getInstance());
        initGoogleConnection();

        // Kept in a field so onPause can dismiss the dialog.
        privacyPolicyView = new PrivacyPolicyView(this);
        privacyPolicyView.show(null);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setText(Html.fromHtml(getString(R.string.privacy_policy_caption)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationHelper.showNotification(this, false);
    }

    private void initGoogleConnection() {
        // Only SUCCESS counts; any other status leaves googleAvailable false, and no client is
        // built.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            googleAvailable = true;
            // The Plus login and profile scopes let getProfileInformation read the current person
            // and the account name once connected.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addScope(Plus.SCOPE_PLUS_PROFILE)
                    .addApi(Plus.API, new Plus.PlusOptions.Builder().build()).build();
        }
    }

    @OnClick(R.id.passres)
    void onPasswordResetClick() {
        Intent intent = new Intent(this, PasswordResetActivity.class);
        // The login screen finishes at once, and the reset screen returns by starting a new
        // LoginActivity.
        startActivityForResult(intent, 0);
        this.finish();
    }


    @OnClick(R.id.registerbtn)
    void onRegisterClick() {

        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, 0);
        this.finish();
    }

    @OnClick(R.id.login)
    void onLoginClick(){
        // validateForm shows its own toast on failure, so the click simply stops here.
        if(!validateForm()){
            return;
        }
        // false skips the Google profile lookup, so the request carries a null profile.
        doLogin(false);
    }

    @OnClick(R.id.privacy_policy_button)
    void onPrivacyPolicyClick() {
        privacyPolicyView.show(null);
    }

    /**
     * Checks run in order and stop at the first failure, each with one toast: empty email,
     * malformed email, empty password, then the unticked policy box. The format check reads the
     * trimmed text, as the login sends it.
     */
    private boolean validateForm() {
        if(inputEmail.getText().toString().trim().isEmpty()) {
            showToast(R.string.email_is_empty);
            return false;
        } else if(!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString().trim()).matches()) {
            showToast(R.string.invalid_email);
            return false;
        } else if(inputPassword.getText().toString().trim().isEmpty()) {
            showToast(R.string.password_is_empty);
            return false;
        } else if (privacyPolicyCheckbox != null && !privacyPolicyCheckbox.isChecked()) {
            showToast(R.string.must_agree_with_privacy_policy);
            return false;
        }
        return true;
    }

    @OnClick(R.id.google_signin)
    void onGoogleSigninClick(){
        // Without Play services this becomes a form login with no profile, and it does not pass
        // through validateForm.
        doLogin(googleAvailable);
    }

    /**
     * isResolving and shouldResolve guard the second resolution branch in onConnectionFailed,
     * which runs only while shouldResolve is true and no resolution is already running.
     */
    private boolean isResolving = false;

    private boolean shouldResolve = false;

    /**
     * Both the Google path and the button path end here. getProfileInformation writes the account
     * email into the email field before that field is read below, so a Google login sends the
     * Google address.
     */
    private void doLogin(boolean withGoogleAccount) {
        String profile = null;
        if (withGoogleAccount && googleAvailable) {
            profile = getProfileInformation();
        }
        String idCompany = getString(R.string.app_company_id);
        String email = inputEmail.getText().toString().trim();
        String password = inputPassword.getText().toString().trim();

        // The dialog goes up before the asynchronous call, and every callback branch dismisses it.
        showProgress();

        UserInterface loginUserInterface = ApiClient.getClient().create(UserInterface.class);

        Call<LoginResponse> call = loginUserInterface.login(email, profile, password, Build.MODEL, Build.MANUFACTURER, idCompany);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Retrofit gives a null body for a non-2xx response; that case gets the same toast
                // as success being false.
                LoginResponse loginResponse = response.body();

                if ((loginResponse != null) && (loginResponse.success)) {

                    String uuid = loginResponse.uuid.uuid;
                    Log.e("MobiLocker", "UUID received");
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putString("idgenerated", uuid);
                    // commit writes synchronously, so the key is stored before MainActivity
                    // starts.
                    editor.commit();

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP together with finish leaves no login screen behind MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    progressDialog.dismiss();
                    startActivity(intent);
                    finish();

                } else {
                    progressDialog.dismiss();
                    // Every unsuccessful reply, whatever its cause, shows the wrong-credentials
                    // message.
                    showToast(R.string.incorrect_username_password);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                progressDialog.dismiss();
                // Network and conversion errors show the throwable's own message.
                showToast(t.getLocalizedMessage());
            }
        });
    }

    /**
     * runOnUiThread lets either overload be called from any thread.
     */
    private void showToast(int resId) {
        runOnUiThread(() -> {
            Toast.makeText(LoginActivity.this, resId, Toast.LENGTH_LONG).show();
        });
    }

    private void showToast(String msg) {
        runOnUiThread(() -> {
            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Creates a new dialog on every call. It is cancelable, but cancelling does not stop the
     * request.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.contacting_servers));
        progressDialog.setMessage(getString(R.string.logging_in));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(googleAvailable) {
            // connect is asynchronous; the outcome arrives in onConnected or onConnectionFailed.
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(googleAvailable) {
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Sign-in into google
     * */
    private void signInWithGplus() {
        // The dialog is shown even while a connect is already running; the later connection
        // callback dismisses it.
        showProgress();
        if (!googleApiClient.isConnecting()) {
            signInClicked = true;
            resolveSignInError();
        }
    }

    /**
     * Method to resolve any signin errors
     * */
    private void resolveSignInError() {
        // Does nothing when the saved failure has no resolution.
        if (connectionResult.hasResolution()) {
            try {
                // Set before starting, so that a failure arriving meanwhile does not replace
                // connectionResult.
                intentInProgress = true;
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // If the intent cannot be sent, the flag is cleared and a new connect produces a
                // fresh callback.
                intentInProgress = false;
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // An unresolvable result gets Play services' error dialog and nothing more, so the
        // branches below see only resolvable results.
        if(!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }

        if(!intentInProgress) {
            connectionResult = result;
            if(signInClicked) {
                resolveSignInError();
            }
        }

        // If this branch does not run, the sign-in button is enabled again.
        if (!isResolving && shouldResolve) {
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(this, RC_SIGN_IN);
                    isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    Log.e("MobiLocker", "Could not resolve ConnectionResult.", e);
                    isResolving = false;
                    googleApiClient.connect();
                }
            } else {
                // Show the localized error dialog.
                showErrorDialog(result);
            }
        } else {
            // Show sign-in button on failure.
            updateUI(false);
        }
    }

    private void showErrorDialog(ConnectionResult connectionResult) {
        int errorCode = connectionResult.getErrorCode();

        // A recoverable error shows a dialog whose cancel resets the state; any other error resets
        // it immediately.
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            shouldResolve = false;
                            updateUI(false);
                        }
                    }).show();
        } else {
            shouldResolve = false;
            updateUI(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is ignored; any return with RC_SIGN_IN reconnects, and success then arrives
        // through onConnected.
        if (requestCode == RC_SIGN_IN) {
            intentInProgress = false;
            if(!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Every successful connect, including the automatic one from onStart, ends in a server
        // login through updateUI(true).
        signInClicked = false;
        if((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        updateUI(true);
    }

    /**
     * true disables the Google button and starts doLogin(true); false only enables the button
     * again.
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            btnGoogleSignin.setEnabled(false);
            doLogin(true);
        } else {
            btnGoogleSignin.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Both dialogs are dismissed whenever the screen leaves the foreground.
        if( (progressDialog != null) ) {
            progressDialog.dismiss();
        }
        if (privacyPolicyView != null) {
            privacyPolicyView.dismissDialog();
        }
        super.onPause();
    }

    /**
     * Fetching user's information name, email, profile pic
     * */
    private String getProfileInformation() {
        try {
            if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleApiClient);
                String personName = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String personGooglePlusProfile = currentPerson.getUrl();

                String email = Plus.AccountApi.getAccountName(googleApiClient);
                // The account name goes into the email field, which doLogin reads as the login
                // email.
                inputEmail.setText(email);

                Logger.log("LoginActivity", "Name: " + personName + ", plusProfile: "
                        + personGooglePlusProfile + ", email: " + email
                        + ", Image: " + personPhotoUrl);
            }
        } catch (Exception e) {
            // Any exception is logged and ignored, and the method still returns the current field
            // text.
            Logger.log("LoginActivity", e);
        }
        // Returns the email field's text rather than profile data, so the profile sent to login is
        // an email address.
        return inputEmail.getText().toString();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Asks for a new connection and re-enables the Google button meanwhile.
        googleApiClient.connect();
        updateUI(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        // signInClicked prevents a second start while a sign-in is still pending.
        if(v.getId() == R.id.google_signin) {
            if(!signInClicked)
                signInWithGplus();
        }
    }
}
