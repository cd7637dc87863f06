/*
 * Records where each downloaded material is stored on the device, in the local_materials table,
 * keyed by its public id string, with a local path and a creation time. insert,
 * deleteByMaterialPublicId and deleteAll each run one statement inside a transaction through
 * CoroutinesRoom.execute. getByMaterialPublicId reads one entry as a cancellable suspending query.
 * The shared statements are compiled once in the constructor, and the lookup query is taken from a
 * pool and returned each time.
 */
package com.norvotia.followread.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalMaterialDao_Impl implements LocalMaterialDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<LocalMaterialEntity> insertionAdapter;

  private final SharedSQLiteStatement deleteByMaterialPublicIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public LocalMaterialDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // Although the method is called insert, OR REPLACE makes a write that collides on a key or
    // unique column overwrite the old row, for example updating the path for an id already stored.
    this.insertionAdapter = new EntityInsertionAdapter<LocalMaterialEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `local_materials` (`materialPublicId`,`localPath`,`createdAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalMaterialEntity entity) {
        // The first two columns are bound as strings and the time as a long, in the same order as
        // the INSERT column list.
        statement.bindString(1, entity.getMaterialPublicId());
        statement.bindString(2, entity.getLocalPath());
        statement.bindLong(3, entity.getCreatedAt());
      }
    };
    // The public id string is bound into the single placeholder on each call, then the statement
    // is executed and released.
    this.deleteByMaterialPublicIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_materials WHERE materialPublicId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_materials";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final LocalMaterialEntity entity,
      final Continuation<? super Unit> $completion) {
    // Passing true dispatches the body on the transaction executor, because it begins its own
    // transaction.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(entity);
          // If insert throws, this mark is never reached, and endTransaction in the finally rolls
          // back the write.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByMaterialPublicId(final String materialPublicId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByMaterialPublicIdStatement.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction starts; the outer finally releases the statement
        // even when the delete or the transaction fails.
        _stmt.bindString(_argIndex, materialPublicId);
        try {
          db.beginTransaction();
          try {
            // The number of deleted rows is discarded, so an id with no entry finishes quietly.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByMaterialPublicIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole table is cleared in one transaction, with no arguments to bind.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByMaterialPublicId(final String materialPublicId,
      final Continuation<? super LocalMaterialEntity> $completion) {
    // The query has no LIMIT, but only the first row of the result is turned into an entity.
    final String _sql = "SELECT * FROM local_materials WHERE materialPublicId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, materialPublicId);
    // Cancelling the calling coroutine makes execute cancel this signal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<LocalMaterialEntity>() {
      @Override
      @Nullable
      public LocalMaterialEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Resolving the column indexes by name up front throws if the result lacks one, even
          // when it has no rows.
          final int _cursorIndexOfMaterialPublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "materialPublicId");
          final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final LocalMaterialEntity _result;
          // When no row matches the id, moveToFirst returns false and the caller receives null.
          if (_cursor.moveToFirst()) {
            final String _tmpMaterialPublicId;
            _tmpMaterialPublicId = _cursor.getString(_cursorIndexOfMaterialPublicId);
            final String _tmpLocalPath;
            _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _result = new LocalMaterialEntity(_tmpMaterialPublicId,_tmpLocalPath,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both the cursor and the pooled query are freed on every path, including when reading a
          // column throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converters are listed, since each column is read as a String or a long.
    return Collections.emptyList();
  }
}
