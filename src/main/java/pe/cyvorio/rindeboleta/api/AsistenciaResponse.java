/*
 * Reply to an attendance mark: a success flag, a message, and the stored record with its id, type,
 * time and workday date.
 */
package pe.cyvorio.rindeboleta.api;

public class AsistenciaResponse {
    public boolean success;
    public String message;
    public AsistenciaData data;

    public static class AsistenciaData {
        public int id;
        public String tipo;
        public String hora;
        public String fecha_jornada;
    }
}
