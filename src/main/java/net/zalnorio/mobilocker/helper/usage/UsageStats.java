package net.zalnorio.mobilocker.helper.usage;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;

import java.util.Calendar;
import java.util.Map;

/**
 * Daily usage limits: an app the server limits (status 5) may run until its foreground time
 * since midnight reaches maxUsageSecPerDay.
 */
public class UsageStats {

    public static UsageStatsManager getUsageStatsManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    public static boolean isAppAllowedToRun(ServerApp serverApp, UsageStatsManager usm) {
        if (serverApp.status == null || serverApp.status != Constants.APP_LOCK_SERVER_LIMITED || usm == null) {
            return true;
        }
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        Map<String, android.app.usage.UsageStats> stats =
                usm.queryAndAggregateUsageStats(midnight.getTimeInMillis(), System.currentTimeMillis());
        android.app.usage.UsageStats appStats = stats == null ? null : stats.get(serverApp.app);
        long usedSec = appStats == null ? 0 : appStats.getTotalTimeInForeground() / 1000;
        return usedSec < serverApp.maxUsageSecPerDay;
    }
}
