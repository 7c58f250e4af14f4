/*
 * Reply holding only whether the user has a PIN set.
 */
package pe.cyvorio.rindeboleta.api;

public class TienePinResponse {
    public boolean hasPin;
}
