package net.zalnorio.mobilocker.helper.usage;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import net.zalnorio.mobilocker.db.model.ServerApp;
import net.zalnorio.mobilocker.helper.Constants;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Daily usage limits: an app the server limits (status 5) may run until its foreground time
 * since midnight reaches maxUsageSecPerDay. The statistics screen lists the same foreground times.
 */
public class UsageStats {

    public static UsageStatsManager getUsageStatsManager(Context context) {
        return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    public static boolean isAppAllowedToRun(ServerApp serverApp, UsageStatsManager usm) {
        if (serverApp.status == null || serverApp.status != Constants.APP_LOCK_SERVER_LIMITED || usm == null) {
            return true;
        }
        Long usedSec = foregroundSecondsToday(usm).get(serverApp.app);
        return usedSec == null || usedSec < serverApp.maxUsageSecPerDay;
    }

    /** Each app's foreground time since midnight in seconds, by package name; apps not used today are left out. */
    public static Map<String, Long> foregroundSecondsToday(UsageStatsManager usm) {
        Map<String, Long> usedSec = new HashMap<>();
        if (usm == null) {
            return usedSec;
        }
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        Map<String, android.app.usage.UsageStats> stats =
                usm.queryAndAggregateUsageStats(midnight.getTimeInMillis(), System.currentTimeMillis());
        if (stats != null) {
            for (Map.Entry<String, android.app.usage.UsageStats> app : stats.entrySet()) {
                long sec = app.getValue().getTotalTimeInForeground() / 1000;
                if (sec > 0) {
                    usedSec.put(app.getKey(), sec);
                }
            }
        }
        return usedSec;
    }
}
