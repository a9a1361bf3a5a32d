/*
 * Room database for three tables, remote_config, remote_config_amzpp and remote_config_targeting,
 * each reached through its own lazily created DAO. createOpenDelegate supplies the schema at
 * version 28: it creates and drops the tables, and through onValidateSchema it compares each
 * existing table's columns with the expected layout. createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker, clearAllTables and getRequiredTypeConverters each
 * name the tables or DAOs by hand, so a new table must be added to every one of them. The DAO
 * accessors use this instance as their lock and hand out one instance per DAO type.
 */
package com.gartebex.sdk.mediation.remote_config.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RemoteConfigDatabase_Impl extends RemoteConfigDatabase {
  // volatile, so a DAO reference written inside the synchronized block is seen by threads that
  // take the unsynchronized fast path. The other two DAO fields follow the same pattern.
  private volatile RemoteConfigDao _remoteConfigDao;

  private volatile RemoteConfigAmazonDao _remoteConfigAmazonDao;

  private volatile RemoteConfigTargetingDao _remoteConfigTargetingDao;

  @Override
  @NonNull
  public RoomOpenDelegate createOpenDelegate() {
    // 28 is the schema version. The first hash is the same string that createAllTables writes into
    // room_master_table, and Room compares the stored value with it when it opens an existing
    // file.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(28, "2d6937e2c7d24265716d6bf5b1c87ecb", "c3a6dd75dc7f60b5c5c7c25fb89370fc") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Because sdkVersion is the primary key, remote_config holds at most one row per version.
        // The other two tables use AUTOINCREMENT ids and gain a row for each insert with id 0.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_config` (`sdkVersion` TEXT NOT NULL, `config` TEXT, `timestamp` INTEGER NOT NULL, `refreshTime` INTEGER, `maxFetchRetry` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`sdkVersion`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_config_amzpp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `config` TEXT, `timestamp` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_config_targeting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `config` TEXT, `timestamp` INTEGER NOT NULL)");
        // room_master_table keeps the identity hash in its single row with id 42, so later opens
        // can compare it with the delegate's hash.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2d6937e2c7d24265716d6bf5b1c87ecb')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the three entity tables are dropped. room_master_table stays and is rewritten by
        // the next createAllTables.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_config`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_config_amzpp`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_config_targeting`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, so the invalidation tracker is set up on this connection before
        // queries observe the three tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes any FTS sync triggers before migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Expected layout of remote_config. Each Column takes name, affinity, notNull, primary-key
        // position (1 for the key column, 0 otherwise), default value and origin. These must match
        // what createAllTables creates, or validation fails.
        final HashMap<String, TableInfo.Column> _columnsRemoteConfig = new HashMap<String, TableInfo.Column>(6);
        _columnsRemoteConfig.put("sdkVersion", new TableInfo.Column("sdkVersion", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfig.put("config", new TableInfo.Column("config", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfig.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfig.put("refreshTime", new TableInfo.Column("refreshTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfig.put("maxFetchRetry", new TableInfo.Column("maxFetchRetry", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfig.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRemoteConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRemoteConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemoteConfig = new TableInfo("remote_config", _columnsRemoteConfig, _foreignKeysRemoteConfig, _indicesRemoteConfig);
        // TableInfo.read inspects the live table on this connection. Equality compares its
        // columns, foreign keys and indices with the expected ones.
        final TableInfo _existingRemoteConfig = TableInfo.read(connection, "remote_config");
        // Tables are checked in order and the first mismatch returns at once, so a later
        // mismatched table is not reported in the same message.
        if (!_infoRemoteConfig.equals(_existingRemoteConfig)) {
          return new RoomOpenDelegate.ValidationResult(false, "remote_config(com.gartebex.sdk.mediation.remote_config.db.RemoteConfig).\n"
                  + " Expected:\n" + _infoRemoteConfig + "\n"
                  + " Found:\n" + _existingRemoteConfig);
        }
        // Same check for remote_config_amzpp: id is the only primary-key column and config the
        // only nullable one.
        final HashMap<String, TableInfo.Column> _columnsRemoteConfigAmzpp = new HashMap<String, TableInfo.Column>(3);
        _columnsRemoteConfigAmzpp.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfigAmzpp.put("config", new TableInfo.Column("config", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfigAmzpp.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRemoteConfigAmzpp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRemoteConfigAmzpp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemoteConfigAmzpp = new TableInfo("remote_config_amzpp", _columnsRemoteConfigAmzpp, _foreignKeysRemoteConfigAmzpp, _indicesRemoteConfigAmzpp);
        final TableInfo _existingRemoteConfigAmzpp = TableInfo.read(connection, "remote_config_amzpp");
        if (!_infoRemoteConfigAmzpp.equals(_existingRemoteConfigAmzpp)) {
          return new RoomOpenDelegate.ValidationResult(false, "remote_config_amzpp(com.gartebex.sdk.mediation.remote_config.db.RemoteConfigAmazon).\n"
                  + " Expected:\n" + _infoRemoteConfigAmzpp + "\n"
                  + " Found:\n" + _existingRemoteConfigAmzpp);
        }
        // remote_config_targeting is expected to have the same three-column layout as
        // remote_config_amzpp.
        final HashMap<String, TableInfo.Column> _columnsRemoteConfigTargeting = new HashMap<String, TableInfo.Column>(3);
        _columnsRemoteConfigTargeting.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfigTargeting.put("config", new TableInfo.Column("config", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteConfigTargeting.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRemoteConfigTargeting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRemoteConfigTargeting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemoteConfigTargeting = new TableInfo("remote_config_targeting", _columnsRemoteConfigTargeting, _foreignKeysRemoteConfigTargeting, _indicesRemoteConfigTargeting);
        final TableInfo _existingRemoteConfigTargeting = TableInfo.read(connection, "remote_config_targeting");
        if (!_infoRemoteConfigTargeting.equals(_existingRemoteConfigTargeting)) {
          return new RoomOpenDelegate.ValidationResult(false, "remote_config_targeting(com.gartebex.sdk.mediation.remote_config.db.RemoteConfigTargeting).\n"
                  + " Expected:\n" + _infoRemoteConfigTargeting + "\n"
                  + " Found:\n" + _existingRemoteConfigTargeting);
        }
        // Reached only when all three tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no FTS shadow tables and no views depend on these tables.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "remote_config","remote_config_amzpp","remote_config_targeting");
  }

  @Override
  public void clearAllTables() {
    // false tells Room that these tables declare no foreign keys; all three are cleared.
    performClear(false, "remote_config","remote_config_amzpp","remote_config_targeting");
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO maps to an empty list, so no provided type converter has to be supplied when
    // building the database. The DAOs create their own JsonTypeConverter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RemoteConfigDao.class, Collections.emptyList());
    _typeConvertersMap.put(RemoteConfigAmazonDao.class, Collections.emptyList());
    _typeConvertersMap.put(RemoteConfigTargetingDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list from getAutoMigrations stay empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public RemoteConfigDao remoteConfigDao() {
    // Double-checked locking: once the DAO exists, the first read skips locking. The second check
    // inside synchronized stops two racing threads from each creating one.
    if (_remoteConfigDao != null) {
      return _remoteConfigDao;
    } else {
      synchronized(this) {
        if(_remoteConfigDao == null) {
          _remoteConfigDao = new RemoteConfigDao_Impl(this);
        }
        return _remoteConfigDao;
      }
    }
  }

  @Override
  public RemoteConfigAmazonDao remoteConfigAmazonDao() {
    // Same lazy single-instance pattern as remoteConfigDao, locking on the database object.
    if (_remoteConfigAmazonDao != null) {
      return _remoteConfigAmazonDao;
    } else {
      synchronized(this) {
        if(_remoteConfigAmazonDao == null) {
          _remoteConfigAmazonDao = new RemoteConfigAmazonDao_Impl(this);
        }
        return _remoteConfigAmazonDao;
      }
    }
  }

  @Override
  public RemoteConfigTargetingDao remoteConfigTargetingDao() {
    // Same pattern again; all three accessors lock on this one instance, so their first calls run
    // one at a time.
    if (_remoteConfigTargetingDao != null) {
      return _remoteConfigTargetingDao;
    } else {
      synchronized(this) {
        if(_remoteConfigTargetingDao == null) {
          _remoteConfigTargetingDao = new RemoteConfigTargetingDao_Impl(this);
        }
        return _remoteConfigTargetingDao;
      }
    }
  }
}
