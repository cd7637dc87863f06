/*
 * Reads and writes segment rows through one RoomDatabase. Inserts go through an
 * EntityInsertionAdapter. Each single-column update and delete goes through its own
 * SharedSQLiteStatement, which is acquired, bound, run inside a transaction and released. Each
 * public method takes a Continuation and hands a Callable to CoroutinesRoom.execute, which runs
 * the database work and resumes the caller with the result. The read builds a pooled
 * RoomSQLiteQuery, maps each cursor row into a LocalSegmentEntity, and releases both the query and
 * the cursor when done.
 */
package com.norvotia.followread.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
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
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for the local_segments table, whose rows belong to a material through
 * materialPublicId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SegmentDao_Impl implements SegmentDao {
  // Every statement, query and transaction in this class runs against this database.
  private final RoomDatabase db;

  // Holds the INSERT OR REPLACE text and binds the seven fields of one entity each time a row is
  // inserted.
  private final EntityInsertionAdapter<LocalSegmentEntity> insertionAdapter;

  // Each SharedSQLiteStatement keeps one SQL text. acquire hands out the compiled statement and
  // release gives it back, so the next call can reuse it instead of compiling again.
  private final SharedSQLiteStatement updateTextStatement;

  private final SharedSQLiteStatement updateStartSecStatement;

  private final SharedSQLiteStatement updateEndSecStatement;

  private final SharedSQLiteStatement updateIsNotProficientStatement;

  private final SharedSQLiteStatement deleteByMaterialPublicIdStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public SegmentDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<LocalSegmentEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // When a row conflicts with an existing one on a unique or primary key, SQLite deletes the
        // old row and stores the new one rather than failing.
        return "INSERT OR REPLACE INTO `local_segments` (`id`,`materialPublicId`,`seq`,`text`,`startSec`,`endSec`,`isNotProficient`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalSegmentEntity entity) {
        // Indexes 1 to 7 follow the column list in the query above, so reordering either side
        // would put values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getMaterialPublicId());
        statement.bindLong(3, entity.getSeq());
        statement.bindString(4, entity.getText());
        statement.bindDouble(5, entity.getStartSec());
        statement.bindDouble(6, entity.getEndSec());
        // SQLite has no boolean type: true is stored as 1, false as 0.
        final int _tmp = entity.isNotProficient() ? 1 : 0;
        statement.bindLong(7, _tmp);
      }
    };
    this.updateTextStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE local_segments SET text = ? WHERE id = ?";
        return _query;
      }
    };
    this.updateStartSecStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE local_segments SET startSec = ? WHERE id = ?";
        return _query;
      }
    };
    this.updateEndSecStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE local_segments SET endSec = ? WHERE id = ?";
        return _query;
      }
    };
    this.updateIsNotProficientStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE local_segments SET isNotProficient = ? WHERE id = ?";
        return _query;
      }
    };
    this.deleteByMaterialPublicIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_segments WHERE materialPublicId = ?";
        return _query;
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_segments WHERE id = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM local_segments";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<LocalSegmentEntity> entities,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable on Room's transaction dispatcher, which is used for writes.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All rows go in one transaction, so a failing row leaves none of them stored.
        db.beginTransaction();
        try {
          // The adapter binds and executes its one statement once per entity, so an empty list
          // inserts nothing and still commits.
          insertionAdapter.insert(entities);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateText(final long segmentId, final String text,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction opens; only the execute and commit run
        // inside it.
        final SupportSQLiteStatement _stmt = updateTextStatement.acquire();
        int _argIndex = 1;
        // Placeholder 1 is the new text and placeholder 2 is the id, in the order of "SET text = ?
        // WHERE id = ?". For example, updateText(5, "Hi") runs SET text = 'Hi' WHERE id = 5.
        _stmt.bindString(_argIndex, text);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, segmentId);
        try {
          db.beginTransaction();
          try {
            // The affected-row count is ignored, so an id with no row changes nothing and still
            // returns normally.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Released in the outer finally, so the statement goes back for reuse even when the
          // update or the commit throws.
          updateTextStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateStartSec(final long segmentId, final double startSec,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = updateStartSecStatement.acquire();
        int _argIndex = 1;
        // The seconds are bound as a double, so a fractional position such as 12.5 is stored
        // exactly as given.
        _stmt.bindDouble(_argIndex, startSec);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, segmentId);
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
          updateStartSecStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateEndSec(final long segmentId, final double endSec,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = updateEndSecStatement.acquire();
        int _argIndex = 1;
        // Same binding order as updateStartSec: the value first, the id second.
        _stmt.bindDouble(_argIndex, endSec);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, segmentId);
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
          updateEndSecStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateIsNotProficient(final long segmentId, final boolean isNotProficient,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = updateIsNotProficientStatement.acquire();
        int _argIndex = 1;
        // For example, updateIsNotProficient(42, true) binds 1 and then 42, giving SET
        // isNotProficient = 1 WHERE id = 42.
        final int _tmp = isNotProficient ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, segmentId);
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
          updateIsNotProficientStatement.release(_stmt);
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
        // This one statement removes every segment of the material; a material with no segments
        // deletes nothing.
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
          deleteByMaterialPublicIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long segmentId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, segmentId);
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
        // The statement has no placeholders, so nothing is bound and the whole table is cleared.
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
      final Continuation<? super List<LocalSegmentEntity>> $completion) {
    // ORDER BY seq returns the segments in sequence order, whatever order they were inserted in.
    final String _sql = "SELECT * FROM local_segments WHERE materialPublicId = ? ORDER BY seq";
    // The pooled query is sized for one bind argument. It is bound here, before the callable runs,
    // and released in the finally below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, materialPublicId);
    // Handed over with the callable, so cancelling the calling coroutine can also cancel the
    // running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag makes this a plain read on the query dispatcher, with no transaction.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<LocalSegmentEntity>>() {
      @Override
      @NonNull
      public List<LocalSegmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up once, before the loop. A missing column throws here
          // instead of returning misread rows.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMaterialPublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "materialPublicId");
          final int _cursorIndexOfSeq = CursorUtil.getColumnIndexOrThrow(_cursor, "seq");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfStartSec = CursorUtil.getColumnIndexOrThrow(_cursor, "startSec");
          final int _cursorIndexOfEndSec = CursorUtil.getColumnIndexOrThrow(_cursor, "endSec");
          final int _cursorIndexOfIsNotProficient = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotProficient");
          // An unknown materialPublicId gives an empty list, never null.
          final List<LocalSegmentEntity> _result = new ArrayList<LocalSegmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalSegmentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMaterialPublicId;
            _tmpMaterialPublicId = _cursor.getString(_cursorIndexOfMaterialPublicId);
            final int _tmpSeq;
            _tmpSeq = _cursor.getInt(_cursorIndexOfSeq);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final double _tmpStartSec;
            _tmpStartSec = _cursor.getDouble(_cursorIndexOfStartSec);
            final double _tmpEndSec;
            _tmpEndSec = _cursor.getDouble(_cursorIndexOfEndSec);
            final boolean _tmpIsNotProficient;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsNotProficient);
            // Any non-zero stored value reads as true, so 1 gives true and 0 gives false.
            _tmpIsNotProficient = _tmp != 0;
            _item = new LocalSegmentEntity(_tmpId,_tmpMaterialPublicId,_tmpSeq,_tmpText,_tmpStartSec,_tmpEndSec,_tmpIsNotProficient);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query returned to the pool even when mapping a row
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column is a number, a String or a boolean, so no type converters are needed.
    return Collections.emptyList();
  }
}
