/*
 * Body naming the boleta to delete by its id.
 */
package pe.cyvorio.rindeboleta.api;

public class DeleteBoletaRequest {
    public int id;

    public DeleteBoletaRequest(int id) {
        this.id = id;
    }
}
