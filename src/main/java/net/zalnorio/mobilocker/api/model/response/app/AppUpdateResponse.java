package net.zalnorio.mobilocker.api.model.response.app;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to sendAppUpdate. Most settings arrive as strings, so callers parse them, and any key
 * missing from the reply is left null.
 */
public class AppUpdateResponse {

    public ArrayList<App> appData;
    public String androidSyncInterval;
    public String androidTamperingDetection;
    public String androidTamperingDetectionReset;
    public String androidBlockScreenshot;
    public String androidBlockInstallUnknownSources;
    public String androidBlockDebuggingFeatures;
    public String androidAllowAdb;
    public String androidBlockConfigWifi;
    public String androidAllowTimeChange;
    public String androidAllowTethering;
    public String androidAllowFactoryReset;
    public String androidAllowSafeMode;
    public String androidBlockDisableDeviceAdmin;
    public String androidForceDisableDeviceAdmin;
    public String androidBlockAllowMultipleUsers;
    public String androidAllowScreenPinning;
    public String androidGlobalBypassMinutes;
    public String androidAllowMultipleUsers;
    public String androidAllowTimeLimitBypass;
    public String androidEnableGlobalProxy;
    public String androidEnableGlobalProxyPort;
    public String androidEnableGlobalProxyPac;
    public String androidInstallCertificateUrl1;
    public String androidInstallCertificateFilename1;
    public String androidInstallCertificateName1;
    public String androidInstallCertificateUrl2;
    public String androidInstallCertificateFilename2;
    public String androidInstallCertificateName2;
    public String androidInstallCertificateUrl3;
    public String androidInstallCertificateFilename3;
    public String androidInstallCertificateName3;
    public String remoteLogging;
    public String androidShowRecoveryCode;
    public String enableLockService;
    public String enableToggleLockService;
    public String enableLockNewAppInstall;
    public String enableSamsungKnoxAppLock;
    public String enableServerForceLock;
    public String enableCameraAccessPerApp;
    /**
     * The JSON key is "install_camera", not the field name, so renaming this field leaves the
     * mapping intact.
     */
    @SerializedName(value = "install_camera")
    public String cameraStatus;
    public String email;
    public String companyClassName;
    public String companyClassDescription;
    public String deviceOwnerUrl;
    public String deviceOwnerSha1;
    public String deviceOwnerSha256;
    public String androidBrowserLogin;
    public String androidBrowserLoginUsername;
    public String androidBrowserLoginPassword;
    public String elmKey;
    public ArrayList<Release> releases;
    /**
     * A primitive boolean, so a missing key reads as false.
     */
    public boolean deleted;

    /**
     * Per-app entry in appData; a missing status or dailyLimitSec reads as 0.
     */
    public static class App {
        public String packagename;
        public int status;
        public int dailyLimitSec;
    }

    /**
     * Channel values in JSON are lowercase; any other string leaves channel null.
     */
    public enum ReleaseChannel {
        @SerializedName("alpha") ALPHA,
        @SerializedName("beta") BETA,
        @SerializedName("stable") STABLE
    }

    public static class Release {
        public ReleaseChannel channel;
        public String version;
        public String url;
    }
}
