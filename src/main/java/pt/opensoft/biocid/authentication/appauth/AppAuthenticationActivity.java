/*
 * Guards a step behind a time-based one-time code. On a worker thread it loads the local user from
 * the Room database. If no secret is stored it shows a fragment that creates one; otherwise it
 * starts code refresh and shows the code-entry fragment. Saving a secret from the first fragment
 * stores it and moves to code entry. Both fragments reach the activity through
 * AuthenticationInterface, and a correct code ends it with RESULT_OK.
 */
package pt.opensoft.biocid.authentication.appauth;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.room.Room;

import de.taimos.totp.TOTP;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.interfaces.AuthenticationInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class AppAuthenticationActivity extends AppCompatActivity implements AuthenticationInterface {

    private String secret, code;
    /**
     * Created on the main thread along with the activity, so reposted refreshes run there even
     * when the first call comes from a worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds in one TOTP time step.
     */
    int delay = 30 * 1000;
    private BiometricDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_auth);

        // Room rejects queries on the main thread by default, which is why the lookups below run
        // on new threads.
        database = Room.databaseBuilder(getApplicationContext(), BiometricDatabase.class, "biometric_database").addMigrations(Utils.MIGRATION_1_2).build();

        new Thread(() ->
        {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);

            if (user.getSecret() == null) {
                changeToFragment(new GenerateSecretKeyFragment());
            } else {
                secret = user.getSecret();
                startHandler();
                changeToFragment(new AuthCodeFragment());
            }
        }).start();
    }

    public void changeToFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss lets the swap go through even after the activity state was
        // saved, where commit would throw.
        ft.replace(R.id.app_auth_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void saveSecret(String secret) {
        this.secret = secret;
        new Thread(() ->
        {
            User user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            user.setSecret(secret);
            database.userDao().updateUser(user);
            startHandler();
            changeToFragment(new AuthCodeFragment());
        }).start();
    }

    @Override
    public boolean validateCode(String inputCode) {
        // code is null until startHandler first runs, so any input fails before then. The match is
        // exact, so surrounding spaces also fail.
        return inputCode.equals(code);
    }

    @Override
    public void finishActivity() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The code is computed now and again at the start of each 30 s TOTP window, so it stays the
     * one an authenticator shows for as long as the screen is open.
     */
    private void startHandler() {
        code = getTOTPCode(secret);
        // Waits until the next step boundary. At 12000 ms into a step, it waits 30000 - 12000 =
        // 18000 ms.
        handler.postDelayed(this::startHandler, delay - System.currentTimeMillis() % delay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the code refresh, which reposts itself.
        handler.removeCallbacksAndMessages(null);
    }

    private String getTOTPCode(String secretKey) {
        // The secret is stored as Base32 text. It is decoded to bytes and re-encoded as hex, the
        // key form TOTP.getOTP takes.
        String hexKey = Hex.encodeHexString(new Base32().decode(secretKey));
        return TOTP.getOTP(hexKey);
    }
}
