package net.zalnorio.mobilocker.api;

import net.zalnorio.mobilocker.api.model.request.app.AppUpdateRequest;
import net.zalnorio.mobilocker.api.model.response.app.AppUpdateResponse;
import net.zalnorio.mobilocker.api.model.response.app.BasicStatusResponse;
import net.zalnorio.mobilocker.api.model.response.app.CameraSettingsResponse;
import net.zalnorio.mobilocker.api.model.response.app.ProxyExclusionResponse;
import net.zalnorio.mobilocker.api.model.response.app.VpnSettingsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints under the "app/" path; each method returns a Call that runs only when
 * executed or enqueued by the caller.
 */
public interface AppInterface {

    @Headers("Content-Type: application/json")
    @GET("app/deactivation_enabled/{device_id}")
    Call<BasicStatusResponse> deactivationEnabled(@Path(value = "device_id") String deviceId);

    @Headers("Content-Type: application/json")
    @GET("app/vpn_restrictions_disabled/{device_id}")
    Call<BasicStatusResponse> vpnRestrictionsDisabled(@Path(value = "device_id") String deviceId);

    @Headers("Content-Type: application/json")
    @GET("app/global_proxy_bypass_enabled/{device_id}")
    Call<BasicStatusResponse> globalProxyBypassEnabled(@Path(value = "device_id") String deviceId);

    @Headers("Content-Type: application/json")
    @GET("app/global_proxy_setup_failed/{device_id}")
    Call<BasicStatusResponse> globalProxySetupFailed(@Path(value = "device_id") String deviceId);

    @FormUrlEncoded
    @POST("app/request_unblock/{device_id}")
    Call<BasicStatusResponse> requestUnblock(@Path(value = "device_id") String deviceId,
                                             @Field(value = "reason") String reason,
                                             @Field(value = "packagename") String packageName,
                                             @Field(value = "appname") String appName,
                                             @Field(value = "description") String description);

    /**
     * Coordinates and readings are sent as strings, so the caller decides their format; the server
     * gets them exactly as passed.
     */
    @FormUrlEncoded
    @POST("app/update_location/{device_id}")
    Call<BasicStatusResponse> updateLocation(@Path(value = "device_id")String deviceId,
                                             @Field(value = "datetime") String datetime,
                                             @Field(value = "lat") String latitude,
                                             @Field(value = "lng") String longitude,
                                             @Field(value = "accuracy") String accuracy,
                                             @Field(value = "bearing") String bearing,
                                             @Field(value = "speed") String speed);

    /**
     * These notifications return Void: their answer is not read, and Retrofit closes the body.
     */
    @POST("app/deviceadmingained/{uuid}")
    Call<Void> notifyDeviceAdminGained(@Path(value = "uuid") String uuid);

    @POST("app/deviceadminlost/{uuid}")
    Call<Void> notifyDeviceAdminLost(@Path(value = "uuid") String uuid);

    @POST("app/attempt_enable_multiple_users/{uuid}")
    Call<Void> notifyEnableMultipleUsers(@Path(value = "uuid") String uuid);

    @FormUrlEncoded
    @POST("app/browser_history_report/{device_id}")
    Call<BasicStatusResponse> browserHistoryReport(@Path(value = "device_id") String deviceId,
                                                   @Field(value = "result") String result);

    /**
     * The reason string is the raw request body, converted by whatever converter the Retrofit
     * instance has for String.
     */
    @POST("app/tampering_detected/{uuid}")
    Call<Void> notifyTamperingDetected(@Path(value = "uuid") String uuid, @Body String reason);

    @Headers("Content-Type: application/json")
    @GET("app/get_vpn_settings/{device_id}")
    Call<VpnSettingsResponse> getVpnSettings(@Path(value = "device_id") String deviceId);

    @Headers("Content-Type: application/json")
    @GET("app/get_proxy_exclusion/{device_id}")
    Call<ProxyExclusionResponse> getProxyExclusion(@Path(value = "device_id") String deviceId);

    @Headers("Content-Type: application/json")
    @GET("app/get_camera_settings/{device_id}")
    Call<CameraSettingsResponse> getCameraSettings(@Path(value = "device_id") String deviceId);

    /**
     * The JSON body comes from serializing AppUpdateRequest, so renaming its fields changes the
     * keys the server receives.
     */
    @POST("app/update")
    Call<AppUpdateResponse> sendAppUpdate(@Body AppUpdateRequest appUpdateRequest);

    /**
     * The same path segment is also used by notifyEnableMultipleUsers, but through POST; this GET
     * form expects a BasicStatusResponse.
     */
    @Headers("Content-Type: application/json")
    @GET("app/attempt_enable_multiple_users/{device_id}")
    Call<BasicStatusResponse> attemptEnableMultipleUsers(@Path(value = "device_id") String deviceId);

}
