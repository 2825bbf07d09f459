/*
 * Room table with one onboarding choice per row, stored under an int key as the name of an
 * OnboardingType constant.
 */
package pt.opensoft.biocid.database.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import pt.opensoft.biocid.enums.OnboardingType;

@Entity
public class OnboardingPreferences {

    @PrimaryKey
    public int uid;

    @ColumnInfo(name = "type")
    public String type;

    public OnboardingPreferences() {
    }

    public OnboardingPreferences(OnboardingType value) {
        this.type = value.name();
    }
}
