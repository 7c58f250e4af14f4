package pe.cyvorio.rindeboleta.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "expedientes")
public class Expediente {
    @PrimaryKey(autoGenerate = true) public int id;
    public String serverId, titulo, codigo, fechaCreacion, estado, monto;
    public boolean sincronizado;
    public Expediente(String serverId, String titulo, String codigo, String fechaCreacion, String estado) {
        this.serverId = serverId; this.titulo = titulo; this.codigo = codigo;
        // Objects built here start with sincronizado true and monto null.
        this.fechaCreacion = fechaCreacion; this.estado = estado; this.sincronizado = true;
    }
}
