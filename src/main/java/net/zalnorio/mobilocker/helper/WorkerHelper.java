package net.zalnorio.mobilocker.helper;

import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

/**
 * Work requests that run once a network is connected.
 */
public class WorkerHelper {

    public static Constraints networkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    public static OneTimeWorkRequest getOneTimeWorkRequestWithNetwork(Class<? extends ListenableWorker> worker) {
        return new OneTimeWorkRequest.Builder(worker).setConstraints(networkConstraints()).build();
    }
}
