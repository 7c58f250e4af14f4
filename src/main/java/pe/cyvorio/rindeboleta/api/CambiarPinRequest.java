/*
 * Body for a PIN change, carrying the user id, the current PIN and the new PIN.
 */
package pe.cyvorio.rindeboleta.api;

public class CambiarPinRequest {
    public int userId;
    public String currentPin;
    public String newPin;

    public CambiarPinRequest(int userId, String currentPin, String newPin) {
        this.userId = userId;
        this.currentPin = currentPin;
        this.newPin = newPin;
    }
}
