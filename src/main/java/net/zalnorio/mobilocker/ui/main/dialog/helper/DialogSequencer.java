package net.zalnorio.mobilocker.ui.main.dialog.helper;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added dialogs one after another: the next one when the previous one is dismissed.
 */
public class DialogSequencer {

    private final List<Dialog> dialogs = new ArrayList<>();
    private boolean running;

    public void addDialog(Dialog dialog) {
        if (dialog != null) {
            dialogs.add(dialog);
        }
    }

    public void start() {
        running = true;
        showNext();
    }

    public void stop() {
        running = false;
        for (Dialog dialog : dialogs) {
            dialog.setOnDismissListener(null);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }

    private void showNext() {
        if (!running || dialogs.isEmpty()) {
            running = false;
            return;
        }
        Dialog dialog = dialogs.remove(0);
        dialog.setOnDismissListener(d -> showNext());
        dialog.show();
    }
}
