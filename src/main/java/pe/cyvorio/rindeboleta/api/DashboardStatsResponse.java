/*
 * Dashboard counters reply: expedientes, signed boletas, documents and pending boletas, each an
 * int that is 0 if its key is missing.
 */
package pe.cyvorio.rindeboleta.api;

public class DashboardStatsResponse {
    public boolean success;
    public String message;
    public StatsData data;

    public static class StatsData {
        public int expedientes_count;
        public int boletas_firmadas_count;
        public int documentos_count;
        public int boletas_pendientes_count;
    }
}
