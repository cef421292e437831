package net.zalnorio.mobilocker.api.model.request.app;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Payload for sendAppUpdate. Field names are the JSON keys, so renaming one changes the request.
 */
public class AppUpdateRequest {

    public String uuid;
    public boolean isAndroidGo;
    public String syncSource;
    public String recover;
    public String androidDeviceOwnerEnabled;
    public String androidDeviceOwnerGlobalProxySet;
    public String samsungStandardSdkVersion; // String containing standard SDK version
    public String samsungPremiumSdkVersion; // String containing premium SDK version
    public String samsungSdkEnabled;
    public String samsungSdkGlobalProxySet;
    public boolean allowDeactivate;
    public int androidApiLevel;
    public int versionCode;
    public String versionName;
    public Set<String> apps;
    public Map<String, Integer> appsBlocked;
    public ArrayList<Long> userPresentTimes;
    /**
     * Defaults to false when the caller never sets it.
     */
    public boolean deviceAdmin = false;
    public boolean certificatesInstalled;
    public boolean batteryOptimized;
    public String defaultLauncher;
    public String telephoneNumber;
    public boolean permissionsUsage;
    public boolean permissionsOverlay;
    public boolean permissionsAccessibility;
    public ArrayList<UsageData> usageData;
    public String firebaseToken;

    /**
     * One usage span per package; the three times are longs whose units come from whoever builds
     * the entry.
     */
    public static class UsageData {

        public UsageData(long startTime, long endTime, long totalForegroundTime, String packageName) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.totalForegroundTime = totalForegroundTime;
            this.packageName = packageName;
        }

        public long startTime;
        public long endTime;
        public long totalForegroundTime;
        public String packageName;

    }

}
