package net.zalnorio.mobilocker.api;

import net.zalnorio.mobilocker.BuildConfig;
import net.zalnorio.mobilocker.api.callback.EmptyCallback;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the server. The base URL is read from the system property
 * "mobilocker.base_url" (so the app can be pointed at a server on this machine), with
 * BuildConfig.BASE_URL as the default.
 */
public class ApiClient {

    public static final String BASE_URL_PROPERTY = "mobilocker.base_url";

    private static Retrofit retrofit = null;

    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, BuildConfig.BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Sends a notification to the server; the answer is not read.
     */
    public static <T> void updateServer(Call<T> call) {
        call.enqueue(new EmptyCallback<>());
    }
}
