/*
 * Declares the OnboardingPreferences operations that OnboardingDao_Impl carries out: fetch the
 * first row of a given type, and insert one row.
 */
package pt.opensoft.biocid.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import pt.opensoft.biocid.database.entity.OnboardingPreferences;

@Dao
public interface OnboardingDao {

    @Query("SELECT * FROM OnboardingPreferences WHERE type = :type LIMIT 1")
    OnboardingPreferences findByType(String type);

    @Insert
    void insert(OnboardingPreferences onboardingPreferences);
}
