/*
 * Checks usage-access permission and finds the app most recently moved to the foreground, both
 * from the last hour of usage data. getForegroundPackageName first calls isUsageAccessDenied and
 * returns an empty string when it reports denial.
 */
package com.evbelor.doubletap.lock.unlock;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class UsageAccessHelper {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isUsageAccessDenied(Context context) {
        // Above KITKAT_WATCH means Lollipop or later; older versions report access as not denied.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                UsageStatsManager usageStatsManager =
                        (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long currentTime = System.currentTimeMillis();
                // The window is 1000 × 60 × 60 = 3,600,000 ms, one hour back from now.
                List<UsageStats> statsList =
                        usageStatsManager.queryUsageStats(
                                UsageStatsManager.INTERVAL_BEST,
                                currentTime - 1000 * 60 * 60,
                                currentTime);
                // Denial is inferred: a null or empty list counts as denied, even if nothing ran
                // in that hour.
                if (statsList == null || statsList.isEmpty()) {
                    return true;
                }
                return false;
            } catch (SecurityException e) {
                return true;
            }
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getForegroundPackageName(Context context) {
        if (isUsageAccessDenied(context)) {
            return "";
        }

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        String topPackageName = "";

        long currentTime = System.currentTimeMillis();
        // Look at the events of the last hour; the last app moved to the foreground wins.
        long time = currentTime - 1000 * 60 * 60;
        UsageEvents usageEvents = usageStatsManager.queryEvents(time, currentTime);

        if (usageEvents != null) {
            // One Event object is reused; each getNextEvent call overwrites its fields.
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    topPackageName = event.getPackageName();
                }
            }
        }

        // Empty when no move to the foreground happened in the hour.
        return topPackageName;
    }

}
