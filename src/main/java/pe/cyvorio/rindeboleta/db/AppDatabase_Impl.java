/*
 * Room database implementation behind AppDatabase: it creates the three tables, wires the
 * invalidation tracker and hands out one lazily built DAO implementation per type. Room calls
 * createOpenHelper while building the database. Its delegate creates the tables on first open and
 * records the open database on every open. Each DAO getter uses double-checked locking on this
 * instance with a volatile field, so concurrent first calls share one DAO.
 */
package pe.cyvorio.rindeboleta.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * What Room's annotation processor would generate for AppDatabase, kept by hand. The tables match
 * the columns the three *_Impl DAOs bind and read; an integer key of 0 is bound as NULL by their
 * inserts, so AUTOINCREMENT picks the new id.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile BoletaDao _boletaDao;

  private volatile DocumentoDao _documentoDao;

  private volatile ExpedienteDao _expedienteDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version; the last argument is the identity hash
    // that RoomOpenHelper stores on creation and checks on later opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names and types must stay as the DAO implementations bind and read them; booleans
        // such as sincronizado and firmado are stored as INTEGER NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `boletas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `expedienteId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `ruc` TEXT, `serie` TEXT, `numero` TEXT, `fecha` TEXT, `monto` TEXT, `moneda` TEXT, `razon_social` TEXT, `concepto` TEXT, `categoria_id` INTEGER NOT NULL, `archivo_path` TEXT, `sincronizado` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `documentos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT, `titulo` TEXT, `tipo` TEXT, `fecha` TEXT, `estado` TEXT, `firmado` INTEGER NOT NULL, `monto` TEXT, `periodo` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `expedientes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` TEXT, `titulo` TEXT, `codigo` TEXT, `fechaCreacion` TEXT, `estado` TEXT, `monto` TEXT, `sincronizado` INTEGER NOT NULL)");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `boletas`");
        _db.execSQL("DROP TABLE IF EXISTS `documentos`");
        _db.execSQL("DROP TABLE IF EXISTS `expedientes`");
      }

      // Nothing extra is seeded when the database file is first created.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open database for RoomDatabase and sets up the invalidation tracker on it
        // each time the file is opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, "rindeboleta-v1");
    // Uses the file name given to Room.databaseBuilder, rindeboleta.db.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names every table, so writes to any of them can invalidate observers.
    return new InvalidationTracker(this, "boletas", "documentos", "expedientes");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes run in one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `boletas`");
      _db.execSQL("DELETE FROM `documentos`");
      _db.execSQL("DELETE FROM `expedientes`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BoletaDao boletaDao() {
    // Double-checked: once the DAO exists, the volatile read skips the lock.
    if (_boletaDao == null) {
      synchronized (this) {
        if (_boletaDao == null) {
          _boletaDao = new BoletaDao_Impl(this);
        }
      }
    }
    return _boletaDao;
  }

  @Override
  public DocumentoDao documentoDao() {
    if (_documentoDao == null) {
      synchronized (this) {
        if (_documentoDao == null) {
          _documentoDao = new DocumentoDao_Impl(this);
        }
      }
    }
    return _documentoDao;
  }

  @Override
  public ExpedienteDao expedienteDao() {
    if (_expedienteDao == null) {
      synchronized (this) {
        if (_expedienteDao == null) {
          _expedienteDao = new ExpedienteDao_Impl(this);
        }
      }
    }
    return _expedienteDao;
  }
}
