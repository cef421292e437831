package net.zalnorio.mobilocker.service.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.Button;
import android.widget.GridLayout;

/**
 * The lock screen's number pad: digits append to the password, back removes the last digit, OK
 * asks for the comparison. With switchButtons, back and OK trade places.
 */
public class PasswordView extends GridLayout {

    public interface OnNumberListener {
        void onStart();

        void onOkButton();

        void onOkButtonLong();

        void onNumberButton(String number);

        void onBackButton();

        void onBackButtonLong();
    }

    private final StringBuilder password = new StringBuilder();
    private final Button okButton;
    private final Button backButton;
    private OnNumberListener listener;
    private boolean tactileFeedback;

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        for (int i = 1; i <= 9; i++) {
            addDigit(i);
        }
        backButton = addButton("⌫");
        addDigit(0);
        okButton = addButton("OK");
        backButton.setOnClickListener(v -> {
            if (password.length() > 0) {
                password.setLength(password.length() - 1);
            }
            feedback();
            if (listener != null) listener.onBackButton();
        });
        backButton.setOnLongClickListener(v -> {
            password.setLength(0);
            if (listener != null) listener.onBackButtonLong();
            return true;
        });
        okButton.setOnClickListener(v -> {
            feedback();
            if (listener != null) listener.onOkButton();
        });
        okButton.setOnLongClickListener(v -> {
            if (listener != null) listener.onOkButtonLong();
            return true;
        });
    }

    private Button addButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        addView(button);
        return button;
    }

    private void addDigit(int digit) {
        addButton(String.valueOf(digit)).setOnClickListener(v -> {
            if (password.length() == 0 && listener != null) listener.onStart();
            password.append(digit);
            feedback();
            if (listener != null) listener.onNumberButton(password.toString());
        });
    }

    private void feedback() {
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    public String getPassword() {
        return password.toString();
    }

    public void setPassword(String value) {
        password.setLength(0);
        password.append(value);
    }

    public void clearPassword() {
        password.setLength(0);
    }

    public void setListener(OnNumberListener listener) {
        this.listener = listener;
    }

    public void setOkButtonVisibility(int visibility) {
        okButton.setVisibility(visibility);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setSwitchButtons(boolean switchButtons) {
        if (switchButtons) {
            removeView(okButton);
            removeView(backButton);
            addView(okButton, 9);
            addView(backButton);
        }
    }
}
