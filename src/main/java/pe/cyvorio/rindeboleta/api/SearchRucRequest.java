/*
 * Body carrying the RUC number to look up, as a string.
 */
package pe.cyvorio.rindeboleta.api;

public class SearchRucRequest {
    public String ruc;

    public SearchRucRequest(String ruc) {
        this.ruc = ruc;
    }
}
