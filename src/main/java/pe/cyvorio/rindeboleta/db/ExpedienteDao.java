/*
 * Room access to `expedientes`: insert returns the new row id, lookup by id, read all rows, update
 * by key.
 */
package pe.cyvorio.rindeboleta.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ExpedienteDao {
    @Insert long insert(Expediente ex);
    @Query("SELECT * FROM expedientes WHERE id = :id") Expediente getById(int id);
    @Query("SELECT * FROM expedientes") List<Expediente> getAll();
    @Update void update(Expediente ex);
}
