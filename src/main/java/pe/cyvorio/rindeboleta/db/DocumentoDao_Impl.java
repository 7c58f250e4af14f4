/*
 * Implements DocumentoDao over the `documentos` table of a Room database. insertAll and update
 * write Documento rows through adapters that bind each field to a statement parameter. The four
 * clear methods each delete rows by a fixed filter, and getPendientes and getAll read rows back
 * into new Documento objects. Every write runs in its own transaction on the shared RoomDatabase
 * and is committed only if the statement returns without throwing. The delete statements are built
 * once in the constructor and reused through acquire and release, so each clear method hands its
 * statement back even on failure.
 */
package pe.cyvorio.rindeboleta.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DocumentoDao_Impl implements DocumentoDao {
  // Owns every statement and transaction used here; each DAO method calls
  // assertNotSuspendingTransaction on it before touching the table.
  private final RoomDatabase __db;

  // Binds a Documento to the INSERT OR REPLACE statement below; only insertAll uses it.
  private final EntityInsertionAdapter<Documento> __insertionAdapterOfDocumento;

  // Binds a Documento to the UPDATE OR ABORT statement below; only update uses it.
  private final EntityDeletionOrUpdateAdapter<Documento> __updateAdapterOfDocumento;

  // Reusable DELETE statements, one per clear method, each acquired and released around a single
  // execution.
  private final SharedSQLiteStatement __preparedStmtOfClearPendientes;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfClearBoletas;

  private final SharedSQLiteStatement __preparedStmtOfClearDocumentosGestion;

  public DocumentoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDocumento = new EntityInsertionAdapter<Documento>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid, while any other
        // id is kept and OR REPLACE overwrites the row already holding it. Example: an entity with
        // id 0 becomes a new row, one with id 5 replaces row 5.
        return "INSERT OR REPLACE INTO `documentos` (`id`,`serverId`,`titulo`,`tipo`,`fecha`,`estado`,`firmado`,`monto`,`periodo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Documento entity) {
        // Parameters 1 to 9 follow the column order written in the INSERT above; reordering either
        // side stores values in the wrong columns.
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
        if (entity.tipo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.tipo);
        }
        if (entity.fecha == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.fecha);
        }
        if (entity.estado == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.estado);
        }
        final int _tmp;
        // firmado is stored as 1 for true and 0 for false, the value the firmado = 0 filters in
        // clearPendientes and getPendientes compare against.
        _tmp = entity.firmado ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (entity.monto == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.monto);
        }
        if (entity.periodo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.periodo);
        }
      }
    };
    this.__updateAdapterOfDocumento = new EntityDeletionOrUpdateAdapter<Documento>(__db) {
      @Override
      protected String createQuery() {
        // Matches on the row's id; if no row has that id the statement changes nothing and raises
        // no error, and OR ABORT only acts on a constraint violation.
        return "UPDATE OR ABORT `documentos` SET `id` = ?,`serverId` = ?,`titulo` = ?,`tipo` = ?,`fecha` = ?,`estado` = ?,`firmado` = ?,`monto` = ?,`periodo` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Documento entity) {
        // Parameter 1 rewrites id with its own value and parameter 10 is the WHERE key, so both
        // come from entity.id and the row keeps its key.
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
        if (entity.tipo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.tipo);
        }
        if (entity.fecha == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.fecha);
        }
        if (entity.estado == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.estado);
        }
        final int _tmp;
        _tmp = entity.firmado ? 1 : 0;
        stmt.bindLong(7, _tmp);
        if (entity.monto == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.monto);
        }
        if (entity.periodo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.periodo);
        }
        stmt.bindLong(10, entity.id);
      }
    };
    this.__preparedStmtOfClearPendientes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes only rows whose firmado was bound as 0, that is, false.
        final String _query = "DELETE FROM documentos WHERE firmado = 0";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM documentos";
        return _query;
      }
    };
    this.__preparedStmtOfClearBoletas = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // LIKE matches Boleta anywhere in tipo, and SQLite's LIKE ignores ASCII case by default,
        // so 'boleta mensual' also matches; rows with a NULL tipo are not deleted.
        final String _query = "DELETE FROM documentos WHERE tipo LIKE '%Boleta%'";
        return _query;
      }
    };
    this.__preparedStmtOfClearDocumentosGestion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Complement of clearBoletas: NOT LIKE gives NULL for a NULL tipo, so the IS NULL branch
        // is needed to delete those rows too; running both clears empties the table.
        final String _query = "DELETE FROM documentos WHERE tipo NOT LIKE '%Boleta%' OR tipo IS NULL";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<Documento> documentos) {
    // The whole list goes in one transaction, so an exception on any element rolls back the
    // earlier ones; an empty list commits an empty transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDocumento.insert(documentos);
      __db.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful was reached; otherwise the inserts are rolled
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Documento documento) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is discarded here, so callers cannot tell
      // whether the id existed.
      __updateAdapterOfDocumento.handle(documento);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearPendientes() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in the outer finally,
    // so it goes back for reuse whether the delete or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPendientes.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearPendientes.release(_stmt);
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release order as clearPendientes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void clearBoletas() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release order as clearPendientes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearBoletas.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearBoletas.release(_stmt);
    }
  }

  @Override
  public void clearDocumentosGestion() {
    __db.assertNotSuspendingTransaction();
    // Same acquire, transaction, release order as clearPendientes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearDocumentosGestion.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearDocumentosGestion.release(_stmt);
    }
  }

  @Override
  public List<Documento> getPendientes() {
    final String _sql = "SELECT * FROM documentos WHERE firmado = 0";
    // Zero bind arguments because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs with no cancellation signal; the cursor and the pooled query object are both freed in
    // finally, including when mapping a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once by name before the loop; getColumnIndexOrThrow throws if
      // the table lacks any of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
      final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
      final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
      final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
      final int _cursorIndexOfFirmado = CursorUtil.getColumnIndexOrThrow(_cursor, "firmado");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfPeriodo = CursorUtil.getColumnIndexOrThrow(_cursor, "periodo");
      // Sized from the row count; with no matching rows the method returns an empty list, not
      // null.
      final List<Documento> _result = new ArrayList<Documento>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Documento _item;
        _item = new Documento();
        // Unlike the string columns, id and firmado are read with no null check.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.serverId = null;
        } else {
          _item.serverId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfTitulo)) {
          _item.titulo = null;
        } else {
          _item.titulo = _cursor.getString(_cursorIndexOfTitulo);
        }
        if (_cursor.isNull(_cursorIndexOfTipo)) {
          _item.tipo = null;
        } else {
          _item.tipo = _cursor.getString(_cursorIndexOfTipo);
        }
        if (_cursor.isNull(_cursorIndexOfFecha)) {
          _item.fecha = null;
        } else {
          _item.fecha = _cursor.getString(_cursorIndexOfFecha);
        }
        if (_cursor.isNull(_cursorIndexOfEstado)) {
          _item.estado = null;
        } else {
          _item.estado = _cursor.getString(_cursorIndexOfEstado);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFirmado);
        // Any nonzero stored value reads as true, so only 0 maps back to false.
        _item.firmado = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _item.monto = null;
        } else {
          _item.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        if (_cursor.isNull(_cursorIndexOfPeriodo)) {
          _item.periodo = null;
        } else {
          _item.periodo = _cursor.getString(_cursorIndexOfPeriodo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Documento> getAll() {
    // Same row mapping as getPendientes but with no filter; both loops must change together when a
    // column is added.
    final String _sql = "SELECT * FROM documentos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
      final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
      final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
      final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
      final int _cursorIndexOfFirmado = CursorUtil.getColumnIndexOrThrow(_cursor, "firmado");
      final int _cursorIndexOfMonto = CursorUtil.getColumnIndexOrThrow(_cursor, "monto");
      final int _cursorIndexOfPeriodo = CursorUtil.getColumnIndexOrThrow(_cursor, "periodo");
      final List<Documento> _result = new ArrayList<Documento>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Documento _item;
        _item = new Documento();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.serverId = null;
        } else {
          _item.serverId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfTitulo)) {
          _item.titulo = null;
        } else {
          _item.titulo = _cursor.getString(_cursorIndexOfTitulo);
        }
        if (_cursor.isNull(_cursorIndexOfTipo)) {
          _item.tipo = null;
        } else {
          _item.tipo = _cursor.getString(_cursorIndexOfTipo);
        }
        if (_cursor.isNull(_cursorIndexOfFecha)) {
          _item.fecha = null;
        } else {
          _item.fecha = _cursor.getString(_cursorIndexOfFecha);
        }
        if (_cursor.isNull(_cursorIndexOfEstado)) {
          _item.estado = null;
        } else {
          _item.estado = _cursor.getString(_cursorIndexOfEstado);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFirmado);
        _item.firmado = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfMonto)) {
          _item.monto = null;
        } else {
          _item.monto = _cursor.getString(_cursorIndexOfMonto);
        }
        if (_cursor.isNull(_cursorIndexOfPeriodo)) {
          _item.periodo = null;
        } else {
          _item.periodo = _cursor.getString(_cursorIndexOfPeriodo);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns no converters because every field maps directly to a string, integer or boolean
  // column.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
