package net.zalnorio.mobilocker.helper.app;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import net.zalnorio.mobilocker.helper.debug.Logger;

public class AppIconHelper {
    private static final String TAG = "AppIconHelper";

    /**
     * Returns null when the package is missing or the icon cannot be loaded.
     */
    public static Drawable getAppIcon(PackageManager packageManager, String packageName) {
        Drawable icon = null;
        try {
            icon = packageManager.getApplicationIcon(packageName);
        } catch (Exception e) {
            Logger.log(TAG, e);
        }
        return icon;
    }
}
