/*
 * Writes and reads User rows through Room's SQLite layer. Two statement adapters are built once in
 * the constructor and turn a User's twelve fields into positional bindings. insert and updateUser
 * each run one of these adapters inside its own transaction. getUserById runs a one-row query and
 * maps the cursor back into a new User. Booleans travel as 1 or 0 and nullable strings as SQL
 * NULL, and the read side undoes both conversions.
 */
package pt.opensoft.biocid.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pt.opensoft.biocid.database.entity.User;

@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  /**
   * Shared by both adapters and the query; it owns the connection and the transactions every
   * method opens.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  private final EntityDeletionOrUpdateAdapter<User> __updateAdapterOfUser;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR IGNORE: a row that breaks a table constraint is dropped without an error, so the
    // row already stored stays as it was.
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `User` (`uid`,`user_id`,`user_name`,`has_pin`,`is_authenticated`,`logged_in`,`pin`,`has_fingerprint`,`phone`,`is_verified`,`secret`,`is_employee`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, User value) {
        // Bind positions 1 to 12 follow the column list in createQuery one for one; reordering
        // either side alone writes fields into the wrong columns.
        statement.bindLong(1, value.uid);
        statement.bindLong(2, value.userId);
        if (value.userName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.userName);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0, and the cursor converter turns them back with != 0, so
        // any nonzero value reads as true.
        _tmp = value.hasPin ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAuthenticated ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isLoggedIn ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        statement.bindLong(7, value.pin);
        final int _tmp_3;
        _tmp_3 = value.hasFingerprint ? 1 : 0;
        statement.bindLong(8, _tmp_3);
        if (value.phone == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.phone);
        }
        final int _tmp_4;
        _tmp_4 = value.phoneVerified ? 1 : 0;
        statement.bindLong(10, _tmp_4);
        if (value.secret == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.secret);
        }
        final int _tmp_5;
        _tmp_5 = value.employee ? 1 : 0;
        statement.bindLong(12, _tmp_5);
      }
    };
    // UPDATE OR ABORT: a constraint violation stops the statement with an exception, so updateUser
    // never marks its transaction successful and nothing is written.
    this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `User` SET `uid` = ?,`user_id` = ?,`user_name` = ?,`has_pin` = ?,`is_authenticated` = ?,`logged_in` = ?,`pin` = ?,`has_fingerprint` = ?,`phone` = ?,`is_verified` = ?,`secret` = ?,`is_employee` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, User value) {
        statement.bindLong(1, value.uid);
        statement.bindLong(2, value.userId);
        if (value.userName == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.userName);
        }
        final int _tmp;
        _tmp = value.hasPin ? 1 : 0;
        statement.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isAuthenticated ? 1 : 0;
        statement.bindLong(5, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isLoggedIn ? 1 : 0;
        statement.bindLong(6, _tmp_2);
        statement.bindLong(7, value.pin);
        final int _tmp_3;
        _tmp_3 = value.hasFingerprint ? 1 : 0;
        statement.bindLong(8, _tmp_3);
        if (value.phone == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.phone);
        }
        final int _tmp_4;
        _tmp_4 = value.phoneVerified ? 1 : 0;
        statement.bindLong(10, _tmp_4);
        if (value.secret == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.secret);
        }
        final int _tmp_5;
        _tmp_5 = value.employee ? 1 : 0;
        statement.bindLong(12, _tmp_5);
        // Position 13 feeds the WHERE clause the same uid as position 1, so the row is found by
        // its current uid and the uid cannot change; for uid 5 the statement reads SET uid = 5 ...
        // WHERE uid = 5.
        statement.bindLong(13, value.uid);
      }
    };
  }

  @Override
  public void insert(final User user) {
    // Room throws here if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUser.insert(user);
      // Reached only when the insert returned normally; an exception skips it, and endTransaction
      // then rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateUser(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed and that count is dropped, so a user whose uid
      // is not stored changes nothing and raises no error.
      __updateAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public User getUserById(final int userId) {
    // The int parameter is matched against the uid column, not user_id, and LIMIT 1 keeps at most
    // one row.
    final String _sql = "SELECT * FROM user WHERE uid LIKE ? LIMIT 1";
    // acquire hands out a pooled statement sized for one argument; release in the finally block
    // returns it to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // With no matching row the method returns null, so callers have to check for it.
      if(_cursor.moveToFirst()) {
        final User _result = __entityCursorConverter_ptOpensoftBiocidDatabaseEntityUser(_cursor);
        return _result;
      } else {
        return null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fills a new User from the row the cursor is on now; it never moves the cursor.
   */
  private User __entityCursorConverter_ptOpensoftBiocidDatabaseEntityUser(
      final Cursor cursor) {
    final int _cursorIndexOfUid = cursor.getColumnIndex("uid");
    final int _cursorIndexOfUserId = cursor.getColumnIndex("user_id");
    final int _cursorIndexOfUserName = cursor.getColumnIndex("user_name");
    final int _cursorIndexOfHasPin = cursor.getColumnIndex("has_pin");
    final int _cursorIndexOfIsAuthenticated = cursor.getColumnIndex("is_authenticated");
    final int _cursorIndexOfIsLoggedIn = cursor.getColumnIndex("logged_in");
    final int _cursorIndexOfPin = cursor.getColumnIndex("pin");
    final int _cursorIndexOfHasFingerprint = cursor.getColumnIndex("has_fingerprint");
    final int _cursorIndexOfPhone = cursor.getColumnIndex("phone");
    final int _cursorIndexOfPhoneVerified = cursor.getColumnIndex("is_verified");
    final int _cursorIndexOfSecret = cursor.getColumnIndex("secret");
    final int _cursorIndexOfEmployee = cursor.getColumnIndex("is_employee");
    final User _entity = new User();
    // getColumnIndex gives -1 for a column the query did not return, and such a field keeps
    // whatever value the User constructor set instead of failing.
    if (_cursorIndexOfUid != -1) {
      _entity.uid = cursor.getInt(_cursorIndexOfUid);
    }
    if (_cursorIndexOfUserId != -1) {
      _entity.userId = cursor.getLong(_cursorIndexOfUserId);
    }
    if (_cursorIndexOfUserName != -1) {
      _entity.userName = cursor.getString(_cursorIndexOfUserName);
    }
    if (_cursorIndexOfHasPin != -1) {
      _entity.hasPin = cursor.getInt(_cursorIndexOfHasPin) != 0;
    }
    if (_cursorIndexOfIsAuthenticated != -1) {
      _entity.isAuthenticated = cursor.getInt(_cursorIndexOfIsAuthenticated) != 0;
    }
    if (_cursorIndexOfIsLoggedIn != -1) {
      _entity.isLoggedIn = cursor.getInt(_cursorIndexOfIsLoggedIn) != 0;
    }
    if (_cursorIndexOfPin != -1) {
      _entity.pin = cursor.getInt(_cursorIndexOfPin);
    }
    if (_cursorIndexOfHasFingerprint != -1) {
      _entity.hasFingerprint = cursor.getInt(_cursorIndexOfHasFingerprint) != 0;
    }
    if (_cursorIndexOfPhone != -1) {
      _entity.phone = cursor.getString(_cursorIndexOfPhone);
    }
    if (_cursorIndexOfPhoneVerified != -1) {
      _entity.phoneVerified = cursor.getInt(_cursorIndexOfPhoneVerified) != 0;
    }
    if (_cursorIndexOfSecret != -1) {
      _entity.secret = cursor.getString(_cursorIndexOfSecret);
    }
    if (_cursorIndexOfEmployee != -1) {
      _entity.employee = cursor.getInt(_cursorIndexOfEmployee) != 0;
    }
    return _entity;
  }
}
