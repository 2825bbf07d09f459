package pt.opensoft.biocid.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import pt.opensoft.biocid.database.entity.UserAuthVC;

@Dao
public interface UserAuthVCDao {

    // The app keeps at most one pending record, so the first row is the one to resume.
    @Query("SELECT * FROM UserAuthVC LIMIT 1")
    UserAuthVC getUserAuth();

    @Query("SELECT * FROM UserAuthVC WHERE userId = :userId LIMIT 1")
    UserAuthVC getUserAuthVCById(long userId);

    @Insert
    void insert(UserAuthVC userAuthVC);

    @Delete
    void deleteAuth(UserAuthVC userAuthVC);
}
