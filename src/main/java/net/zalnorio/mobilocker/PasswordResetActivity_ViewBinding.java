/*
 * Binds PasswordResetActivity's email field and its two click handlers to views under a root view,
 * and clears them in unbind. The one-argument constructor uses the window's decor view as that
 * root. All lookups are required, so a missing id throws.
 */
package net.zalnorio.mobilocker;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class PasswordResetActivity_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; a second unbind throws.
   */
  private PasswordResetActivity target;

  private View backView;

  private View resetPasswordView;

  public PasswordResetActivity_ViewBinding(PasswordResetActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PasswordResetActivity_ViewBinding(final PasswordResetActivity target, View source) {
    this.target = target;

    View view;
    target.emailView = Utils.findRequiredViewAsType(source, R.id.forpas, "field 'emailView'", EditText.class);
    // The back and reset buttons have no field; only their views are kept so unbind can detach the
    // listeners.
    view = Utils.findRequiredView(source, R.id.bktolog, "method 'onBackClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.respass, "method 'onResetPasswordClick'");
    resetPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onResetPasswordClick();
      }
    });
  }

  @Override
  public void unbind() {
    PasswordResetActivity target = this.target;
    // Clearing target first makes a repeated unbind fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailView = null;

    backView.setOnClickListener(null);
    backView = null;
    resetPasswordView.setOnClickListener(null);
    resetPasswordView = null;
  }
}
