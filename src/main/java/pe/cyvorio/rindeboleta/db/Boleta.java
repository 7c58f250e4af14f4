package pe.cyvorio.rindeboleta.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Receipt of an expense report. `id` stays 0 until insert, when the database assigns it. Gson
 * posts this object as the body of save-expense-item.php and update-expense-item.php, so the field
 * names are also the server's keys.
 */
@Entity(tableName = "boletas")
public class Boleta {
    @PrimaryKey(autoGenerate = true) public int id;
    public int expedienteId, userId;
    public String ruc, serie, numero, fecha, monto, moneda, razon_social, concepto;
    public int categoria_id;
    public String archivo_path;
    public boolean sincronizado;
}
