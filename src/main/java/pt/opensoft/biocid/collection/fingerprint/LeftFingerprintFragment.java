/*
 * Captures the left fingerprint from a USB reader and passes it to the host activity. onAttach
 * starts the scan with two main-thread handlers: updateHandler shows reader status and retries
 * after errors, and printHandler takes the finished image, stores it through FingerprintInterface
 * and switches to SaveLeftFingerFragment. Meanwhile onCreateView loads the local user on a
 * background thread to report an employee to the host and to label the skip button. The host
 * activity must implement FingerprintInterface, and the "FINGER_PROCESS" argument picks whether
 * the image is stored as a re-encoded left image or as raw bytes.
 */
package pt.opensoft.biocid.collection.fingerprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.room.Room;

import asia.kanopi.fingerscan.Fingerprint;

import java.io.ByteArrayOutputStream;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.database.BiometricDatabase;
import pt.opensoft.biocid.database.entity.User;
import pt.opensoft.biocid.interfaces.FingerprintInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class LeftFingerprintFragment extends Fragment {

    private BiometricDatabase database;
    private Button skipButton;

    private FingerprintInterface callback;
    /**
     * From the "FINGER_PROCESS" argument; when false, tapping the finger image also closes the
     * activity.
     */
    private boolean isProcess;
    /**
     * Set only by setFirstTime, which must run before onCreateView for the onboarding to start.
     */
    private boolean firstTime;
    private Fingerprint fingerprint;
    private TextView textView;

    private User user;
    /**
     * For an employee, isGetUser and isDetached let the later of onDetach and the user thread
     * clear callback; skippedButton stops status text once skip is pressed.
     */
    private boolean isGetUser, isDetached, skippedButton;

    private Context context;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.left_fingerprint_fragment, container, false);

        isGetUser = false;
        isDetached = false;
        skippedButton = false;

        // There is no null check, so the fragment must be created with an arguments bundle.
        isProcess = getArguments().getBoolean("FINGER_PROCESS", false);

        textView = view.findViewById(R.id.fingerprint_text);
        skipButton = view.findViewById(R.id.no_sensor_button);
        // callback is already set because onAttach runs before onCreateView; each view creation
        // builds a new database instance.
        database = Room.databaseBuilder(callback.getContext(), BiometricDatabase.class, "biometric_database")
                .addMigrations(Utils.MIGRATION_1_2)
                .build();
        getUser();

        if (firstTime)
            callback.startOnboarding();

        if (!isProcess){
            ImageView leftFinger = view.findViewById(R.id.fingerprint_image_left);
            leftFinger.setOnClickListener(v -> callback.finishActivity());
        }

        // skippedButton is set first so status messages arriving before the activity closes no
        // longer touch the prompt.
        skipButton.setOnClickListener(v -> {
            skippedButton = true;
            callback.setSkippedFinger();
            callback.finishActivity();
        });

        return view;
    }

    /**
     * The query runs off the main thread, which Room rejects by default. Its result is used
     * without a null check, so the local user row must exist.
     */
    private void getUser() {
        new Thread(() -> {
            user = database.userDao().getUserById(Constants.LOCAL_USER_ID);
            if (user.isEmployee()) {
                callback.setIsEmployee();
                isGetUser = true;
                // onDetach ran before the lookup finished and left callback set, so it is cleared
                // here instead.
                if (isDetached) {
                    isDetached = false;
                    callback = null;
                }
            }
            if (user.isEmployee()) {
                // Button text can only be changed on the UI thread. The button posts it and gives
                // its own resources, since a quick scan or leaving the screen may have detached
                // this fragment (and dropped its activity) by then.
                skipButton.post(() -> changeText(skipButton.getResources().getString(R.string.skip_finger)));
            } else {
                skipButton.post(() -> changeText(skipButton.getResources().getString(R.string.no_sensor)));
            }
        }).start();
    }

    public void changeText(String text){
        skipButton.setText(text);
    }

    void setFirstTime() {
        firstTime = true;
    }

    /**
     * Scanning starts on attach and the flags are reset here as well as in onCreateView. A context
     * that does not implement FingerprintInterface ends in a ClassCastException naming it.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        fingerprint = new Fingerprint();
        fingerprint.scan(context, printHandler, updateHandler);

        isGetUser = false;
        isDetached = false;
        skippedButton = false;

        try {
            callback = (FingerprintInterface) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement FingerprintInterface");
        }
    }

    public void onDetach() {
        super.onDetach();
        // If the employee lookup already finished, callback is cleared now; otherwise isDetached
        // tells the user thread to clear it.
        if (isGetUser) {
            isGetUser = false;
            callback = null;
        }
        isDetached = true;
        // Stops the reader, and drops a pending retry, so nothing keeps posting to this
        // fragment's handlers.
        updateHandler.removeCallbacksAndMessages(null);
        fingerprint.turnOffReader();
    }

    /**
     * Returns early once the fragment has no context, and stays silent when callback is gone or
     * skip was pressed.
     */
    Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            Context ctx = getContext();
            if(ctx == null)
                return;
            int status = message.getData().getInt("status");
            if(callback != null && !skippedButton) {
                callback.printSensorMessage(status, message);
                // Status -1 is an error: the library's "No USB devices found" message shows the
                // no-USB text and any other error the permissions text. Other statuses show the
                // touch prompt.
                if (-1 == status) {
                    String errorMessage = message.getData().getString("errorMessage");
                    if ("No USB devices found".equals(errorMessage)) {
                        textView.setText(getString(R.string.fingerprint_no_usb));
                    } else {
                        textView.setText(getString(R.string.fingerprint_no_perms));
                    }
                    // Retries after 2000 ms; a failed retry comes back here, so this repeats while
                    // the fragment stays attached (onDetach withdraws the retry).
                    updateHandler.postDelayed(() -> fingerprint.scan(ctx, printHandler, updateHandler), 2000);
                } else {
                    textView.setText(getString(R.string.touch_left));
                }
            }

        }
    };

    Handler printHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            int status = message.getData().getInt("status");
            // Status 0 carries the captured image under "img"; any other status shows the
            // library's error message as a toast.
            if (status == 0) {
                byte[] fingerImage = message.getData().getByteArray("img");
                if(isProcess) {
                    // The raw bytes are stored first, then getLeftImage's bitmap is scaled to 416
                    // by 416 without filtering, passed through an identity matrix and encoded as
                    // JPEG at quality 100; the second setLeftFingerImage call replaces the stored
                    // bytes with that JPEG.
                    callback.setLeftFingerImage(fingerImage);
                    Bitmap fingerBitmap = callback.getLeftImage();
                    Matrix matrix = new Matrix();
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(fingerBitmap, 416, 416, false);
                    Bitmap rotatedImg = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    rotatedImg.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    rotatedImg.recycle();
                    callback.setLeftFingerImage(byteArray);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FINGER_PROCESS", true);
                    SaveLeftFingerFragment save = new SaveLeftFingerFragment();
                    save.setArguments(bundle);
                    callback.changeToFragment(save, "SAVE_LEFT");
                }else{
                    // Outside process mode the raw scan goes to setFingerImage, and the save
                    // screen gets FINGER_PROCESS false.
                    callback.setFingerImage(fingerImage);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("FINGER_PROCESS", false);
                    SaveLeftFingerFragment save = new SaveLeftFingerFragment();
                    save.setArguments(bundle);
                    callback.changeToFragment(save, "SAVE_LEFT");
                }
            } else {
                String errorMessage = message.getData().getString("errorMessage");
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };

}
