/*
 * Signing body pairing a document id with the user's PIN, shared by both signing calls.
 */
package pe.cyvorio.rindeboleta.api;

public class FirmaRequest {
    public int documentoId;
    public String pin;

    public FirmaRequest(int documentoId, String pin) {
        this.documentoId = documentoId;
        this.pin = pin;
    }
}
