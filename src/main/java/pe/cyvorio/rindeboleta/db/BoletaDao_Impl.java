/*
 * Stores and reads Boleta records in the `boletas` table of a Room database, implementing
 * BoletaDao. The constructor builds one insertion adapter and one update adapter against the
 * shared `__db`, and insert and update each run their adapter inside a transaction. The three read
 * methods follow one pattern: acquire a pooled query, run it, look up column indices by name, copy
 * each cursor row into a new Boleta, then close the cursor and release the query in a finally
 * block. The positional bind indices in both adapters must stay in step with the column order of
 * their SQL strings.
 */
package pe.cyvorio.rindeboleta.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BoletaDao_Impl implements BoletaDao {
  // Shared by every method; both adapters are bound to it, so all reads and writes go through the
  // same database and its transaction state.
  private final RoomDatabase __db;

  // Built once and reused for each insert; it compiles its statement from createQuery and fills it
  // through bind.
  private final EntityInsertionAdapter<Boleta> __insertionAdapterOfBoleta;

  // Built once and reused for each update; its bind also supplies the WHERE key, so it binds one
  // more value than the insert adapter.
  private final EntityDeletionOrUpdateAdapter<Boleta> __updateAdapterOfBoleta;

  // Only builds the two adapters; no SQL runs until insert or update is called.
  public BoletaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBoleta = new EntityInsertionAdapter<Boleta>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid, while any
        // other id is stored as given: a new Boleta with id 0 gets a fresh id, but one with id 7
        // is written as row 7. OR ABORT means a clash such as an existing id 7 stops the statement
        // with an error instead of replacing the row.
        return "INSERT OR ABORT INTO `boletas` (`id`,`expedienteId`,`userId`,`ruc`,`serie`,`numero`,`fecha`,`monto`,`moneda`,`razon_social`,`concepto`,`categoria_id`,`archivo_path`,`sincronizado`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Boleta value) {
        // Indices 1 to 14 follow the column list in createQuery one for one; moving a column in
        // either place would write values into the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.expedienteId);
        stmt.bindLong(3, value.userId);
        // Each nullable string is bound as SQL NULL when absent, so bindString only ever receives
        // non-null values and a missing field stays NULL in the row.
        if (value.ruc == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ruc);
        }
        if (value.serie == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.serie);
        }
        if (value.numero == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.numero);
        }
        if (value.fecha == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.fecha);
        }
        // monto is kept as text, so whatever string the Boleta holds is stored unchanged and never
        // parsed as a number here.
        if (value.monto == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.monto);
        }
        if (value.moneda == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.moneda);
        }
        if (value.razon_social == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.razon_social);
        }
        if (value.concepto == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.concepto);
        }
        // categoria_id is bound straight as a number with no null branch, unlike the string
        // columns around it.
        stmt.bindLong(12, value.categoria_id);
        if (value.archivo_path == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.archivo_path);
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the read methods turn
        // any nonzero value back into true.
        final int _tmp = value.sincronizado ? 1 : 0;
        stmt.bindLong(14, _tmp);
      }
    };
    this.__updateAdapterOfBoleta = new EntityDeletionOrUpdateAdapter<Boleta>(__db) {
      @Override
      protected String createQuery() {
        // Every column, including id, is rewritten for the row whose id matches the last
        // placeholder. If no row has that id, nothing changes and no error is raised; a constraint
        // clash aborts the statement.
        return "UPDATE OR ABORT `boletas` SET `id` = ?,`expedienteId` = ?,`userId` = ?,`ruc` = ?,`serie` = ?,`numero` = ?,`fecha` = ?,`monto` = ?,`moneda` = ?,`razon_social` = ?,`concepto` = ?,`categoria_id` = ?,`archivo_path` = ?,`sincronizado` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Boleta value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.expedienteId);
        stmt.bindLong(3, value.userId);
        if (value.ruc == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ruc);
        }
        if (value.serie == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.serie);
        }
        if (value.numero == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.numero);
        }
        if (value.fecha == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.fecha);
        }
        if (value.monto == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.monto);
        }
        if (value.moneda == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.moneda);
        }
        if (value.razon_social == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.razon_social);
        }
        if (value.concepto == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.concepto);
        }
        stmt.bindLong(12, value.categoria_id);
        if (value.archivo_path == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.archivo_path);
        }
        final int _tmp = value.sincronizado ? 1 : 0;
        stmt.bindLong(14, _tmp);
        // The WHERE key repeats value.id from index 1, so the id column is set to the value it
        // already has and the row keeps its key.
        stmt.bindLong(15, value.id);
      }
    };
  }

  @Override
  public void insert(final Boleta boleta) {
    // Room rejects this blocking call when it is made inside a suspending transaction, before any
    // work starts.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction: setTransactionSuccessful is reached only if the
    // insert returns normally, and endTransaction in the finally block then commits, or rolls back
    // if an exception skipped the success mark.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBoleta.insert(boleta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Boleta boleta) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here, so updating a Boleta
      // whose id is not in the table succeeds silently with zero rows changed.
      __updateAdapterOfBoleta.handle(boleta);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the rows stored with sincronizado false (0). There is no ORDER BY, so callers must not
  // rely on the order of the list.
  @Override
  public List<Boleta> getPendientes() {
    final String _sql = "SELECT * FROM boletas WHERE sincronizado = 0";
    // The query takes zero arguments; it comes from Room's pool and must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is used as returned, without being copied, and with no cancellation signal, so
    // the call blocks until SQLite produces it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop; a column missing from the
      // table makes getColumnIndexOrThrow throw instead of reading a wrong position.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExpedienteId = CursorUtil.getColumnIndexOrThrow(_cursor, "expedienteId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRuc = CursorUtil.getColumnIndexOrThrow(_cursor, "ruc");
      final int _cursorIndexOfSerie = CursorUtil.getColumnIndexOrThrow(_cursor, "serie");
      final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
      final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
      final int _cursorIndexOfRazonSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "razon_social");
      final int _cursorIndexOfConcepto = CursorUtil.getColumnIndexOrThrow(_cursor, "concepto");
      final int _cursorIndexOfCategoriaId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoria_id");
      final int _cursorIndexOfArchivoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "archivo_path");
      final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
      // The list is sized from the row count; with no matching rows the loop never runs and an
      // empty list is returned, never null.
      final List<Boleta> _result = new ArrayList<Boleta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Boleta _item;
        _item = new Boleta();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.expedienteId = _cursor.getInt(_cursorIndexOfExpedienteId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        // The isNull check keeps a NULL column as a null field instead of passing it to getString.
        if (_cursor.isNull(_cursorIndexOfRuc)) {
          _item.ruc = null;
        } else {
          _item.ruc = _cursor.getString(_cursorIndexOfRuc);
        }
        if (_cursor.isNull(_cursorIndexOfSerie)) {
          _item.serie = null;
        } else {
          _item.serie = _cursor.getString(_cursorIndexOfSerie);
        }
        if (_cursor.isNull(_cursorIndexOfNumero)) {
          _item.numero = null;
        } else {
          _item.numero = _cursor.getString(_cursorIndexOfNumero);
        }
        if (_cursor.isNull(_cursorIndexOfFecha)) {
          _item.fecha = null;
        } else {
          _item.fecha = _cursor.getString(_cursorIndexOfFecha);
        }
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _item.monto = null;
        } else {
          _item.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        if (_cursor.isNull(_cursorIndexOfMoneda)) {
          _item.moneda = null;
        } else {
          _item.moneda = _cursor.getString(_cursorIndexOfMoneda);
        }
        if (_cursor.isNull(_cursorIndexOfRazonSocial)) {
          _item.razon_social = null;
        } else {
          _item.razon_social = _cursor.getString(_cursorIndexOfRazonSocial);
        }
        if (_cursor.isNull(_cursorIndexOfConcepto)) {
          _item.concepto = null;
        } else {
          _item.concepto = _cursor.getString(_cursorIndexOfConcepto);
        }
        _item.categoria_id = _cursor.getInt(_cursorIndexOfCategoriaId);
        if (_cursor.isNull(_cursorIndexOfArchivoPath)) {
          _item.archivo_path = null;
        } else {
          _item.archivo_path = _cursor.getString(_cursorIndexOfArchivoPath);
        }
        final int _tmp;
        // Any nonzero stored value reads as true, matching the 1/0 written by the adapters.
        _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
        _item.sincronizado = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exception alike, so the cursor is always closed and the pooled
      // query returned.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row, highest id first: stored ids 3, 7 and 5 come back as 7, 5, 3. Row mapping
  // matches getPendientes.
  @Override
  public List<Boleta> getAll() {
    final String _sql = "SELECT * FROM boletas ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExpedienteId = CursorUtil.getColumnIndexOrThrow(_cursor, "expedienteId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRuc = CursorUtil.getColumnIndexOrThrow(_cursor, "ruc");
      final int _cursorIndexOfSerie = CursorUtil.getColumnIndexOrThrow(_cursor, "serie");
      final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
      final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
      final int _cursorIndexOfRazonSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "razon_social");
      final int _cursorIndexOfConcepto = CursorUtil.getColumnIndexOrThrow(_cursor, "concepto");
      final int _cursorIndexOfCategoriaId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoria_id");
      final int _cursorIndexOfArchivoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "archivo_path");
      final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
      final List<Boleta> _result = new ArrayList<Boleta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Boleta _item;
        _item = new Boleta();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.expedienteId = _cursor.getInt(_cursorIndexOfExpedienteId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        if (_cursor.isNull(_cursorIndexOfRuc)) {
          _item.ruc = null;
        } else {
          _item.ruc = _cursor.getString(_cursorIndexOfRuc);
        }
        if (_cursor.isNull(_cursorIndexOfSerie)) {
          _item.serie = null;
        } else {
          _item.serie = _cursor.getString(_cursorIndexOfSerie);
        }
        if (_cursor.isNull(_cursorIndexOfNumero)) {
          _item.numero = null;
        } else {
          _item.numero = _cursor.getString(_cursorIndexOfNumero);
        }
        if (_cursor.isNull(_cursorIndexOfFecha)) {
          _item.fecha = null;
        } else {
          _item.fecha = _cursor.getString(_cursorIndexOfFecha);
        }
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _item.monto = null;
        } else {
          _item.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        if (_cursor.isNull(_cursorIndexOfMoneda)) {
          _item.moneda = null;
        } else {
          _item.moneda = _cursor.getString(_cursorIndexOfMoneda);
        }
        if (_cursor.isNull(_cursorIndexOfRazonSocial)) {
          _item.razon_social = null;
        } else {
          _item.razon_social = _cursor.getString(_cursorIndexOfRazonSocial);
        }
        if (_cursor.isNull(_cursorIndexOfConcepto)) {
          _item.concepto = null;
        } else {
          _item.concepto = _cursor.getString(_cursorIndexOfConcepto);
        }
        _item.categoria_id = _cursor.getInt(_cursorIndexOfCategoriaId);
        if (_cursor.isNull(_cursorIndexOfArchivoPath)) {
          _item.archivo_path = null;
        } else {
          _item.archivo_path = _cursor.getString(_cursorIndexOfArchivoPath);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
        _item.sincronizado = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Boleta> getAllByExpediente(final int expedienteId) {
    // Same mapping as getAll, restricted to one expedienteId and ordered by id descending.
    final String _sql = "SELECT * FROM boletas WHERE expedienteId = ? ORDER BY id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bind indices start at 1, so this fills the single ? in the WHERE clause.
    _statement.bindLong(_argIndex, expedienteId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExpedienteId = CursorUtil.getColumnIndexOrThrow(_cursor, "expedienteId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfRuc = CursorUtil.getColumnIndexOrThrow(_cursor, "ruc");
      final int _cursorIndexOfSerie = CursorUtil.getColumnIndexOrThrow(_cursor, "serie");
      final int _cursorIndexOfNumero = CursorUtil.getColumnIndexOrThrow(_cursor, "numero");
      final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfMoneda = CursorUtil.getColumnIndexOrThrow(_cursor, "moneda");
      final int _cursorIndexOfRazonSocial = CursorUtil.getColumnIndexOrThrow(_cursor, "razon_social");
      final int _cursorIndexOfConcepto = CursorUtil.getColumnIndexOrThrow(_cursor, "concepto");
      final int _cursorIndexOfCategoriaId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoria_id");
      final int _cursorIndexOfArchivoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "archivo_path");
      final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
      final List<Boleta> _result = new ArrayList<Boleta>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Boleta _item;
        _item = new Boleta();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.expedienteId = _cursor.getInt(_cursorIndexOfExpedienteId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        if (_cursor.isNull(_cursorIndexOfRuc)) {
          _item.ruc = null;
        } else {
          _item.ruc = _cursor.getString(_cursorIndexOfRuc);
        }
        if (_cursor.isNull(_cursorIndexOfSerie)) {
          _item.serie = null;
        } else {
          _item.serie = _cursor.getString(_cursorIndexOfSerie);
        }
        if (_cursor.isNull(_cursorIndexOfNumero)) {
          _item.numero = null;
        } else {
          _item.numero = _cursor.getString(_cursorIndexOfNumero);
        }
        if (_cursor.isNull(_cursorIndexOfFecha)) {
          _item.fecha = null;
        } else {
          _item.fecha = _cursor.getString(_cursorIndexOfFecha);
        }
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _item.monto = null;
        } else {
          _item.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        if (_cursor.isNull(_cursorIndexOfMoneda)) {
          _item.moneda = null;
        } else {
          _item.moneda = _cursor.getString(_cursorIndexOfMoneda);
        }
        if (_cursor.isNull(_cursorIndexOfRazonSocial)) {
          _item.razon_social = null;
        } else {
          _item.razon_social = _cursor.getString(_cursorIndexOfRazonSocial);
        }
        if (_cursor.isNull(_cursorIndexOfConcepto)) {
          _item.concepto = null;
        } else {
          _item.concepto = _cursor.getString(_cursorIndexOfConcepto);
        }
        _item.categoria_id = _cursor.getInt(_cursorIndexOfCategoriaId);
        if (_cursor.isNull(_cursorIndexOfArchivoPath)) {
          _item.archivo_path = null;
        } else {
          _item.archivo_path = _cursor.getString(_cursorIndexOfArchivoPath);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
        _item.sincronizado = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The list is empty because every field maps to a built-in column type (integer or text) without
  // a converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
