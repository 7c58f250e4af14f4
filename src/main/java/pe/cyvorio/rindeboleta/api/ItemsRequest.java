/*
 * Body naming an expediente by id, used both to list and to submit its items.
 */
package pe.cyvorio.rindeboleta.api;

public class ItemsRequest {
    public int expedienteId;

    public ItemsRequest(int expedienteId) {
        this.expedienteId = expedienteId;
    }
}
