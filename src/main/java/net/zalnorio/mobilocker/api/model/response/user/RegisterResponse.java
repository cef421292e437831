package net.zalnorio.mobilocker.api.model.response.user;

/**
 * Reply to register; email and password are handed to the login screen.
 */
public class RegisterResponse {

    public boolean success;
    public String email;
    public String password;
}
