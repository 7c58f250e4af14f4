/*
 * Stores and reads expediente records in the `expedientes` SQLite table through a Room database.
 * The constructor builds two statement adapters, one for insert and one for update, and both bind
 * the same eight entity fields in column order. insert and update each wrap their adapter call in
 * a transaction that is marked successful only if the call returns normally. getAll and getById
 * run SELECT queries, look up column positions by name, and map each row back into an Expediente,
 * restoring nulls and turning the stored integer flag into a boolean.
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
public final class ExpedienteDao_Impl implements ExpedienteDao {
  // Shared by both adapters and every query, so all transactions and cursors go through this one
  // database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Expediente> __insertionAdapterOfExpediente;

  private final EntityDeletionOrUpdateAdapter<Expediente> __updateAdapterOfExpediente;

  public ExpedienteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns an id of 0 into NULL, so an unsaved entity lets the database choose the
    // key, while any other id is stored as given. For example, id 0 is written as NULL and id 7 is
    // written as 7. With OR ABORT, a constraint conflict aborts the statement instead of replacing
    // the existing row.
    this.__insertionAdapterOfExpediente = new EntityInsertionAdapter<Expediente>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `expedientes` (`id`,`serverId`,`titulo`,`codigo`,`fechaCreacion`,`estado`,`monto`,`sincronizado`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Expediente entity) {
        // Position 1 fills the placeholder wrapped by nullif, so this is the value that gets
        // compared with 0.
        stmt.bindLong(1, entity.id);
        // Each nullable string is bound with bindNull when it is missing, so it is stored as SQL
        // NULL instead of being passed to bindString.
        if (entity.serverId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.serverId);
        }
        if (entity.titulo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.titulo);
        }
        if (entity.codigo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.codigo);
        }
        if (entity.fechaCreacion == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.fechaCreacion);
        }
        if (entity.estado == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.estado);
        }
        if (entity.monto == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.monto);
        }
        final int _tmp;
        // The boolean is stored as 1 or 0, and the read methods treat any nonzero value as true.
        _tmp = entity.sincronizado ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    // The SET list mirrors the insert columns, and a ninth parameter in the WHERE clause picks the
    // row by id. If no row has that id, the statement changes nothing.
    this.__updateAdapterOfExpediente = new EntityDeletionOrUpdateAdapter<Expediente>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `expedientes` SET `id` = ?,`serverId` = ?,`titulo` = ?,`codigo` = ?,`fechaCreacion` = ?,`estado` = ?,`monto` = ?,`sincronizado` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Expediente entity) {
        stmt.bindLong(1, entity.id);
        if (entity.serverId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.serverId);
        }
        if (entity.titulo == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.titulo);
        }
        if (entity.codigo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.codigo);
        }
        if (entity.fechaCreacion == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.fechaCreacion);
        }
        if (entity.estado == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.estado);
        }
        if (entity.monto == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, entity.monto);
        }
        final int _tmp;
        _tmp = entity.sincronizado ? 1 : 0;
        stmt.bindLong(8, _tmp);
        // The WHERE id comes from the same entity.id bound at position 1, so this method can never
        // move a row to a different key.
        stmt.bindLong(9, entity.id);
      }
    };
  }

  @Override
  public long insert(final Expediente expediente) {
    // Guards against running this blocking call inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the transaction back.
    try {
      // Returns the row id of the new row, which is how callers learn the key chosen for an entity
      // whose id was 0.
      final long _result = __insertionAdapterOfExpediente.insertAndReturnId(expediente);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Expediente expediente) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the entity and runs the UPDATE. The affected-row count is not passed back to the
      // caller.
      __updateAdapterOfExpediente.handle(expediente);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Expediente> getAll() {
    // Descending id order puts the most recently keyed rows first.
    final String _sql = "SELECT * FROM expedientes ORDER BY id DESC";
    // The statement comes from a shared pool with zero arguments, and it must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied into memory and no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop. A missing column throws here,
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
      final int _cursorIndexOfCodigo = CursorUtil.getColumnIndexOrThrow(_cursor, "codigo");
      final int _cursorIndexOfFechaCreacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaCreacion");
      final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
      // The list is sized to the row count. An empty table gives an empty list, never null.
      final List<Expediente> _result = new ArrayList<Expediente>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        final String _tmpTitulo;
        if (_cursor.isNull(_cursorIndexOfTitulo)) {
          _tmpTitulo = null;
        } else {
          _tmpTitulo = _cursor.getString(_cursorIndexOfTitulo);
        }
        final String _tmpCodigo;
        if (_cursor.isNull(_cursorIndexOfCodigo)) {
          _tmpCodigo = null;
        } else {
          _tmpCodigo = _cursor.getString(_cursorIndexOfCodigo);
        }
        final String _tmpFechaCreacion;
        if (_cursor.isNull(_cursorIndexOfFechaCreacion)) {
          _tmpFechaCreacion = null;
        } else {
          _tmpFechaCreacion = _cursor.getString(_cursorIndexOfFechaCreacion);
        }
        final String _tmpEstado;
        if (_cursor.isNull(_cursorIndexOfEstado)) {
          _tmpEstado = null;
        } else {
          _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
        }
        // The five string columns go through the constructor, and id, monto and sincronizado are
        // then set as fields.
        final Expediente _item = new Expediente(_tmpServerId,_tmpTitulo,_tmpCodigo,_tmpFechaCreacion,_tmpEstado);
        // The id is read as an int, matching the int key that getById takes.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _item.monto = null;
        } else {
          _item.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
        // A stored 1 becomes true and a stored 0 becomes false.
        _item.sincronizado = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and returning the statement to the pool both happen even when the
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Expediente getById(final int id) {
    final String _sql = "SELECT * FROM expedientes WHERE id = ?";
    // The query is acquired with room for the single id argument that is bound next.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
      final int _cursorIndexOfCodigo = CursorUtil.getColumnIndexOrThrow(_cursor, "codigo");
      final int _cursorIndexOfFechaCreacion = CursorUtil.getColumnIndexOrThrow(_cursor, "fechaCreacion");
      final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfSincronizado = CursorUtil.getColumnIndexOrThrow(_cursor, "sincronizado");
      final Expediente _result;
      // Only the first matching row is mapped. If no row matches, the method returns null, so
      // callers must check for it.
      if(_cursor.moveToFirst()) {
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        final String _tmpTitulo;
        if (_cursor.isNull(_cursorIndexOfTitulo)) {
          _tmpTitulo = null;
        } else {
          _tmpTitulo = _cursor.getString(_cursorIndexOfTitulo);
        }
        final String _tmpCodigo;
        if (_cursor.isNull(_cursorIndexOfCodigo)) {
          _tmpCodigo = null;
        } else {
          _tmpCodigo = _cursor.getString(_cursorIndexOfCodigo);
        }
        final String _tmpFechaCreacion;
        if (_cursor.isNull(_cursorIndexOfFechaCreacion)) {
          _tmpFechaCreacion = null;
        } else {
          _tmpFechaCreacion = _cursor.getString(_cursorIndexOfFechaCreacion);
        }
        final String _tmpEstado;
        if (_cursor.isNull(_cursorIndexOfEstado)) {
          _tmpEstado = null;
        } else {
          _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
        }
        _result = new Expediente(_tmpServerId,_tmpTitulo,_tmpCodigo,_tmpFechaCreacion,_tmpEstado);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _result.monto = null;
        } else {
          _result.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSincronizado);
        _result.sincronizado = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to a string, an int, or a boolean
  // stored as an integer, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
