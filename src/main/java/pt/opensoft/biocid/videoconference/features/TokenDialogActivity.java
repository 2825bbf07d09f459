package pt.opensoft.biocid.videoconference.features;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.videoconference.handlers.SignalingHandler;

/**
 * The type Token dialog activity.
 */
public class TokenDialogActivity extends AppCompatActivity implements SignalingHandler.TokenInterface {

    /**
     * Called when activity creation
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String tokenExtra = intent.getStringExtra("Token");
        SignalingHandler.getInstance().initializeTokenHandler(this);

        // Create an instance of the dialog fragment and show it
        Bundle tokenBundle = new Bundle();
        tokenBundle.putString("token", tokenExtra);

        TokenDisplayFragment tokenFragment = new TokenDisplayFragment();
        tokenFragment.setArguments(tokenBundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        getWindow().setLayout((int)(width * 0.8), (int)(height * 0.1));

        setContentView(R.layout.token_layout);

        // After a recreation the fragment manager restores the token fragment itself.
        if (savedInstanceState == null) {
            transaction.add(R.id.TokenContainer, tokenFragment, "tokenFrag").commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Do not finish the activity when the back button is pressed
    }

    @Override
    public void tokenResponseHandler() {
        finish();
    }
}
