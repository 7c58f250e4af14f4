/*
 * Result of a PDF or image upload: receipt fields read from the file, all as strings, plus the
 * server-side temporary path of the upload.
 */
package pe.cyvorio.rindeboleta.api;

public class OcrResponse {
    public boolean success;
    public String message;
    public OcrData data;

    public static class OcrData {
        public String razon_social;
        public String ruc;
        public String serie;
        public String numero;
        public String fecha;
        public String monto;
        public String moneda;
        public String temp_path; // Ruta del archivo temporal en el servidor
    }
}
