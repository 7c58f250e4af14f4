/*
 * Body carrying only a user id, used by the stats and expediente list calls.
 */
package pe.cyvorio.rindeboleta.api;

public class DashboardStatsRequest {
    public int userId;

    public DashboardStatsRequest(int userId) {
        this.userId = userId;
    }
}
