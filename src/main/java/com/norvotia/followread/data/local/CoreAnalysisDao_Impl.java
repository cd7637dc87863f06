/*
 * Implements CoreAnalysisDao over Room for a table holding one JSON string per material id. The
 * constructor builds one insert adapter and two reusable delete statements. Each write runs in its
 * own transaction inside CoroutinesRoom.execute. The read binds a pooled query and creates a
 * cancellation signal. Inserting an id that already exists replaces its row, so the table never
 * holds more than one document per material.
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
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the local_core_analysis table, which keeps one JSON document per
 * materialPublicId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CoreAnalysisDao_Impl implements CoreAnalysisDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<LocalCoreAnalysisEntity> insertionAdapter;

  private final SharedSQLiteStatement deleteByMaterialPublicIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public CoreAnalysisDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<LocalCoreAnalysisEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes insert an upsert on the materialPublicId key. Saving analysis for an id
        // that already has a row overwrites its json and updatedAt.
        return "INSERT OR REPLACE INTO `local_core_analysis` (`materialPublicId`,`json`,`updatedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalCoreAnalysisEntity entity) {
        // Bind indexes start at 1 and follow the column order of the statement above. Only
        // non-null strings are bound, matching the NOT NULL columns.
        statement.bindString(1, entity.getMaterialPublicId());
        statement.bindString(2, entity.getJson());
        statement.bindLong(3, entity.getUpdatedAt());
      }
    };
    // A shared statement is compiled once and reused. acquire hands out the cached statement, or a
    // new one while the cached one is in use, and release returns it.
    this.deleteByMaterialPublicIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_core_analysis WHERE materialPublicId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_core_analysis";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final LocalCoreAnalysisEntity entity,
      final Continuation<? super Unit> $completion) {
    // True marks the call as a write in a transaction, so CoroutinesRoom runs it on Room's
    // transaction dispatcher. The explicit begin and end around the insert roll it back if it
    // throws.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(entity);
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
        // The id is bound again on every call because the statement object is shared between
        // calls.
        int _argIndex = 1;
        _stmt.bindString(_argIndex, materialPublicId);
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
          // Released in the outer finally, so the statement goes back to the cache whether the
          // delete succeeds or throws.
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
        // Clears every row. On an empty table this deletes nothing, and the transaction still
        // commits.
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
  public Object getJsonByMaterialPublicId(final String materialPublicId,
      final Continuation<? super String> $completion) {
    final String _sql = "SELECT json FROM local_core_analysis WHERE materialPublicId = ? LIMIT 1";
    // Taken from Room's query pool with one argument slot, and given back in the finally block
    // below after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, materialPublicId);
    // The signal is created for this read and handed to CoroutinesRoom.execute together with the
    // query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        // LIMIT 1 means at most one row comes back, and the key guarantees there is no second row
        // for the same id.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final String _result;
          // The query selects one column, so it is read by position; no row yields null.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // AppDatabase_Impl.getRequiredTypeConverters calls this to report which converters this DAO
  // needs.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Columns are String and long only, so no type converters are registered.
    return Collections.emptyList();
  }
}
