/*
 * Stores one RemoteConfig row per SDK version in remote_config, keyed by sdkVersion, through the
 * RoomDatabase given to the constructor. insert writes all six columns through an insert adapter,
 * and getConfig reads the row for one version. deleteAllConfigExcept drops the rows of every other
 * version, so a caller can save the current version's config and then prune the rest. Config JSON
 * passes through one JsonTypeConverter in both directions, and nullable Integer and Long fields
 * map to SQL NULL. Every call runs through DBUtil.performSuspending: writes run in a transaction
 * and reads run read-only.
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
public final class RemoteConfigDao_Impl implements RemoteConfigDao {
  private final RoomDatabase __db;

  private final JsonTypeConverter __jsonTypeConverter = new JsonTypeConverter();

  private final EntityInsertAdapter<RemoteConfig> __insertAdapterOfRemoteConfig;

  public RemoteConfigDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfRemoteConfig = new EntityInsertAdapter<RemoteConfig>() {
      @Override
      public String createQuery() {
        // OR REPLACE on the sdkVersion primary key means a second insert for the same version, for
        // example "2.1", overwrites the earlier row instead of failing.
        return "INSERT OR REPLACE INTO `remote_config` (`sdkVersion`,`config`,`timestamp`,`refreshTime`,`maxFetchRetry`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RemoteConfig entity) {
        if (entity.getSdkVersion() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getSdkVersion());
        }
        // A null conversion result is bound as NULL in the nullable config column.
        final String _tmp = __jsonTypeConverter.fromJson(entity.getConfig());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, _tmp);
        }
        statement.bindLong(3, entity.getTimestamp());
        // Each boxed field is unboxed only after its null check, so a null refreshTime,
        // maxFetchRetry or updatedAt is written as NULL instead of throwing.
        if (entity.getRefreshTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getRefreshTime());
        }
        if (entity.getMaxFetchRetry() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getMaxFetchRetry());
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getUpdatedAt());
        }
      }
    };
  }

  @Override
  public Object insert(final RemoteConfig value, final Continuation<? super Unit> $completion) {
    // Runs in a write transaction, so the replace of an existing version's row happens atomically.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfRemoteConfig.insert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getConfig(final String sdkVersion,
      final Continuation<? super RemoteConfig> $completion) {
    // sdkVersion is the primary key, so at most one row can match.
    final String _sql = "SELECT * FROM remote_config WHERE sdkVersion = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument binds NULL, and sdkVersion = NULL is never true in SQL, so getConfig
        // then returns null.
        if (sdkVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sdkVersion);
        }
        // Columns are found by name, so the mapping does not depend on their order in the table. A
        // missing column throws.
        final int _columnIndexOfSdkVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sdkVersion");
        final int _columnIndexOfConfig = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "config");
        final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
        final int _columnIndexOfRefreshTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "refreshTime");
        final int _columnIndexOfMaxFetchRetry = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "maxFetchRetry");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final RemoteConfig _result;
        if (_stmt.step()) {
          final String _tmpSdkVersion;
          if (_stmt.isNull(_columnIndexOfSdkVersion)) {
            _tmpSdkVersion = null;
          } else {
            _tmpSdkVersion = _stmt.getText(_columnIndexOfSdkVersion);
          }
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
          final Integer _tmpRefreshTime;
          if (_stmt.isNull(_columnIndexOfRefreshTime)) {
            _tmpRefreshTime = null;
          } else {
            // This narrowing cast returns only values within int range unchanged; a stored
            // 4294967297 would read back as 1. The same holds for maxFetchRetry below.
            _tmpRefreshTime = (int) (_stmt.getLong(_columnIndexOfRefreshTime));
          }
          final Integer _tmpMaxFetchRetry;
          if (_stmt.isNull(_columnIndexOfMaxFetchRetry)) {
            _tmpMaxFetchRetry = null;
          } else {
            _tmpMaxFetchRetry = (int) (_stmt.getLong(_columnIndexOfMaxFetchRetry));
          }
          // updatedAt keeps the full long width, unlike the two Integer fields.
          final Long _tmpUpdatedAt;
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null;
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          }
          _result = new RemoteConfig(_tmpSdkVersion,_tmpConfig,_tmpTimestamp,_tmpRefreshTime,_tmpMaxFetchRetry,_tmpUpdatedAt);
        } else {
          // When no row exists for the version, the method returns null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAllConfigExcept(final String sdkVersion,
      final Continuation<? super Unit> $completion) {
    // For the argument "2.1" with stored rows "2.0" and "2.1", only "2.0" is removed. A null
    // argument makes != NULL never true, so nothing is deleted.
    final String _sql = "DELETE FROM remote_config WHERE sdkVersion != ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (sdkVersion == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, sdkVersion);
        }
        // One step executes the DELETE; it returns no rows.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }
}
