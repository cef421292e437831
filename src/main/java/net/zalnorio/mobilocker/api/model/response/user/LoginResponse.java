package net.zalnorio.mobilocker.api.model.response.user;

/**
 * Reply to login; on success uuid holds the device id the app stores as "idgenerated".
 */
public class LoginResponse {

    public boolean success;
    public Uuid uuid;

    public static class Uuid {
        public String uuid;
    }
}
