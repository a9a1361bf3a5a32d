/*
 * Stores and reads RemoteConfigAmazon rows in the remote_config_amzpp table through the
 * RoomDatabase passed to the constructor. The insert adapter turns the entity's JsonObject config
 * into text with JsonTypeConverter, and getConfig turns that text back with the same converter
 * instance. Each method runs its statement through DBUtil.performSuspending, so callers suspend on
 * the Continuation. Writes run inside a transaction and the read runs read-only. getConfig returns
 * only the row with the largest timestamp, and delete empties the table.
 */
package com.gartebex.sdk.mediation.remote_config.db;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.google.gson.JsonObject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RemoteConfigAmazonDao_Impl implements RemoteConfigAmazonDao {
  private final RoomDatabase __db;

  // Shared by the insert adapter and getConfig, so stored text and the JsonObject read back use
  // the same conversion.
  private final JsonTypeConverter __jsonTypeConverter = new JsonTypeConverter();

  private final EntityInsertAdapter<RemoteConfigAmazon> __insertAdapterOfRemoteConfigAmazon;

  public RemoteConfigAmazonDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfRemoteConfigAmazon = new EntityInsertAdapter<RemoteConfigAmazon>() {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so AUTOINCREMENT assigns a fresh id. Any other id,
        // for example 5, replaces the existing row 5 because of OR REPLACE.
        return "INSERT OR REPLACE INTO `remote_config_amzpp` (`id`,`config`,`timestamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RemoteConfigAmazon entity) {
        statement.bindLong(1, entity.getId());
        // A null conversion result is stored as SQL NULL, which the config column allows.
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
  public Object insert(final RemoteConfigAmazon value,
      final Continuation<? super Unit> $completion) {
    // The flags false, true mean the block is not read-only and runs inside a transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfRemoteConfigAmazon.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getConfig(final Continuation<? super RemoteConfigAmazon> $completion) {
    // Rows with equal timestamps come back in no defined order, and an empty table yields null.
    final String _sql = "SELECT * FROM remote_config_amzpp ORDER BY timestamp DESC LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfConfig = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "config");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final RemoteConfigAmazon _result;
        if (_stmt.step()) {
          final long _tmpId;
          _tmpId = _stmt.getLong(_columnIndexOfId);
          final JsonObject _tmpConfig;
          final String _tmp;
          if (_stmt.isNull(_columnIndexOfConfig)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getText(_columnIndexOfConfig);
          }
          _tmpConfig = __jsonTypeConverter.toJson(_tmp);
          final long _tmpTimestamp;
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp);
          _result = new RemoteConfigAmazon(_tmpId,_tmpConfig,_tmpTimestamp);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object delete(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM remote_config_amzpp";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // One step runs the DELETE; it returns no result rows to read.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }
}
