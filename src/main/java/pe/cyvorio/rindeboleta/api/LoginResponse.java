/*
 * Login reply carrying the auth token, user id and display name.
 */
package pe.cyvorio.rindeboleta.api;

public class LoginResponse {
    public boolean success;
    public String message;
    public UserData data;

    public static class UserData {
        public String token;
        public int userId;
        public String name;
    }
}
