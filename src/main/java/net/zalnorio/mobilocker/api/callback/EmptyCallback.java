package net.zalnorio.mobilocker.api.callback;

import net.zalnorio.mobilocker.helper.debug.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A callback for calls whose answer nobody reads; a failure is only logged.
 */
public class EmptyCallback<T> implements Callback<T> {

    private static final String TAG = "EmptyCallback";

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Logger.log(TAG, "Server update failed: " + t.getMessage());
    }
}
