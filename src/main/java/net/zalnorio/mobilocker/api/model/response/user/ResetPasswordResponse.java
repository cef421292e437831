package net.zalnorio.mobilocker.api.model.response.user;

/**
 * Reply to forgotPassword: success is 1 when the reset went out; error 2 means an unknown email.
 */
public class ResetPasswordResponse {

    public int success;
    public int error;
}
