package pe.cyvorio.rindeboleta.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's local database. Room's annotation processor is not run: AppDatabase_Impl, which
 * Room.databaseBuilder looks up by name, is kept by hand like the DAO implementations.
 */
@Database(entities = {Boleta.class, Documento.class, Expediente.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase INSTANCE;

    public abstract BoletaDao boletaDao();

    public abstract DocumentoDao documentoDao();

    public abstract ExpedienteDao expedienteDao();

    /**
     * One instance per process. Its DAOs block, so they are called off the main thread.
     */
    public static AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "rindeboleta.db").build();
                }
            }
        }
        return INSTANCE;
    }
}
