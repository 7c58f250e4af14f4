/*
 * Username and password pair for a login request, set once by the constructor.
 */
package pe.cyvorio.rindeboleta.api;

public class LoginRequest {
    public String username;
    public String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
