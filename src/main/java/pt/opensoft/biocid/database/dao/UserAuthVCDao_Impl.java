/*
 * Carries out the UserAuthVCDao operations: insert and deleteAuth each wrap an adapter call in
 * their own transaction, and both lookups acquire a pooled query, run it and hand the cursor to
 * readFirst, which maps the first row into a UserAuthVC or returns null. The two adapters are
 * built once in the constructor and kept for the DAO's lifetime.
 */
package pt.opensoft.biocid.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pt.opensoft.biocid.database.entity.UserAuthVC;

/**
 * Written by hand in the form Room 2.2.5 generates, because the annotation processor does not run.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class UserAuthVCDao_Impl implements UserAuthVCDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserAuthVC> __insertionAdapterOfUserAuthVC;

  private final EntityDeletionOrUpdateAdapter<UserAuthVC> __deletionAdapterOfUserAuthVC;

  public UserAuthVCDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserAuthVC = new EntityInsertionAdapter<UserAuthVC>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: inserting a userId already stored throws a constraint error and the
        // transaction in insert rolls back, so an existing record has to be deleted before a new
        // one for the same user is inserted.
        return "INSERT OR ABORT INTO `UserAuthVC` (`userId`,`userData`,`videoConference`,`room`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserAuthVC value) {
        // userId is a primitive long and always binds as a number; each of the three strings binds
        // NULL when unset.
        stmt.bindLong(1, value.userId);
        if (value.userData == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userData);
        }
        if (value.videoConference == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.videoConference);
        }
        if (value.room == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.room);
        }
      }
    };
    this.__deletionAdapterOfUserAuthVC = new EntityDeletionOrUpdateAdapter<UserAuthVC>(__db) {
      @Override
      public String createQuery() {
        // The delete matches on the primary key alone, so only the userId of the passed object
        // matters and its other fields may differ from the stored row.
        return "DELETE FROM `UserAuthVC` WHERE `userId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserAuthVC value) {
        stmt.bindLong(1, value.userId);
      }
    };
  }

  @Override
  public void insert(final UserAuthVC userAuthVC) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserAuthVC.insert(userAuthVC);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAuth(final UserAuthVC userAuthVC) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A userId with no stored row deletes nothing and raises no error.
      __deletionAdapterOfUserAuthVC.handle(userAuthVC);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public UserAuthVC getUserAuth() {
    // With no ORDER BY, SQLite does not specify which row comes first when several are stored.
    final String _sql = "SELECT * FROM UserAuthVC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readFirst(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserAuthVC getUserAuthVCById(final long userId) {
    final String _sql = "SELECT * FROM UserAuthVC WHERE userId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound as a parameter, not written into the SQL text.
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readFirst(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Both queries select every column of the table, so the columns must all be present.
  private UserAuthVC readFirst(final Cursor _cursor) {
    // getColumnIndexOrThrow throws when a column is missing from the result, before any row is
    // read.
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
    final int _cursorIndexOfUserData = CursorUtil.getColumnIndexOrThrow(_cursor, "userData");
    final int _cursorIndexOfVideoConference = CursorUtil.getColumnIndexOrThrow(_cursor, "videoConference");
    final int _cursorIndexOfRoom = CursorUtil.getColumnIndexOrThrow(_cursor, "room");
    final UserAuthVC _result;
    // Only the first row is mapped; an empty result gives null, which callers must check.
    if(_cursor.moveToFirst()) {
      _result = new UserAuthVC();
      _result.userId = _cursor.getLong(_cursorIndexOfUserId);
      // getString returns null for a NULL column, so unset text fields come back as null.
      _result.userData = _cursor.getString(_cursorIndexOfUserData);
      _result.videoConference = _cursor.getString(_cursorIndexOfVideoConference);
      _result.room = _cursor.getString(_cursorIndexOfRoom);
    } else {
      _result = null;
    }
    return _result;
  }
}
