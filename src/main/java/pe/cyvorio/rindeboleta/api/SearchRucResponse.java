/*
 * RUC lookup reply with the registered business name and its status.
 */
package pe.cyvorio.rindeboleta.api;

public class SearchRucResponse {
    public boolean success;
    public String message;
    public RucData data;

    public static class RucData {
        public String razon_social;
        public String estado;
    }
}
