/*
 * Caches the featured home payload in the featured_home_cache table, one row per id holding a
 * version, a JSON string and a fetch time. upsert and deleteAll run inside transactions through
 * CoroutinesRoom.execute, and get reads a single row by id as a cancellable suspending query. The
 * insert adapter and the delete statement are created once and shared across calls.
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
public final class FeaturedHomeCacheDao_Impl implements FeaturedHomeCacheDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<FeaturedHomeCacheEntity> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public FeaturedHomeCacheDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // OR REPLACE means that a second upsert colliding with an existing row on a key or unique
    // column overwrites it, so the most recent write wins.
    this.insertionAdapter = new EntityInsertionAdapter<FeaturedHomeCacheEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `featured_home_cache` (`id`,`version`,`payloadJson`,`fetchedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FeaturedHomeCacheEntity entity) {
        // The four bind positions match the column list in the INSERT text, one for one.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVersion());
        statement.bindString(3, entity.getPayloadJson());
        statement.bindLong(4, entity.getFetchedAt());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM featured_home_cache";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final FeaturedHomeCacheEntity entity,
      final Continuation<? super Unit> $completion) {
    // Running with the transaction flag set places this work on the database's transaction
    // executor.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(entity);
          // Marking success before endTransaction commits the insert; an exception from insert
          // skips this line, so the transaction rolls back.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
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
        // The statement takes no arguments; the outer finally returns it to the shared slot even
        // if the delete throws.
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
  public Object get(final long id, final Continuation<? super FeaturedHomeCacheEntity> $completion) {
    final String _sql = "SELECT * FROM featured_home_cache WHERE id = ? LIMIT 1";
    // The query object comes from a pool and is released in the callable's finally, so nothing may
    // touch it after execute completes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<FeaturedHomeCacheEntity>() {
      @Override
      @Nullable
      public FeaturedHomeCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Looking up all indexes before moveToFirst makes a missing column fail even on an empty
          // result.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfFetchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "fetchedAt");
          final FeaturedHomeCacheEntity _result;
          // With LIMIT 1 at most one row comes back; for an id with no row, moveToFirst is false
          // and null is returned.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final long _tmpFetchedAt;
            _tmpFetchedAt = _cursor.getLong(_cursorIndexOfFetchedAt);
            _result = new FeaturedHomeCacheEntity(_tmpId,_tmpVersion,_tmpPayloadJson,_tmpFetchedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, so the pooled object goes back only
          // after its result is no longer read.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The empty list means that no type converter must be registered for this table.
    return Collections.emptyList();
  }
}
