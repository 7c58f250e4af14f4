/*
 * Room data access for the boletas table: an insert, an update, and three reads. The reads return
 * the unsynchronised rows, all rows newest first, or one expense report's rows newest first.
 */
package pe.cyvorio.rindeboleta.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface BoletaDao {
    @Insert void insert(Boleta boleta);
    /**
     * Matches the row by primary key `id`.
     */
    @Update void update(Boleta boleta);
    @Query("SELECT * FROM boletas WHERE sincronizado = 0") List<Boleta> getPendientes();
    @Query("SELECT * FROM boletas ORDER BY id DESC") List<Boleta> getAll();
    @Query("SELECT * FROM boletas WHERE expedienteId = :expedienteId ORDER BY id DESC") List<Boleta> getAllByExpediente(int expedienteId);
}
