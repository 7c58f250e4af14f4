/*
 * Items of one expediente. Each row holds its category id, receipt series and number, issuer RUC
 * and business name, date, concept, amount, currency and status, with the amount kept as a String.
 */
package pe.cyvorio.rindeboleta.api;

import java.util.List;

public class ItemsResponse {
    public boolean success;
    public String message;
    public List<ItemApi> data;

    public static class ItemApi {
        public int id;
        public int categoria_id;
        public String serie;
        public String numero;
        public String ruc;
        public String razon_social;
        public String fecha;
        public String concepto;
        public String monto;
        public String moneda;
        public String estado;
    }
}
