/*
 * Captures the right fingerprint from a USB reader the same way as the left-finger screen, without
 * the user lookup or onboarding. onAttach starts the scan; updateHandler shows reader status and
 * retries after errors, and printHandler stores the finished image through FingerprintInterface
 * and opens SaveRightFingerFragment. The "FINGER_PROCESS" argument chooses between storing a
 * re-encoded right image and storing the raw scan; outside process mode it also enables closing by
 * tapping the finger image and shows the skip button. The host activity must implement
 * FingerprintInterface.
 */
package pt.opensoft.biocid.collection.fingerprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import asia.kanopi.fingerscan.Fingerprint;

import java.io.ByteArrayOutputStream;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.FingerprintInterface;

public class RightFingerprintFragment extends Fragment {
    private FingerprintInterface callback;
    private boolean isProcess;
    private Fingerprint fingerprint;
    private TextView textView;

    private Context context;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.right_fingerprint_fragment, container, false);
        // Arguments must be set, since there is no null check.
        isProcess = getArguments().getBoolean("FINGER_PROCESS", false);
        textView = view.findViewById(R.id.fingerprint_text_right);

        // The skip button is only made visible outside process mode; in process mode it keeps the
        // visibility from the layout.
        if (!isProcess){
            ImageView rightFinger = view.findViewById(R.id.fingerprint_image_right);
            rightFinger.setOnClickListener(v -> callback.finishActivity());
            Button skipButton = view.findViewById(R.id.no_sensor_button);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(v -> {
                callback.setSkippedFinger();
                callback.finishActivity();
            });
        }

        return view;
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        fingerprint = new Fingerprint();
        // Scanning begins on attach; the cast below ends in a ClassCastException naming the
        // context if it does not implement FingerprintInterface.
        fingerprint.scan(context, printHandler, updateHandler);

        try {
            callback = (FingerprintInterface) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement FingerprintInterface");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared unconditionally, since no background work in this class still uses it.
        callback = null;
        // Drops a pending retry too, so the reader does not start again for a detached fragment.
        updateHandler.removeCallbacksAndMessages(null);
        fingerprint.turnOffReader();
    }

    /**
     * Unlike the left screen, this checks neither callback nor a skip flag, only that the fragment
     * still has a context.
     */
    Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            int status = message.getData().getInt("status");
            Context ctx = getContext();
            if(ctx == null)
                return;
            // -1 is an error: the "No USB devices found" message shows the no-USB text and any
            // other error the permissions text; other statuses show the touch prompt.
            if (-1 == status) {
                String errorMessage = message.getData().getString("errorMessage");
                if ("No USB devices found".equals(errorMessage)) {
                    textView.setText(getString(R.string.fingerprint_no_usb));
                } else {
                    textView.setText(getString(R.string.fingerprint_no_perms));
                }
                // Retries after 2000 ms, repeating while errors persist and the fragment is
                // attached (onDetach withdraws the retry).
                updateHandler.postDelayed(() -> fingerprint.scan(ctx, printHandler, updateHandler), 2000);
            } else {
                textView.setText(getString(R.string.touch_right));
            }
        }
    };

    Handler printHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            int status = message.getData().getInt("status");
            // Status 0 carries the image under "img"; other statuses are only logged.
            if (status == 0) {
                byte[] fingerImage = message.getData().getByteArray("img");
                if(isProcess) {
                    // The raw bytes are stored first, then the right image is scaled to 416 by 416
                    // without filtering, passed through an identity matrix and re-encoded as JPEG
                    // at quality 100; the second setRightFingerImage call replaces the stored
                    // bytes.
                    callback.setRightFingerImage(fingerImage);
                    Bitmap fingerBitmap = callback.getRightImage();
                    Matrix matrix = new Matrix();
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(fingerBitmap, 416, 416, false);
                    Bitmap rotatedImg = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    rotatedImg.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    rotatedImg.recycle();
                    callback.setRightFingerImage(byteArray);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FINGER_PROCESS", true);
                    SaveRightFingerFragment save = new SaveRightFingerFragment();
                    save.setArguments(bundle);
                    callback.changeToFragment(save, "SAVE_RIGHT");
                }else{
                    callback.setFingerImage(fingerImage);
                    // No arguments are given here, so SaveRightFingerFragment falls back to
                    // non-process mode.
                    callback.changeToFragment(new SaveRightFingerFragment(), "SAVE_RIGHT");
                }
            } else {
                String errorMessage = message.getData().getString("errorMessage");
                Log.e("fingerprint", errorMessage);
            }
        }
    };

}
