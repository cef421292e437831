package net.zalnorio.mobilocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import net.zalnorio.mobilocker.helper.WorkerHelper;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.sync.RemoteSyncJob;

/**
 * Registered by Device.registerPackageAddedReceiver: a newly installed app is sent to the server
 * by a sync, which answers with its rule.
 */
public class PackageInstalledReceiver extends BroadcastReceiver {
    public static final PackageInstalledReceiver instance = new PackageInstalledReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("PackageInstalledReceiver", "Package installed: " + intent.getData());
        WorkManager.getInstance(context).enqueueUniqueWork(RemoteSyncJob.class.getName(),
                ExistingWorkPolicy.KEEP, WorkerHelper.getOneTimeWorkRequestWithNetwork(RemoteSyncJob.class));
    }
}
