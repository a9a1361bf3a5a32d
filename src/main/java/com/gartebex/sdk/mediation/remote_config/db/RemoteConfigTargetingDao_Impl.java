/*
 * Stores and reads remote-config targeting rows in the `remote_config_targeting` table, turning
 * the JSON config into text on write and back into a JsonObject on read. insert writes or replaces
 * one row, getConfig returns the row with the latest timestamp, and delete empties the table. Each
 * method runs its database work through DBUtil.performSuspending, which finishes the result
 * through the given continuation.
 */
package com.gartebex.sdk.mediation.remote_config.db;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import com.google.gson.JsonObject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RemoteConfigTargetingDao_Impl implements RemoteConfigTargetingDao {
  public final RoomDatabase __db;

  public final EntityInsertAdapter<RemoteConfigTargeting> __insertAdapterOfRemoteConfigTargeting;

  // Both bind and getConfig use this one converter, so stored text is read back by the same
  // converter that wrote it.
  public final JsonTypeConverter __jsonTypeConverter = new JsonTypeConverter();

  public RemoteConfigTargetingDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Placeholders are bound in the order id, config, timestamp; OR REPLACE overwrites any
    // existing row that has the same id.
    this.__insertAdapterOfRemoteConfigTargeting = new EntityInsertAdapter<RemoteConfigTargeting>() {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so SQLite assigns a new row id
        return "INSERT OR REPLACE INTO `remote_config_targeting` (`id`,`config`,`timestamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RemoteConfigTargeting entity) {
        statement.bindLong(1, entity.getId());
        // A null from the converter binds SQL NULL instead of text.
        final String _tmp = __jsonTypeConverter.fromJson(entity.getConfig());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        statement.bindLong(3, entity.getTimestamp());
      }
    };
  }

  @Override
  public Object insert(final RemoteConfigTargeting config,
      final Continuation<? super Unit> $completion) {
    // The flags request write access inside a transaction; the lambda returns Unit because insert
    // yields no value.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfRemoteConfigTargeting.insert(_connection, config);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getConfig(final Continuation<? super RemoteConfigTargeting> $completion) {
    // With rows stamped 100 and 200, only the row stamped 200 is returned; this query sets no
    // order for equal timestamps.
    final String _sql = "SELECT * FROM remote_config_targeting ORDER BY timestamp DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Each lookup throws if the column is absent, so a schema mismatch fails before any value
        // is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConfig = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "config");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final RemoteConfigTargeting _result;
        // On an empty table step returns false and the result is null.
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final JsonObject _tmpConfig;
          final String _tmp;
          // A NULL column hands null to toJson.
          if (_stmt.isNull(_columnIndexOfConfig)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfConfig);
          }
          _tmpConfig = __jsonTypeConverter.toJson(_tmp);
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          _result = new RemoteConfigTargeting(_tmpId,_tmpConfig,_tmpTimestamp);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM remote_config_targeting";
    // With no WHERE clause, every row is removed within one transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }
}
