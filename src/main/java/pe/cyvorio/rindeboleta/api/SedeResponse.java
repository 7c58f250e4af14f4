/*
 * Site and shift data for attendance. It holds the site's coordinates and tolerance radius,
 * vacation, rest and leave flags, and today's shift with its entry and exit windows and whether
 * each mark is allowed. It also records what the user has already marked today.
 */
package pe.cyvorio.rindeboleta.api;

public class SedeResponse {
    public boolean success;
    public String message;
    public SedeData data;

    public static class SedeData {
        public int id;
        public String nombre;
        public double latitud;
        public double longitud;
        /**
         * Radius in meters around latitud and longitud; its name is the JSON key because no
         * SerializedName is used.
         */
        public int radio_tolerancia_metros;
        public boolean es_vacaciones;
        public boolean es_descanso;
        public boolean es_licencia;
        public TurnoData turno;
        public AsistenciaHoyData asistencia_hoy;
    }

    public static class TurnoData {
        public int id;
        public String nombre;
        public String hora_entrada;
        public String hora_salida;
        public String ventana_entrada_inicio;
        public String ventana_entrada_fin;
        public String ventana_salida_inicio;
        public String ventana_salida_fin;
        public int minutos_antes_entrada;
        public int minutos_despues_entrada;
        public int minutos_antes_salida;
        public int minutos_despues_salida;
        public String estado_entrada;
        public String estado_salida;
        public String mensaje_entrada;
        public String mensaje_salida;
        public boolean puede_marcar_entrada;
        public boolean puede_marcar_salida;
        /**
         * Set for a shift that crosses into the next day, so its exit can fall on the following
         * date.
         */
        public boolean cruce_dia;
    }

    public static class AsistenciaHoyData {
        public boolean ya_marco_entrada;
        public boolean ya_marco_salida;
        public String hora_entrada;
        public String hora_salida;
    }
}
