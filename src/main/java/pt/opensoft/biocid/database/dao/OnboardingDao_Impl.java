/*
 * Runs the two OnboardingDao operations against the database it is given: insert goes through an
 * insertion adapter inside a transaction, and findByType binds its argument to a pooled query and
 * maps the first matching row, if any, into an OnboardingPreferences.
 */
package pt.opensoft.biocid.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import pt.opensoft.biocid.database.entity.OnboardingPreferences;

/**
 * Written by hand in the form Room 2.2.5 generates, because the annotation processor does not run.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OnboardingDao_Impl implements OnboardingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OnboardingPreferences> __insertionAdapterOfOnboardingPreferences;

  public OnboardingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOnboardingPreferences = new EntityInsertionAdapter<OnboardingPreferences>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a row with a uid already stored fail with a constraint error instead of
        // replacing it, and the transaction in insert then rolls back.
        return "INSERT OR ABORT INTO `OnboardingPreferences` (`uid`,`type`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OnboardingPreferences value) {
        stmt.bindLong(1, value.uid);
        // A null type is stored as SQL NULL.
        if (value.type == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.type);
        }
      }
    };
  }

  @Override
  public void insert(final OnboardingPreferences onboardingPreferences) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOnboardingPreferences.insert(onboardingPreferences);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public OnboardingPreferences findByType(final String type) {
    final String _sql = "SELECT * FROM OnboardingPreferences WHERE type = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Since type = NULL is never true in SQL, findByType(null) returns null even when rows with a
    // null type exist.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final OnboardingPreferences _result;
      // Only the first row is read; with no match the result is null rather than an empty object.
      if(_cursor.moveToFirst()) {
        _result = new OnboardingPreferences();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.type = _cursor.getString(_cursorIndexOfType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // release hands the statement back to RoomSQLiteQuery's shared pool, so it must not be used
      // after this.
      _statement.release();
    }
  }
}
