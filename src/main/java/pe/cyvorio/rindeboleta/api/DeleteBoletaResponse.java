/*
 * Delete reply with a success flag and a message.
 */
package pe.cyvorio.rindeboleta.api;

public class DeleteBoletaResponse {
    public boolean success;
    public String message;
}
