/*
 * Connects the dialog layout's views to the fragment's fields and routes the checkbox's
 * checked-change events to onNoPhoneNumberCheckedChanged; unbind undoes both.
 */
package net.zalnorio.mobilocker.ui.main.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.zalnorio.mobilocker.R;

public class EnterPhoneDialogFragment_ViewBinding implements Unbinder {
  private EnterPhoneDialogFragment target;

  /**
   * noPhoneNumberCompound keeps the checkbox view so unbind can remove the listener attached to it.
   */
  private View noPhoneNumberCompound;

  public EnterPhoneDialogFragment_ViewBinding(final EnterPhoneDialogFragment target, View source) {
    this.target = target;

    View view;
    // The phone view is looked up as optional and may be null; the required lookups below throw if
    // their view is missing.
    target.phoneView = Utils.findOptionalViewAsType(source, R.id.phone, "field 'phoneView'", EditText.class);
    target.descriptionView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", EditText.class);
    // One lookup serves both the field and the listener; the description string names the method
    // for the error message.
    view = Utils.findRequiredView(source, R.id.no_phone_number, "method 'onNoPhoneNumberCheckedChanged'");
    target.noPhoneNumberCheckbox = Utils.castView(view, R.id.no_phone_number, "field 'noPhoneNumberCheckbox'", CheckBox.class);
    noPhoneNumberCompound = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Fires on every change, including setChecked calls from code, so visibility and texts
        // always follow the checkbox.
        target.onNoPhoneNumberCheckedChanged();
      }
    });
    target.errorView = Utils.findRequiredViewAsType(source, R.id.error, "field 'errorView'", TextView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.notice, "field 'titleView'", TextView.class);
  }

  @Override
  public void unbind() {
    EnterPhoneDialogFragment target = this.target;
    // Bindings can be cleared only once; a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneView = null;
    target.descriptionView = null;
    target.noPhoneNumberCheckbox = null;
    target.errorView = null;
    target.titleView = null;

    ((CompoundButton) noPhoneNumberCompound).setOnCheckedChangeListener(null);
    noPhoneNumberCompound = null;
  }
}
