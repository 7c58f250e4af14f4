/*
 * Body for creating an expediente. The constructor takes no trip type and sets tipo_viaje to
 * local, which stays unless a caller overwrites the public field.
 */
package pe.cyvorio.rindeboleta.api;

public class CreateExpedienteRequest {
    public int userId;
    public String titulo;
    public String descripcion;
    public String tipo_viaje;

    public CreateExpedienteRequest(int userId, String titulo, String descripcion) {
        this.userId = userId;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.tipo_viaje = "local";
    }
}
