/*
 * Builds the Room open helper for BiometricDatabase: on first open createAllTables makes the three
 * tables and stores the identity hash, on later opens Room checks that hash, and after a migration
 * onValidateSchema compares each live table with the expected columns. createInvalidationTracker
 * names the same three tables so observers learn of writes, and clearAllTables empties them all in
 * one transaction. Each DAO getter builds its DAO lazily, once per database instance, and passes
 * it this database, so every DAO runs its queries and transactions through the same helper.
 */
package pt.opensoft.biocid.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import pt.opensoft.biocid.database.dao.OnboardingDao;
import pt.opensoft.biocid.database.dao.OnboardingDao_Impl;
import pt.opensoft.biocid.database.dao.UserAuthVCDao;
import pt.opensoft.biocid.database.dao.UserAuthVCDao_Impl;
import pt.opensoft.biocid.database.dao.UserDao;
import pt.opensoft.biocid.database.dao.UserDao_Impl;

/**
 * Written by hand in the form Room 2.2.5 generates, because the annotation processor does not run.
 * Room finds this class by name (BiometricDatabase + "_Impl"). The User table is the one that
 * Utils.MIGRATION_1_2 builds, so a migrated database passes onValidateSchema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BiometricDatabase_Impl extends BiometricDatabase {
  // Volatile so that the unlocked first read in a getter sees a fully built DAO published by
  // another thread; the same holds for the two fields below.
  private volatile UserDao _userDao;

  private volatile UserAuthVCDao _userAuthVCDao;

  private volatile OnboardingDao _onboardingDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) carries the schema version and must match version = 2 on @Database; the first
    // string after the delegate is the identity hash RoomOpenHelper compares with the one stored
    // in room_master_table, so it must equal the value createAllTables inserts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Boolean fields are stored as INTEGER NOT NULL and String fields as nullable TEXT; these
        // types and flags must match the TableInfo built in onValidateSchema, or validation fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`uid` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `user_name` TEXT, `has_pin` INTEGER NOT NULL, `is_authenticated` INTEGER NOT NULL, `logged_in` INTEGER NOT NULL, `pin` INTEGER NOT NULL, `has_fingerprint` INTEGER NOT NULL, `phone` TEXT, `is_verified` INTEGER NOT NULL, `secret` TEXT, `is_employee` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserAuthVC` (`userId` INTEGER NOT NULL, `userData` TEXT, `videoConference` TEXT, `room` TEXT, PRIMARY KEY(`userId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OnboardingPreferences` (`uid` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`uid`))");
        // Room's own bookkeeping table, which holds the identity hash that each later open reads
        // back.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash is the MD5 of the three CREATE TABLE statements; it changes with the
        // schema so that Room refuses a database of another shape at the same version.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '12046eab87a96ef90f28954236c2112c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room runs this when it falls back to destructive migration, after which createAllTables
        // builds the tables again.
        _db.execSQL("DROP TABLE IF EXISTS `User`");
        _db.execSQL("DROP TABLE IF EXISTS `UserAuthVC`");
        _db.execSQL("DROP TABLE IF EXISTS `OnboardingPreferences`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, so it is checked before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the builder callbacks run, so a
        // callback's onOpen can already query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Room calls this before running migrations.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(12);
        // Arguments are name, type affinity, not-null flag, position in the primary key (0 when
        // not part of it), default value and origin; uid is the only key column, at position 1.
        _columnsUser.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("has_pin", new TableInfo.Column("has_pin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("is_authenticated", new TableInfo.Column("is_authenticated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("logged_in", new TableInfo.Column("logged_in", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("pin", new TableInfo.Column("pin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("has_fingerprint", new TableInfo.Column("has_fingerprint", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("is_verified", new TableInfo.Column("is_verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("secret", new TableInfo.Column("secret", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUser.put("is_employee", new TableInfo.Column("is_employee", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("User", _columnsUser, _foreignKeysUser, _indicesUser);
        // TableInfo.read describes the live table from SQLite's own table data, so equals fails on
        // any column, type, nullability or key difference, e.g. a User table whose pin column
        // allows null.
        final TableInfo _existingUser = TableInfo.read(_db, "User");
        if (! _infoUser.equals(_existingUser)) {
          // A false result carries both descriptions, and Room raises an error with this text
          // instead of opening a database whose table does not match.
          return new RoomOpenHelper.ValidationResult(false, "User(pt.opensoft.biocid.database.entity.User).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
        final HashMap<String, TableInfo.Column> _columnsUserAuthVC = new HashMap<String, TableInfo.Column>(4);
        _columnsUserAuthVC.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserAuthVC.put("userData", new TableInfo.Column("userData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserAuthVC.put("videoConference", new TableInfo.Column("videoConference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserAuthVC.put("room", new TableInfo.Column("room", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserAuthVC = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserAuthVC = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserAuthVC = new TableInfo("UserAuthVC", _columnsUserAuthVC, _foreignKeysUserAuthVC, _indicesUserAuthVC);
        final TableInfo _existingUserAuthVC = TableInfo.read(_db, "UserAuthVC");
        if (! _infoUserAuthVC.equals(_existingUserAuthVC)) {
          return new RoomOpenHelper.ValidationResult(false, "UserAuthVC(pt.opensoft.biocid.database.entity.UserAuthVC).\n"
                  + " Expected:\n" + _infoUserAuthVC + "\n"
                  + " Found:\n" + _existingUserAuthVC);
        }
        final HashMap<String, TableInfo.Column> _columnsOnboardingPreferences = new HashMap<String, TableInfo.Column>(2);
        _columnsOnboardingPreferences.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnboardingPreferences.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOnboardingPreferences = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOnboardingPreferences = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOnboardingPreferences = new TableInfo("OnboardingPreferences", _columnsOnboardingPreferences, _foreignKeysOnboardingPreferences, _indicesOnboardingPreferences);
        final TableInfo _existingOnboardingPreferences = TableInfo.read(_db, "OnboardingPreferences");
        if (! _infoOnboardingPreferences.equals(_existingOnboardingPreferences)) {
          return new RoomOpenHelper.ValidationResult(false, "OnboardingPreferences(pt.opensoft.biocid.database.entity.OnboardingPreferences).\n"
                  + " Expected:\n" + _infoOnboardingPreferences + "\n"
                  + " Found:\n" + _existingOnboardingPreferences);
        }
        // Tables are checked in order and the first mismatch is returned, so a later table's
        // mismatch shows up only once the earlier ones pass.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "12046eab87a96ef90f28954236c2112c", "3879b223cef8e777b67a23f6924ca855");
    // The name comes from the builder; Room passes null for an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes are tracked only for the tables named here, so the list must follow any table added
    // to or renamed in createAllTables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "User","UserAuthVC","OnboardingPreferences");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the deletes
    // and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together; if one fails, endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `UserAuthVC`");
      _db.execSQL("DELETE FROM `OnboardingPreferences`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, copying the write-ahead log into the main database file
      // before VACUUM.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when this call sits inside an
      // outer transaction that endTransaction has not closed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Double-checked: the unlocked read serves the common case, and the second null check under
    // the lock keeps two threads from each building a DAO; the other two getters follow the same
    // pattern.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public UserAuthVCDao userAuthVC() {
    if (_userAuthVCDao != null) {
      return _userAuthVCDao;
    } else {
      synchronized(this) {
        if(_userAuthVCDao == null) {
          _userAuthVCDao = new UserAuthVCDao_Impl(this);
        }
        return _userAuthVCDao;
      }
    }
  }

  @Override
  public OnboardingDao onboardingDao() {
    if (_onboardingDao != null) {
      return _onboardingDao;
    } else {
      synchronized(this) {
        if(_onboardingDao == null) {
          _onboardingDao = new OnboardingDao_Impl(this);
        }
        return _onboardingDao;
      }
    }
  }
}
