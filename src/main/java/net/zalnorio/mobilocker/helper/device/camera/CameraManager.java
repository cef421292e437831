package net.zalnorio.mobilocker.helper.device.camera;

import android.content.Context;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.api.model.response.app.CameraSettingsResponse;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.pref.PrefUtils;

import java.util.Arrays;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the device's camera settings from the server into Constants.cameraAllowed and
 * Constants.whitelistCamera (stored for the next start), and blocks the camera through the
 * device admin when it is not allowed and not handled per app.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    public static void applyCameraRules(Context context) {
        if (Constants.uuid.isEmpty()) {
            return;
        }
        ApiClient.getClient().create(AppInterface.class).getCameraSettings(Constants.uuid)
                .enqueue(new Callback<CameraSettingsResponse>() {
                    @Override
                    public void onResponse(Call<CameraSettingsResponse> call, Response<CameraSettingsResponse> response) {
                        CameraSettingsResponse settings = response.body();
                        if (settings == null) {
                            return;
                        }
                        Constants.cameraAllowed = settings.cameraAllowed;
                        if (settings.whitelistCamera != null) {
                            CameraApps.populateCameraApps(new HashSet<>(Arrays.asList(settings.whitelistCamera)));
                            PrefUtils.prefs(context).edit().putStringSet(context.getString(R.string.pref_key_camera_allowed_apps),
                                    new HashSet<>(Arrays.asList(settings.whitelistCamera))).apply();
                        }
                        try {
                            if (Constants.devicePolicyManager.isAdminActive(Constants.adminMobiLocker) && !Constants.CAMERA_ACCESS_PER_APP) {
                                Constants.devicePolicyManager.setCameraDisabled(Constants.adminMobiLocker, !settings.cameraAllowed);
                            }
                        } catch (SecurityException e) {
                            Logger.log(TAG, e);
                        }
                    }

                    @Override
                    public void onFailure(Call<CameraSettingsResponse> call, Throwable t) {
                        Logger.log(TAG, "Camera settings not fetched: " + t);
                    }
                });
    }
}
