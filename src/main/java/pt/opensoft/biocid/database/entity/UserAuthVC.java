package pt.opensoft.biocid.database.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A video-conference authentication waiting to be resumed: the user's JSON, the conference JSON
 * and the signaling room. One row per user id.
 */
@Entity
public class UserAuthVC {

    @PrimaryKey
    public long userId;

    public String userData;

    public String videoConference;

    public String room;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public void setVideoConference(String videoConference) {
        this.videoConference = videoConference;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
