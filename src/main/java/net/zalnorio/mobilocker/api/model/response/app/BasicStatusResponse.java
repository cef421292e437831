package net.zalnorio.mobilocker.api.model.response.app;

/**
 * Plain status reply of the app/ calls.
 */
public class BasicStatusResponse {

    public boolean success;
}
