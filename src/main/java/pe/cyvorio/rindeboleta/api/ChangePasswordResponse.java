/*
 * Password change reply with only a success flag and a message.
 */
package pe.cyvorio.rindeboleta.api;

public class ChangePasswordResponse {
    public boolean success;
    public String message;
}
