/*
 * Binds LoginActivity's fields and click handlers to views under a root view and removes them
 * again in unbind. The one-argument constructor uses the window's decor view as that root.
 * Required views are looked up strictly, while the hint and the policy checkbox may be absent and
 * leave their fields null. Each clickable view gets a debouncing listener that forwards to the
 * activity's package-private handler. Each is kept in a field, so unbind can detach it.
 */
package net.zalnorio.mobilocker;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.common.SignInButton;

public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a second unbind throws.
   */
  private LoginActivity target;

  private View googleSigninView;

  private View privacyPolicyButtonView;

  private View passwordResetView;

  private View registerView;

  private View loginView;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the exception that is thrown when the id is
    // missing or has the wrong type.
    target.inputEmail = Utils.findRequiredViewAsType(source, R.id.email_login, "field 'inputEmail'", EditText.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.pword_login, "field 'inputPassword'", EditText.class);
    // One lookup serves both the field and the click handler; the view is kept so its listener can
    // be cleared.
    view = Utils.findRequiredView(source, R.id.google_signin, "field 'btnGoogleSignin' and method 'onGoogleSigninClick'");
    target.btnGoogleSignin = Utils.castView(view, R.id.google_signin, "field 'btnGoogleSignin'", SignInButton.class);
    googleSigninView = view;
    // DebouncingOnClickListener drops rapid repeat clicks before forwarding to the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoogleSigninClick();
      }
    });
    // These two are optional and stay null when the layout lacks the id.
    target.loginHint = Utils.findOptionalViewAsType(source, R.id.login_hint, "field 'loginHint'", TextView.class);
    target.privacyPolicyCheckbox = Utils.findOptionalViewAsType(source, R.id.privacy_policy_checkbox, "field 'privacyPolicyCheckbox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.privacy_policy_button, "method 'onPrivacyPolicyClick'");
    target.privacyPolicyButton = Utils.castView(view, R.id.privacy_policy_button, "field 'privacyPolicyButton'", TextView.class);
    privacyPolicyButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyPolicyClick();
      }
    });
    // passres, registerbtn and login have no field, only a click handler.
    view = Utils.findRequiredView(source, R.id.passres, "method 'onPasswordResetClick'");
    passwordResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPasswordResetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.registerbtn, "method 'onRegisterClick'");
    registerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRegisterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "method 'onLoginClick'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // target is cleared before the fields, so unbind can succeed only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.inputEmail = null;
    target.inputPassword = null;
    target.btnGoogleSignin = null;
    target.loginHint = null;
    target.privacyPolicyCheckbox = null;
    target.privacyPolicyButton = null;

    // Detaching the listeners stops these views from keeping a reference to the activity.
    googleSigninView.setOnClickListener(null);
    googleSigninView = null;
    privacyPolicyButtonView.setOnClickListener(null);
    privacyPolicyButtonView = null;
    passwordResetView.setOnClickListener(null);
    passwordResetView = null;
    registerView.setOnClickListener(null);
    registerView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
