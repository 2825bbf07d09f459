/*
 * Shows fingerprint onboarding as a reduced window over the caller: the window is sized to a
 * fraction of the display, its rounded background is made translucent, and a button hides that
 * background and finishes the activity.
 */
package pt.opensoft.biocid.collection.fingerprint;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.utils.Constants;

public class FingerprintOnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Both sizes are the full display size in pixels scaled by their factors, and the int cast
        // drops any fraction.
        getWindow().setLayout((int) (width * Constants.ONBOARDING_WIDTH), (int) (height * Constants.ONBOARDING_HEIGHT));

        setContentView(R.layout.activity_fingerprint_onboarding);
        FrameLayout frameLayout = findViewById(R.id.fingerprint_onboarding_layout);
        frameLayout.getBackground().setAlpha(Constants.LAYOUT_ALPHA);
        // Clips the content to the background's outline, so the children follow its shape.
        frameLayout.setClipToOutline(true);

        Button closeButton = findViewById(R.id.got_it_button_fingerprint);
        closeButton.setOnClickListener((view) -> {
            frameLayout.getBackground().setAlpha(0);
            finish();
        });
    }
}
