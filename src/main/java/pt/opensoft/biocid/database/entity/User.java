/*
 * Room entity mapped to the User table: each public field is a column named by its @ColumnInfo,
 * uid is the primary key, and the boolean fields are stored as integers. The getters and setters
 * only read and write these fields, so a change made through them is not stored until the object
 * is passed to UserDao.insert or updateUser.
 */
package pt.opensoft.biocid.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The single local user record (uid 0). The columns and their not-null flags are those that
 * Utils.MIGRATION_1_2 creates, so a migrated database validates against this entity.
 */
@Entity
public class User {

    @PrimaryKey
    public int uid;

    @ColumnInfo(name = "user_id")
    public long userId;

    @ColumnInfo(name = "user_name")
    public String userName;

    @ColumnInfo(name = "has_pin")
    public boolean hasPin;

    @ColumnInfo(name = "is_authenticated")
    public boolean isAuthenticated;

    /**
     * The column is logged_in while the field is isLoggedIn; there is no getter, so readers use
     * the field directly.
     */
    @ColumnInfo(name = "logged_in")
    public boolean isLoggedIn;

    // Stored as an integer, so a PIN with leading zeros compares by its numeric value.
    @ColumnInfo(name = "pin")
    public int pin;

    @ColumnInfo(name = "has_fingerprint")
    public boolean hasFingerprint;

    @ColumnInfo(name = "phone")
    public String phone;

    /**
     * The column name is_verified differs from the field name phoneVerified; the schema and its
     * validation use the column name.
     */
    @ColumnInfo(name = "is_verified")
    public boolean phoneVerified;

    @ColumnInfo(name = "secret")
    public String secret;

    @ColumnInfo(name = "is_employee")
    public boolean employee;

    /**
     * uid is the primary key: updateUser finds the row by it, and insert skips an object whose uid
     * is already stored.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isHasPin() {
        return hasPin;
    }

    public void setHasPin(boolean hasPin) {
        this.hasPin = hasPin;
    }

    public void setAuthenticated(boolean authenticated) {
        isAuthenticated = authenticated;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public int getPin() {
        return pin;
    }

    public void setPin(int pin) {
        this.pin = pin;
    }

    public void setHasFingerprint(boolean hasFingerprint) {
        this.hasFingerprint = hasFingerprint;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isEmployee() {
        return employee;
    }

    public void setEmployee(boolean employee) {
        this.employee = employee;
    }
}
