/*
 * Rejection body: which document, which user rejects it, and the written reason.
 */
package pe.cyvorio.rindeboleta.api;

public class RechazoRequest {
    public int documentoId;
    public int userId;
    public String motivo;

    public RechazoRequest(int documentoId, int userId, String motivo) {
        this.documentoId = documentoId;
        this.userId = userId;
        this.motivo = motivo;
    }
}
