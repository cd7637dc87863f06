/*
 * Keeps one cached detail record per content id in the featured_detail_cache table, each holding a
 * JSON payload plus an update time and a fetch time. The write methods each run their SQL inside a
 * transaction within CoroutinesRoom.execute, so they act as suspending calls. get runs a read-only
 * query that can be cancelled. The insertion adapter and both delete statements are built once in
 * the constructor and reused on every call, while get takes a pooled query per call and releases
 * it once the cursor is closed.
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
public final class FeaturedDetailCacheDao_Impl implements FeaturedDetailCacheDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<FeaturedDetailCacheEntity> insertionAdapter;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public FeaturedDetailCacheDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    // Because of OR REPLACE, writing an entity that collides with an existing row on a key or
    // unique column replaces that row instead of failing, so upsert can be repeated for the same
    // content.
    this.insertionAdapter = new EntityInsertionAdapter<FeaturedDetailCacheEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `featured_detail_cache` (`contentId`,`updatedAt`,`payloadJson`,`fetchedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FeaturedDetailCacheEntity entity) {
        // Bind positions start at 1 and must follow the column order in the INSERT text; swapping
        // the long columns would store values in the wrong place without any error.
        statement.bindLong(1, entity.getContentId());
        statement.bindLong(2, entity.getUpdatedAt());
        statement.bindString(3, entity.getPayloadJson());
        statement.bindLong(4, entity.getFetchedAt());
      }
    };
    // Each caller must acquire this statement, bind it, execute it and release it, in that order.
    this.deleteByIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM featured_detail_cache WHERE contentId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM featured_detail_cache";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final FeaturedDetailCacheEntity entity,
      final Continuation<? super Unit> $completion) {
    // The true flag tells CoroutinesRoom that the body opens a transaction, so it is dispatched on
    // the database's transaction executor.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(entity);
          // Without this mark, endTransaction rolls back; if insert throws, the mark is skipped,
          // nothing is written and the exception reaches the suspended caller.
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long contentId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The id is bound before the transaction opens, and the outer finally releases the
        // statement even when the delete fails.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, contentId);
        try {
          db.beginTransaction();
          try {
            // The affected-row count is ignored, so deleting an id with no row completes normally.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByIdStatement.release(_stmt);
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
  public Object get(final long contentId,
      final Continuation<? super FeaturedDetailCacheEntity> $completion) {
    final String _sql = "SELECT * FROM featured_detail_cache WHERE contentId = ? LIMIT 1";
    // The pooled query has one argument slot and is bound before the callable runs; the callable
    // releases it, so it must not be used afterwards.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, contentId);
    // execute cancels this signal when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<FeaturedDetailCacheEntity>() {
      @Override
      @Nullable
      public FeaturedDetailCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indexes are looked up by name before any row is read, so a missing column throws even
          // when no row matches.
          final int _cursorIndexOfContentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contentId");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfFetchedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "fetchedAt");
          final FeaturedDetailCacheEntity _result;
          // Only the first row is read; get(7) with no row for 7 makes moveToFirst return false,
          // and the method returns null.
          if (_cursor.moveToFirst()) {
            final long _tmpContentId;
            _tmpContentId = _cursor.getLong(_cursorIndexOfContentId);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final long _tmpFetchedAt;
            _tmpFetchedAt = _cursor.getLong(_cursorIndexOfFetchedAt);
            _result = new FeaturedDetailCacheEntity(_tmpContentId,_tmpUpdatedAt,_tmpPayloadJson,_tmpFetchedAt);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converters are needed because every column maps straight to a long or a String.
    return Collections.emptyList();
  }
}
