/*
 * Declares the User table operations: an insert that silently skips a row whose uid already
 * exists, an update matched on uid, and a lookup that compares uid with LIKE.
 */
package pt.opensoft.biocid.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import pt.opensoft.biocid.database.entity.User;

@Dao
public interface UserDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(User user);

    @Update
    void updateUser(User user);

    @Query("SELECT * FROM user WHERE uid LIKE :userId LIMIT 1")
    User getUserById(int userId);
}
