/*
 * Attendance mark body: user, mark type, GPS position with its precision and an out-of-range flag.
 * With no SerializedName, the field names are the JSON keys.
 */
package pe.cyvorio.rindeboleta.api;

public class AsistenciaRequest {
    public int userId;
    public String tipo;
    public double latitud;
    public double longitud;
    public double precision;
    public boolean fuera_rango;

    public AsistenciaRequest(int userId, String tipo, double latitud, double longitud, double precision, boolean fuera_rango) {
        this.userId = userId;
        this.tipo = tipo;
        this.latitud = latitud;
        this.longitud = longitud;
        this.precision = precision;
        this.fuera_rango = fuera_rango;
    }
}
