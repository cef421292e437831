package net.zalnorio.mobilocker.helper.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.StandIn;
import net.zalnorio.mobilocker.db.DatabaseHelper;
import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;

import org.junit.BeforeClass;
import net.zalnorio.mobilocker.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncJobTest {

    @After
    public void resetApp() throws Exception {
        AppState.reset();
    }

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    public static WorkInfo.State runSync(Context context) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(RemoteSyncJob.class);
        WorkManager.getInstance(context).enqueueUniqueWork(RemoteSyncJob.class.getName(), ExistingWorkPolicy.REPLACE, request);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(request.getId()).get();
            if (info != null && info.getState().isFinished()) {
                return info.getState();
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void syncSendsTheAppsAndStoresTheServerRules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Constants.uuid = StandIn.device("sync@example.org", "secret1");
        StandIn.call("POST", "stub/device/" + Constants.uuid + "/update",
                "{\"appData\":[{\"packagename\":\"com.example.blocked\",\"status\":2}],\"enableLockService\":\"0\"}");

        assertEquals(WorkInfo.State.SUCCEEDED, runSync(context));

        String requests = StandIn.call("GET", "stub/requests", null);
        assertTrue(requests.contains("app/update") && requests.contains(context.getPackageName()));
        assertEquals(2, (int) DatabaseHelper.getInstance(context).getServerAppByName("com.example.blocked").status);

        // After a restart the rule is among the blocked packages
        LockerApplication.init(context);
        for (int i = 0; i < 100 && !Constants.bothLockedPackages.containsKey("com.example.blocked"); i++) {
            Thread.sleep(20);
        }
        assertTrue(Constants.bothLockedPackages.containsKey("com.example.blocked"));
        assertTrue(Constants.serverBlockedPackages.containsKey("com.example.blocked"));
        // A server switch is stored where the app reads it
        assertEquals(false, Constants.enableLockService);
        // A rule stored after it was read is what the next read gives
        ServerApp changed = new ServerApp();
        changed.app = "com.example.blocked";
        changed.status = Constants.APP_LOCK_SERVER_LIMITED;
        DatabaseHelper.getInstance(context).addOrUpdateServerApp(changed);
        assertEquals(Constants.APP_LOCK_SERVER_LIMITED, (int) DatabaseHelper.getInstance(context).getServerAppByName("com.example.blocked").status);
    }

    @Test
    public void syncFailsWithoutADevice() throws Exception {
        Constants.uuid = "";
        assertEquals(WorkInfo.State.FAILED, runSync(RuntimeEnvironment.getApplication()));
    }
}
