package net.zalnorio.mobilocker.helper.update;

import android.content.Context;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import net.zalnorio.mobilocker.R;

/**
 * Watches a manual sync and tells the user how it ended.
 */
public class SyncUpdater implements Observer<WorkInfo> {
    private final Context context;

    public SyncUpdater(Context context) {
        this.context = context;
    }

    @Override
    public void onChanged(WorkInfo workInfo) {
        if (workInfo != null && workInfo.getState().isFinished()) {
            Toast.makeText(context, workInfo.getState() == WorkInfo.State.SUCCEEDED
                    ? R.string.sync_finished : R.string.sync_failed, Toast.LENGTH_LONG).show();
        }
    }
}
