package net.zalnorio.mobilocker.api;

import net.zalnorio.mobilocker.api.model.response.user.LoginResponse;
import net.zalnorio.mobilocker.api.model.response.user.RegisterResponse;
import net.zalnorio.mobilocker.api.model.response.user.ResetPasswordResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit endpoints under the "user/" path: login, registration and password reset.
 */
public interface UserInterface {

    /**
     * profile is null unless the login goes through a Google account; Retrofit leaves a null
     * field out of the form.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<LoginResponse> login(@Field(value = "email") String email,
                              @Field(value = "profile") String profile,
                              @Field(value = "password") String password,
                              @Field(value = "model") String model,
                              @Field(value = "manufacturer") String manufacturer,
                              @Field(value = "idcompany") String idCompany);

    @FormUrlEncoded
    @POST("user/register")
    Call<RegisterResponse> register(@Field(value = "action") String action,
                                    @Field(value = "firstname") String firstname,
                                    @Field(value = "lastname") String lastname,
                                    @Field(value = "email") String email,
                                    @Field(value = "password") String password,
                                    @Field(value = "username") String username,
                                    @Field(value = "appcompanyid") String appCompanyId);

    @FormUrlEncoded
    @POST("user/forgot_password")
    Call<ResetPasswordResponse> forgotPassword(@Field(value = "action") String action,
                                               @Field(value = "email") String email);

}
