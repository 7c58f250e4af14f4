/*
 * List reply of expedientes as plain summary rows, separate from the local Expediente entity; the
 * amount, like the date, is kept as a String.
 */
package pe.cyvorio.rindeboleta.api;

import java.util.List;

public class ExpedientesResponse {
    public boolean success;
    public String message;
    public List<ExpedienteApi> data;

    public static class ExpedienteApi {
        public int id;
        public String uuid;
        public String titulo;
        public String fecha;
        public String estado;
        public String codigo;
        public String monto;
    }
}
