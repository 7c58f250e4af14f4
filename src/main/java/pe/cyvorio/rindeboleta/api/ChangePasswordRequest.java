package pe.cyvorio.rindeboleta.api;

/**
 * The server changes the password only when currentPassword matches the stored one.
 */
public class ChangePasswordRequest {
    public int userId;
    public String currentPassword;
    public String newPassword;

    public ChangePasswordRequest(int userId, String currentPassword, String newPassword) {
        this.userId = userId;
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
