/*
 * Holds one document's fields as public mutable values. Both argument constructors derive firmado
 * from estado ignoring case, so "Firmado" gives true and "pendiente" or null gives false; the
 * five-argument form sets monto and periodo to empty strings, while the no-argument form leaves
 * every field null or false.
 */
package pe.cyvorio.rindeboleta.db;

public class Documento {

    public int id;

    public String serverId;
    public String titulo;
    public String tipo;
    public String fecha;
    public String estado;

    public boolean firmado;

    public String monto;
    public String periodo;

    public Documento() {}

    /**
     * id is left at 0 by both argument constructors.
     */
    public Documento(String serverId, String titulo, String tipo, String fecha, String estado) {
        this.serverId = serverId;
        this.titulo = titulo;
        this.tipo = tipo;
        this.fecha = fecha;
        this.estado = estado;
        this.firmado = "firmado".equalsIgnoreCase(estado);
        this.monto = "";
        this.periodo = "";
    }

    public Documento(String serverId, String titulo, String tipo, String fecha, String estado, String monto, String periodo) {
        this.serverId = serverId;
        this.titulo = titulo;
        this.tipo = tipo;
        this.fecha = fecha;
        this.estado = estado;
        this.firmado = "firmado".equalsIgnoreCase(estado);
        this.monto = monto;
        this.periodo = periodo;
    }
}
