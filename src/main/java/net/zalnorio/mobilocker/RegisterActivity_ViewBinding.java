package net.zalnorio.mobilocker;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RegisterActivity_ViewBinding implements Unbinder {

    private RegisterActivity target;
    private View backToLoginView;
    private View registerView;

    public RegisterActivity_ViewBinding(RegisterActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
        this.target = target;

        target.inputFirstName = Utils.findRequiredViewAsType(source, R.id.fname, "field 'inputFirstName'", EditText.class);
        target.inputLastName = Utils.findRequiredViewAsType(source, R.id.lname, "field 'inputLastName'", EditText.class);
        target.inputUsername = Utils.findRequiredViewAsType(source, R.id.uname, "field 'inputUsername'", EditText.class);
        target.inputEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'inputEmail'", EditText.class);
        target.inputPassword = Utils.findRequiredViewAsType(source, R.id.pword, "field 'inputPassword'", EditText.class);
        backToLoginView = Utils.findRequiredView(source, R.id.bktologin, "method 'onBackClick'");
        backToLoginView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBackClick();
            }
        });
        registerView = Utils.findRequiredView(source, R.id.register, "method 'onRegisterClick'");
        registerView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onRegisterClick();
            }
        });
    }

    @Override
    public void unbind() {
        RegisterActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.inputFirstName = null;
        target.inputLastName = null;
        target.inputUsername = null;
        target.inputEmail = null;
        target.inputPassword = null;

        backToLoginView.setOnClickListener(null);
        backToLoginView = null;
        registerView.setOnClickListener(null);
        registerView = null;
    }
}
