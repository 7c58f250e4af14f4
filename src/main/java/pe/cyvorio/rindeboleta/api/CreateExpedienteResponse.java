/*
 * Reply to expediente creation, returning the new record's id, code and title.
 */
package pe.cyvorio.rindeboleta.api;

public class CreateExpedienteResponse {
    public boolean success;
    public String message;
    public ExpedienteData data;

    public static class ExpedienteData {
        public int id;
        public String codigo;
        public String titulo;
    }
}
