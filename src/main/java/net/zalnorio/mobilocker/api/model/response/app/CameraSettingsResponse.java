package net.zalnorio.mobilocker.api.model.response.app;

/**
 * Camera settings of a device: whether the camera is allowed and the apps allowed to use it
 * (kept in Constants.cameraAllowed and Constants.whitelistCamera).
 */
public class CameraSettingsResponse {

    public boolean cameraAllowed;
    public String[] whitelistCamera;
}
