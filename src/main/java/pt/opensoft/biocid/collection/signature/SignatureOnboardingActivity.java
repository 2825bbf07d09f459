/*
 * Shows the signature instructions in a window sized to a fraction of the screen, and closes with
 * RESULT_OK when its only button is pressed.
 */
package pt.opensoft.biocid.collection.signature;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.utils.Constants;

public class SignatureOnboardingActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // ONBOARDING_WIDTH and ONBOARDING_HEIGHT are fractions of the screen size in pixels.
        getWindow().setLayout((int) (width*Constants.ONBOARDING_WIDTH), (int) (height*Constants.ONBOARDING_HEIGHT));

        setContentView(R.layout.activity_signature_onboarding);

        FrameLayout layout = findViewById(R.id.signature_onboarding_layout);
        layout.getBackground().setAlpha(Constants.LAYOUT_ALPHA);
        // Clipping to the outline keeps child views inside the background's shape.
        layout.setClipToOutline(true);

        Button ok = findViewById(R.id.got_it_button_signature);
        ok.setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
