/*
 * Captures the front and then the back of an identity card through PolygonCardPhotoFragment and
 * submits both images for document validation. The fragment calls setCardFront or setCardBack
 * according to isFront, which this activity flips after each photo. After the front photo a check
 * mark shows, and two successive 2000 ms delays later the shutter is enabled again with back-side
 * text. setCardBack sends both file paths to validateDocument, and validateDocCallback either
 * finishes with RESULT_OK or restarts at the front with a new fragment. The screen size measured
 * in onCreate becomes the fragment's camera target resolution.
 */
package pt.opensoft.biocid.authentication.polygon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cdflynn.android.library.checkview.CheckView;

import com.evrafen.biometrid_auth_android_sdk.engines.BiometridAuthDocs;
import com.evrafen.biometrid_auth_android_sdk.enums.Engine;
import com.evrafen.biometrid_auth_android_sdk.enums.Errors;
import com.evrafen.biometrid_auth_android_sdk.enums.FaceResponseStatus;
import com.evrafen.biometrid_auth_android_sdk.enums.SessionType;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthDocsCallback;
import com.evrafen.biometrid_auth_android_sdk.interfaces.AuthFaceCallback;

import java.io.File;

import org.json.JSONObject;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.PolygonInterface;

public class PolygonCardActivity extends AppCompatActivity implements AuthFaceCallback, AuthDocsCallback, PolygonInterface {

    private final static String mPublicKey = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5PxZ3DLj+zP6T6HFgzzk\nM77LdzP3fojBoLasw7EfzvLMnJNUlyRb5m8e5QyyJxI+wRjsALHvFgLzGwxM8ehz\nDqqBZed+f4w33GgQXFZOS4AOvyPbALgCYoLehigLAbbCNTkeY5RDcmmSI/sbp+s6\nmAiAKKvCdIqe17bltZ/rfEoL3gPKEfLXeN549LTj3XBp0hvG4loQ6eC1E1tRzSkf\nGJD4GIVvR+j12gXAaftj3ahfYxioBH7F7HQxzmWkwDyn3bqU54eaiB7f0ftsPpWM\nceUaqkL2DZUvgN0efEJjnWy5y1/Gkq5GGWCROI9XG/SwXJ30BbVUehTbVcD70+ZF\n8QIDAQAB\n-----END PUBLIC KEY-----";
    private String liveness_token = "YOUR_LIVENESS_TOKEN";
    private String biometridId;
    /**
     * True while the next photo is the front; setCardFront sets it false and setCardBack sets it
     * true again.
     */
    private boolean isFront;
    private File cardFront;
    private File cardBack;

    /**
     * Filled once in onCreate; getWidth and getHeight read it, so it must be measured before the
     * fragment's onCreateView runs.
     */
    private DisplayMetrics displayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygon_card);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Intent intent = getIntent();
        biometridId = intent.getStringExtra("biometridId");
        isFront = true;
        // Added only after displayMetrics is filled, because the fragment asks for the width and
        // height while building its view.
        changeToFragment(new PolygonCardPhotoFragment(), "Front");
    }

    /**
     * replace swaps whatever fragment is in polygonCardContainer; commitAllowingStateLoss lets it
     * run from a callback after state was saved, though such a change is not kept if the activity
     * is restored.
     */
    public void changeToFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.polygonCardContainer, fragment, tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void setCardFront(File frontCard, View view) {
        // The file is kept for setCardBack, and the flag flips before any UI work so the next
        // capture routes to the back.
        cardFront = frontCard;
        isFront = false;
        runOnUiThread(() -> {
            ProgressBar pb = view.findViewById(R.id.card_progress);
            CheckView checkView = view.findViewById(R.id.check);
            ImageButton shutterButton = view.findViewById(R.id.capture_button);

            // Show progress and disable the shutter while the front photo is handled
            pb.setVisibility(View.VISIBLE);
            // Disabling and dimming the shutter stops a tap from taking the back photo before the
            // front is marked done.
            shutterButton.setClickable(false);
            shutterButton.setAlpha(0.4f);
            Handler handler = new Handler();
            Runnable runnable = () -> {
                // Mark the front photo as done
                pb.setVisibility(View.INVISIBLE);
                checkView.check();
                // changeToBack posts another 2000 ms delay, so the shutter works again about 4000
                // ms after the front photo is saved.
                changeToBack(view);
            };
            handler.postDelayed(runnable, 2000);
        });
    }

    private void changeToBack(View view) {
        runOnUiThread(() -> {
            TextView textView = view.findViewById(R.id.ovalText);
            CheckView checkView = view.findViewById(R.id.check);
            ImageButton shutterButton = view.findViewById(R.id.capture_button);
            Handler handler = new Handler();
            Runnable runnable = () -> {
                // Prepare UI for the back of the card
                shutterButton.setClickable(true);
                shutterButton.setAlpha(1.0f);
                // Unchecking the mark lets the same fragment view serve the back side.
                checkView.uncheck();
                textView.setText(getResources().getString(R.string.photo_card_back_text));
            };
            handler.postDelayed(runnable, 2000);
        });
    }

    @Override
    public void setCardBack(File backCard, View view) {
        cardBack = backCard;
        isFront = true;
        Log.i("Photo", "Both pictures taken");

        // cardFront comes from the earlier setCardFront call; the answer arrives in
        // validateDocCallback.
        BiometridAuthDocs.getInstance().validateDocument(cardFront.getPath(), cardBack.getPath(), PolygonCardActivity.this);
    }

    @Override
    public boolean isFront() {
        return isFront;
    }

    @Override
    public int getWidth() {
        return displayMetrics.widthPixels;
    }

    @Override
    public int getHeight() {
        return displayMetrics.heightPixels;
    }

    /**
     * Only validateDocCallback acts here; the other callbacks are required by the interfaces and
     * do nothing.
     */
    @Override
    public void analyzeFaceCallback(boolean b, SessionType sessionType, FaceResponseStatus faceResponseStatus, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void livenessDetectionResult(boolean b, String base64Entity, String resultCode, Errors errors) {

    }

    @Override
    public void validateEntityCallback(boolean b, JSONObject jsonObject, Errors errors) {

    }

    /**
     * Arrives off the main thread. A validated card ends the screen; a refused one is told, and
     * the capture starts again at the front (setCardBack already set isFront back to true).
     */
    @Override
    public void validateDocCallback(boolean success, JSONObject jsonObject, Errors errors) {
        runOnUiThread(() -> {
            if (success) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.card_not_validated, Toast.LENGTH_LONG).show();
                changeToFragment(new PolygonCardPhotoFragment(), "Front");
            }
        });
    }

    @Override
    public void findUserByFaceCallback(boolean b, String s, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void findUserFacePropertiesCallback(boolean b, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void authFlowCallback(boolean b, Engine engine, JSONObject jsonObject, Errors errors) {

    }

    @Override
    public void restartSessionCallback(boolean b, JSONObject jsonObject, Errors errors) {

    }
}
