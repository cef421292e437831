package net.zalnorio.mobilocker.helper.device.camera;

import net.zalnorio.mobilocker.helper.Constants;

import java.util.Set;

/**
 * The apps allowed to use the camera while the camera is otherwise blocked.
 */
public class CameraApps {

    public static void populateCameraApps(Set<String> allowedApps) {
        if (allowedApps != null) {
            Constants.whitelistCamera = allowedApps.toArray(new String[0]);
        }
    }
}
