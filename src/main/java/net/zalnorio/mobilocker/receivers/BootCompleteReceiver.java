package net.zalnorio.mobilocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;

import java.util.concurrent.TimeUnit;

/**
 * After a boot (the application has started again by then) the periodic server sync is scheduled.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            scheduleSyncStartup(context);
        }
    }

    public static void scheduleSyncStartup(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(RemoteSyncJob.class, 15, TimeUnit.MINUTES)
                .setConstraints(WorkerHelper.networkConstraints())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(RemoteSyncJob.class.getName() + ".periodic",
                ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
