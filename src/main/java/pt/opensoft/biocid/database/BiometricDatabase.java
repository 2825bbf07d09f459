package pt.opensoft.biocid.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import pt.opensoft.biocid.database.dao.OnboardingDao;
import pt.opensoft.biocid.database.dao.UserAuthVCDao;
import pt.opensoft.biocid.database.dao.UserDao;
import pt.opensoft.biocid.database.entity.OnboardingPreferences;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.database.entity.UserAuthVC;

/**
 * The app's local store. The annotation processor does not run, so BiometricDatabase_Impl beside
 * this class is kept by hand in Room's generated form; a change to an entity must be made there
 * too (tables, validation and identity hash).
 */
@Database(entities = {User.class, UserAuthVC.class, OnboardingPreferences.class}, version = 2, exportSchema = false)
public abstract class BiometricDatabase extends RoomDatabase {

    public abstract UserDao userDao();

    public abstract UserAuthVCDao userAuthVC();

    public abstract OnboardingDao onboardingDao();
}
