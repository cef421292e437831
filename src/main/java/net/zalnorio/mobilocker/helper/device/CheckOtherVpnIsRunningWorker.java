package net.zalnorio.mobilocker.helper.device;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

public class CheckOtherVpnIsRunningWorker extends Worker
{
    private static final String TAG = "CheckOtherVpnIsRunningWorker";

    public CheckOtherVpnIsRunningWorker(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    /**
     * Skips the check while the screen is off and still returns success, so the periodic schedule
     * continues.
     */
    @Override
    public Result doWork()
    {
        Context context = getApplicationContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !powerManager.isInteractive())
        {
            Logger.log(TAG, "Skipped because of screen is off");
            return Result.success();
        }

        run(context);
        return Result.success();
    }

    /**
     * KEEP leaves an already enqueued "CheckOtherVpn" request untouched, so calling this again
     * neither duplicates nor reschedules it. 15 minutes is WorkManager's minimum periodic
     * interval. Each run also waits for a network connection.
     */
    public static void setupPeriodically() {
        PeriodicWorkRequest.Builder vpnWork =
                new PeriodicWorkRequest.Builder(CheckOtherVpnIsRunningWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build());
        WorkManager workManager = WorkManager.getInstance(LockerApplication.getInstance());
        workManager.enqueueUniquePeriodicWork("CheckOtherVpn", ExistingPeriodicWorkPolicy.KEEP, vpnWork.build());
        Logger.log(TAG, "Installing");
    }

    /**
     * Warns only when some VPN is up and Constants reports the plain VPN as not running, so the
     * app's own plain VPN does not trigger the notice.
     */
    public static void run(Context context) {
        if (isAppOnNonVpnClass()) return;

        Logger.log(TAG, "Started");
        if (Device.isSomeVpnIsRunning(context))
        {
            boolean plainVpnIsActive = Constants.getPlainVpnRunning();
            if (!plainVpnIsActive)
            {
                Logger.log(TAG, "Some other vpn is running!");
                showInterfereNotification(context);
            }
        }
    }

    private static void showInterfereNotification(Context context) {
        NotificationHelper.showNotification(context, R.string.vpn_is_disabled, R.string.vpn_intefered);
    }

    /**
     * Returns true when no SOCKS proxy host is set, unless a split app list is stored,
     * in which case the result is whether that list is empty.
     */
    public static boolean isAppOnNonVpnClass() {
        PrefUtils utils = new PrefUtils();
        String proxyHost = utils.getString(R.string.pref_key_socks_proxy_host, R.string.pref_def_socks_proxy_host);
        boolean noProxy = TextUtils.isEmpty(proxyHost);

        String vpnAppSplit = utils.getString(R.string.pref_key_vpn_split_apps, "");
        // When the split list exists, its JSON must parse to a SplitList. A literal "null" would
        // give null, and isEmpty would throw.
        if (!vpnAppSplit.isEmpty() && noProxy) {
            VpnSettingsResponse.SplitList splitList = new Gson().fromJson(vpnAppSplit, VpnSettingsResponse.SplitList.class);
            return splitList.isEmpty();
        }
        return noProxy;
    }
}
