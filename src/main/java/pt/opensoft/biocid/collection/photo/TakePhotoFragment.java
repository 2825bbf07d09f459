/*
 * Runs a live camera preview, checks frames for one face inside an on-screen oval, and takes a
 * photo on its own once the face and the phone's tilt both pass for 1.2 seconds. The host
 * activity, reached through PhotoInterface, supplies the screen size, the sensor manager and the
 * lens and overlay flags, and it receives the rotated bitmap. A sensor listener turns
 * accelerometer and magnetometer readings into a phoneIsStraight verdict once per second. The face
 * analyser reads that flag, and the listener reads the analyser's faceIsInside flag back.
 * onCreateView needs the callback set in onAttach, and onResume needs the sensorManager set in
 * onCreateView.
 */
package pt.opensoft.biocid.collection.photo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.FocusInterface;
import pt.opensoft.biocid.interfaces.PermissionsCallback;
import pt.opensoft.biocid.interfaces.PhotoInterface;
import pt.opensoft.biocid.utils.Constants;
import pt.opensoft.biocid.videoconference.utilities.Utils;

/**
 * Implements PermissionsCallback so that the permission alert shown in onCreateView can call
 * okButtonFunction back.
 */
public class TakePhotoFragment extends Fragment implements PermissionsCallback {
    private static String TAG = "TakePhotoFragment";

    /**
     * The host activity, cast in onAttach. It is cleared in onDetach if a photo was already taken,
     * or by the capture callbacks if detachment came first.
     */
    private PhotoInterface callback;

    /**
     * Starts as FRONT, becomes BACK in onCreateView when the host reports getIsBack, and is
     * toggled by the change camera button.
     */
    private CameraX.LensFacing lensFacing = CameraX.LensFacing.FRONT;
    /**
     * Built from the host width and height. For example, 1080 by 1920 gives 1080/1920, used as the
     * target ratio by preview, capture and analysis.
     */
    private Rational aspectRatio;
    /**
     * Used as the target resolution for all three use cases, and as the reference size when face
     * boxes are scaled in isInBoundingBox.
     */
    private android.util.Size screen;
    /**
     * Set by analyze only when a frame's size differs from the screen, then read and reset to null
     * by isInBoundingBox.
     */
    private android.util.Size imageSize;
    /**
     * Captured in onCreateView and used by takePicture to reach the app's files directory.
     */
    private Context context;

    /**
     * Set through setFirstTime before the view is created, so that onCreateView starts onboarding
     * on the host.
     */
    private boolean firstTime;
    /**
     * Rebuilt by each startCamera call, so takePicture uses the capture use case bound for the
     * current lens.
     */
    private ImageCapture imageCapture;
    /**
     * One instance serves both the analysis use case and the sensor listener, which reads its
     * faceIsInside flag.
     */
    private FaceDetectorAnalyser faceAnalyzer;
    /**
     * A single thread runs both frame analysis and the image-save callbacks, so these never run at
     * the same time as each other.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    //Views
    private View view;
    /**
     * Receives the preview SurfaceTexture, and its layout bounds also set the oval limits in
     * isInBoundingBox.
     */
    private TextureView viewFinder;
    /**
     * Points at either the vertical or the horizontal overlay view; the rotate button swaps them.
     */
    private FocusInterface overlay;
    private AppCompatImageButton imageButton;
    /**
     * Like overlay, this is swapped between the vertical and horizontal text views.
     */
    private TextView ovalText;

    //Orientation sensor state
    private boolean sensorRunning;
    /**
     * Written by the sensor listener at most once per second, and read by the analyser before it
     * accepts a face and by the delayed capture check.
     */
    private boolean phoneIsStraight;
    /**
     * Latest accelerometer values, copied in from each sensor event.
     */
    private final float[] accelerometerReading = new float[3];
    /**
     * Latest magnetometer values, copied in the same way.
     */
    private final float[] magnetometerReading = new float[3];
    /**
     * 3x3 rotation matrix produced from the two readings by getRotationMatrix.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * Azimuth, pitch and roll in radians from getOrientation; index 1 is checked in vertical mode
     * and index 2 in horizontal mode.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * Time of the last orientation verdict. Starting at 0 makes the first event produce a verdict
     * at once.
     */
    private long lastEvent = 0;
    private SensorManager sensorManager;

    // Flags to check if the taked photo was already taked and to check if the
    // fragment was detached
    private boolean isTakedPhoto;
    /**
     * Set in onDetach, so that a capture finishing after detachment drops the callback itself.
     */
    private boolean isDetached;
    // Set while a picture is being taken, so later capture checks take no second one.
    private boolean isTakingPhoto;

    //set once face detection fails, stops further analysis
    private boolean isDone;

    /**
     * Resets the photo and detach flags so a reattached instance starts clean, then casts the host
     * to PhotoInterface.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        isTakedPhoto = false;
        isDetached = false;
        try {
            callback = (PhotoInterface) context;

        } catch (ClassCastException e) {
            // Rethrows with the context's name, so the failure names the host that lacks the
            // interface.
            throw new ClassCastException(context.toString() + " must implement PhotoInterface");
        }
    }

    /**
     * Package-private; it must be called before onCreateView for onboarding to start.
     */
    void setFirstTime() {
        firstTime = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume, since onPause unregisters them.
        startOrientationSensor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // One call unregisters the shared listener from both sensors registered in
        // startOrientationSensor.
        sensorManager.unregisterListener(mySensorEventListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With a photo already taken, no capture callback will still need the host, so it is
        // dropped here. Otherwise the pending callback drops it when it sees isDetached.
        if(isTakedPhoto) {
            isTakedPhoto = false;
            callback = null;
        }
        isDetached = true;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.take_photo_fragment, container, false);

        isTakedPhoto = false;
        isDetached = false;
        // Starts onboarding on the host only when setFirstTime ran before the view was created.
        if(firstTime) {
            callback.startOnboarding();
        }
        // Restores the lens the host last recorded, so a recreated view keeps the user's camera
        // choice.
        if(callback.getIsBack()) lensFacing = CameraX.LensFacing.BACK;

        viewFinder = view.findViewById(R.id.view_finder);
        overlay = view.findViewById(R.id.overlay);
        imageButton = view.findViewById(R.id.capture_button);
        ovalText = view.findViewById(R.id.ovalText);
        AppCompatImageButton changeCameraButton = view.findViewById(R.id.change_camera_button);
        AppCompatImageButton changeOverlay = view.findViewById(R.id.rotate_camera_button);

        int width = callback.getWidth();
        int height = callback.getHeight();
        screen = new Size(width, height);
        aspectRatio = new Rational(width, height);

        // Must be set here, before onResume registers the sensor listener on it.
        sensorManager = callback.getManager();
        faceAnalyzer = new FaceDetectorAnalyser();
        context = getContext();
        isTakedPhoto = false;

        if (allPermissionsGranted()) {
            // Posting to the view queues startCamera on the UI thread after the view is attached,
            // instead of binding while the view is still being built.
            viewFinder.post(this::startCamera);
        } else {
            // Without camera permission no camera is started; the alert calls okButtonFunction,
            // which finishes the activity.
            Utils.permissionsAlert(requireActivity(), requireActivity().getPackageName(), this);
        }


        // Recomputes the display-rotation transform each time the viewfinder's bounds change.
        viewFinder.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateTransform());

        // Starts with the oval prompt and a disabled, dimmed capture button.
        setOverlay(getResources().getString(R.string.photo_oval_text), false);

        // Flips the lens and stores the choice on the host. unbindAll releases the old use cases
        // before startCamera binds new ones for the other lens.
        changeCameraButton.setOnClickListener(v -> {
            if (callback.getIsBack()) {
                lensFacing = CameraX.LensFacing.FRONT;
                callback.setIsBack(false);
            } else {
                lensFacing = CameraX.LensFacing.BACK;
                callback.setIsBack(true);
            }
            CameraX.unbindAll();
            startCamera();
        });

        // Switches between vertical and horizontal overlays by hiding the current view, repointing
        // the field and showing the new one. The host flag it sets also changes the analyser's
        // rotation, its oval bounds and the angle the sensor listener checks.
        changeOverlay.setOnClickListener(v -> {
            if (callback.getIsHorizontal()) {
                callback.setIsHorizontal(false);
                ovalText.setVisibility(View.INVISIBLE);
                ovalText = view.findViewById(R.id.ovalText);

                overlay.setVisibility(View.INVISIBLE);
                overlay = view.findViewById(R.id.overlay);

            } else {
                callback.setIsHorizontal(true);

                ovalText.setVisibility(View.INVISIBLE);
                ovalText = view.findViewById(R.id.ovalTextHorizontal);

                overlay.setVisibility(View.INVISIBLE);
                overlay = view.findViewById(R.id.overlay_horizontal);
            }
            ovalText.setVisibility(View.VISIBLE);
            overlay.setVisibility(View.VISIBLE);
        });

        return view;
    }

    @Override
    public void okButtonFunction() {
        // Called from the permission alert; closing the activity is the only way out when the
        // camera permission is refused.
        requireActivity().finish();
    }

    /**
     * Both sensors feed one listener, since getRotationMatrix needs gravity and the geomagnetic
     * field together. A missing sensor is skipped, and its array keeps its last values, starting
     * at zeros. Any exception is reported as a toast on the UI thread.
     */
    private void startOrientationSensor(){
        try {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null){
                // us the same sensorEventListener to the two sensors
                // since we are using a switch, we get to know what sensor and value is using sensorEvent.sensor.getType()
                sensorManager.registerListener(mySensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            }

            Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (magneticField != null){
                sensorManager.registerListener(mySensorEventListener, magneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            }
        }catch (Exception e){
            requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), "Error getting sensors", Toast.LENGTH_SHORT).show());
        }
    }

    private final SensorEventListener mySensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            long curTime = System.currentTimeMillis();

            // The sensor type decides which reading array the event's first three values
            // overwrite.
            switch(sensorEvent.sensor.getType()) {

                case Sensor.TYPE_ACCELEROMETER:

                    System.arraycopy(sensorEvent.values, 0, accelerometerReading,
                            0, accelerometerReading.length);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:

                    System.arraycopy(sensorEvent.values, 0, magnetometerReading,
                            0, magnetometerReading.length);
                    break;

            }
            // Angles are recomputed on every event, even though a verdict is made at most once per
            // second.
            updateOrientationAngles();

            // only allow one update every second.
            if ((curTime - lastEvent) >= TimeUnit.SECONDS.toMillis(1)){

                // The tilt is judged only while the analyser has a face inside. Otherwise
                // phoneIsStraight is set true each second. In vertical mode, a pitch above
                // LOWER_PITCH_THRESHOLD or below UPPER_PITCH_THRESHOLD counts as wrong.
                if(!callback.getIsHorizontal() && faceAnalyzer.faceIsInside() && (orientationAngles[1] > Constants.LOWER_PITCH_THRESHOLD || orientationAngles[1] < Constants.UPPER_PITCH_THRESHOLD)) {
                    setWrongOrientation();

                } else if (callback.getIsHorizontal() && faceAnalyzer.faceIsInside() && (orientationAngles[2] > Constants.LOWER_PITCH_THRESHOLD || orientationAngles[2] < Constants.UPPER_PITCH_THRESHOLD)) {
                    setWrongOrientation();

                } else {
                    phoneIsStraight = true;
                }
                // Updated only when a verdict is made, so events between verdicts just refresh the
                // angles.
                lastEvent = curTime;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
        // The inclination matrix is not needed, so null is passed for it. getOrientation then
        // fills the three angles from the rotation matrix.
        public void updateOrientationAngles() {

            SensorManager.getRotationMatrix(rotationMatrix, null,
                    accelerometerReading, magnetometerReading);

            SensorManager.getOrientation(rotationMatrix, orientationAngles);

        }
        // Marks the overlay as out of focus and clears phoneIsStraight. That blocks a pending
        // delayed capture and stops the analyser's no-face branch from overwriting this message.
        private void setWrongOrientation(){
            overlay.wrongFocus();

            // getResources needs an attached fragment, so the text is updated only while isAdded.
            if(isAdded()) setOverlay(getResources().getString(R.string.wrong_orientation),false);

            phoneIsStraight = false;
        }
    };

    /**
     * Builds preview, capture and analysis for the current lens and screen size, and binds them to
     * this fragment's lifecycle so CameraX starts and stops them with it.
     */
    @SuppressLint({"RestrictedApi", "UnsafeExperimentalUsageError"})
    private void startCamera() {
        Preview preview = getPreview();
        imageCapture = getImageCapture();
        ImageAnalysis imageAnalysis = getImageAnalysis(faceAnalyzer,"FaceAnalyzer");

        //bind to lifecycle:
        CameraX.bindToLifecycle(this, preview , imageCapture , imageAnalysis);
    }
    /**
     * function to get the preview
     *
     * @return final preview
     */
    private Preview getPreview() {
        // Create configuration object for the viewfinder use case
        PreviewConfig previewConfig = new PreviewConfig.Builder()
                .setTargetAspectRatioCustom(aspectRatio)
                .setTargetResolution(screen)
                .setLensFacing(lensFacing)
                .build();

        // Build the viewfinder use case
        Preview preview = new Preview(previewConfig);

        // Every time the viewfinder is updated, recompute layout
        preview.setOnPreviewOutputUpdateListener(output -> {

            // Removing and re-adding the TextureView lets it take the new SurfaceTexture. Index 0
            // keeps it beneath the overlay and buttons, which are drawn after it.
            ViewGroup parent = (ViewGroup) viewFinder.getParent();
            parent.removeView(viewFinder);
            parent.addView(viewFinder, 0);

            viewFinder.setSurfaceTexture(output.getSurfaceTexture());
            updateTransform();
        });

        return preview;
    }
    /**
     * function to get the imageCapture
     *
     * @return final image capture
     */
    private ImageCapture getImageCapture() {
        // Uses the same ratio, resolution and lens as the preview, so the saved picture frames
        // what the user sees.
        ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig.Builder()
                .setTargetAspectRatioCustom(aspectRatio)
                .setTargetResolution(screen)
                .setLensFacing(lensFacing)
                .build();

        return new ImageCapture(imageCaptureConfig);
    }
    /**
     * function to get the image analysis
     *
     * @return final imageAnalysis
     */
    private ImageAnalysis getImageAnalysis(ImageAnalysis.Analyzer analyzer, String nameOfThread) {

        // ACQUIRE_LATEST_IMAGE gives the analyser the newest frame, dropping older ones when
        // analysis falls behind.
        ImageAnalysisConfig imageAnalysisConfig = new ImageAnalysisConfig.Builder()
                .setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
                .setTargetAspectRatioCustom(aspectRatio)
                .setTargetResolution(screen)
                .setLensFacing(lensFacing)
                .build();

        ImageAnalysis imageAnalysis = new ImageAnalysis(imageAnalysisConfig);


        // Analysis runs on the shared single-thread executor, not on the UI thread.
        imageAnalysis.setAnalyzer(executor, analyzer);

        return imageAnalysis;
    }
    /**
     * class used so that the faceDetector is only done in a predetermined amount of time
     */
    private class FaceDetectorAnalyser implements ImageAnalysis.Analyzer{

        /**
         * Starts at 0 so the first frame is analysed at once; after that, frames less than 500 ms
         * after the last analysed one are skipped.
         */
        private long lastAnalyzedTimestamp = 0;
        /**
         * True only after a frame passes every check; any failing frame or a no-face frame seen
         * while the phone is straight sets it false.
         */
        private boolean faceIsInside;

        @Override
        public void analyze(ImageProxy imageProxy, int rotationDegrees) {

            // A null proxy has nothing to close, so it simply returns; a proxy without an image is
            // closed first.
            if(imageProxy == null){
                return;
            }

            if(imageProxy.getImage() == null){
                imageProxy.close();
                return;
            }

            long currentTimestamp = System.currentTimeMillis();
            // For example, after a frame at 1000 ms is analysed, frames at 1100 to 1499 ms are
            // skipped and the next one is taken at 1500 ms or later. isDone stops analysis for
            // good.
            if (currentTimestamp - lastAnalyzedTimestamp >= 500 && !isDone) {
                // recolhe image
                Image image = imageProxy.getImage();
                // recolhe rotationdegrees
                int rotation = callback.getIsHorizontal() ? 0 : rotationDegrees;
                // Horizontal mode passes 0, so the detector reads the frame unrotated. Any value
                // other than 0, 90, 180 or 270 throws.
                int  rotationFirebase = degreesToFirebaseRotation(rotation);

                // For example, a 640 by 480 frame on a 1080 by 1920 screen records 640 by 480 for
                // scaling in isInBoundingBox.
                if(image.getHeight() != screen.getHeight() || image.getWidth() != screen.getWidth()) {
                    imageSize = new android.util.Size(image.getWidth(), image.getHeight());
                }

                // An IllegalStateException while building or detecting sets isDone, closes the
                // proxy and ends all further analysis.
                try {
                    // recolhe o objeto firebasevisionimage
                    FirebaseVisionImage firebaseVisionImage = FirebaseVisionImage.fromMediaImage(image,rotationFirebase);
                    // tenta detetar a face da imagem
                    getDetector().detectInImage(firebaseVisionImage)
                            //sucesso
                            .addOnSuccessListener(faceList -> {
                                // More than one face is refused whatever its position, with its
                                // own message.
                                if (faceList.size() > 1) {
                                    overlay.wrongFocus();

                                    setFaceIsInside(false);

                                    if(isAdded()) setOverlay(getResources().getString(R.string.multiple_people_text), false);

                                } else if (!faceList.isEmpty() && isInBoundingBox(faceList.get(0)) && phoneIsStraight ) {
                                    //esta dentro do oval
                                    if(this.isSmiling(faceList.get(0))){
                                        // Smiling is checked first, then closed eyes, then
                                        // profile; the first one that fails decides the message
                                        // shown.
                                        overlay.wrongFocus();

                                        setFaceIsInside(false);

                                        if(isAdded()) setOverlay(getResources().getString(R.string.smiling_text), false);

                                    } else if(this.eyesAreClosed(faceList.get(0))){
                                        overlay.wrongFocus();

                                        setFaceIsInside(false);

                                        if(isAdded()) setOverlay(getResources().getString(R.string.eyes_closed_text), false);

                                    } else if(this.faceIsInProfile(faceList.get(0))) {
                                        overlay.wrongFocus();

                                        setFaceIsInside(false);

                                        if(isAdded()) setOverlay(getResources().getString(R.string.wrong_euler_y), false);

                                    } else {
                                        // All checks passed: the overlay turns to focus, the
                                        // capture button is enabled and a delayed capture check is
                                        // posted.
                                        overlay.faceIsInFocus();

                                        setFaceIsInside(true);

                                        if (isAdded()) {
                                            setOverlay(getResources().getString(R.string.correct_photo_text), true);

                                            //takes the picture after 1.2 seconds if the face is still inside
                                            final Handler handler = new Handler();
                                            // Each passing frame posts its own check. The picture
                                            // is taken only if the face is still marked inside
                                            // after 1.2 s and the phone is straight. Any failing
                                            // frame in between (analysed every 500 ms) sets it
                                            // false, and a wrong orientation from the sensor
                                            // listener clears phoneIsStraight: either cancels it.
                                            // Only the first check that passes takes the picture.
                                            handler.postDelayed(() -> {
                                                if(this.faceIsInside() && phoneIsStraight && !isTakingPhoto)takePicture();
                                            }, 1200);
                                        }
                                    }
                                } else {
                                    // When the phone is not straight, nothing is changed here, so
                                    // the wrong orientation message and faceIsInside stay as they
                                    // are.
                                    if (phoneIsStraight) {
                                        overlay.faceIsNotInFocus();
                                        setFaceIsInside(false);

                                        if (isAdded()) setOverlay(getResources().getString(R.string.photo_oval_text),false);
                                    }
                                }
                            });


                    // Stamped when detection starts, not when it finishes, so the 500 ms gap is
                    // measured between detection starts.
                    lastAnalyzedTimestamp = currentTimestamp;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Face detection failed", e);
                    isDone = true;
                    imageProxy.close();
                }
            }

        }
        /**
         * The file name is the current time in milliseconds plus .jpg, inside the app's files
         * directory. isTakingPhoto is set before the request, so later delayed checks skip
         * capture.
         */
        private void takePicture(){
            String fileName = System.currentTimeMillis() + ".jpg";

            String path = context.getFilesDir().getPath() + "/" + fileName;

            File file = new File(path);
            isTakingPhoto = true;

            imageCapture.takePicture(file, executor, new ImageCapture.OnImageSavedListener() {
                @Override
                public void onImageSaved(@NonNull File file) {
                    // With the host still present, it receives the rotated bitmap and switches to
                    // SavePhotoFragment. isTakedPhoto lets a later onDetach drop the host, and a
                    // detachment that already happened drops it here.
                    if(callback!= null){
                        callback.setImageBitmap(getBitmapFromFile(file));
                        callback.changeToFragment(new SavePhotoFragment(), "SAVE_PHOTO");

                        isTakedPhoto = true;
                        if(isDetached) {
                            isDetached = false;
                            callback = null;
                        }
                    }
                }

                @Override
                public void onError(@NonNull ImageCapture.ImageCaptureError imageCaptureError, @NonNull String message, @Nullable Throwable cause) {
                    // The message is logged only when a cause is given. Resetting isTakingPhoto
                    // allows a later passing frame to try again.
                    if(cause != null)Log.e(TAG, message, cause);

                    // A later passing frame may try again.
                    isTakingPhoto = false;
                    isTakedPhoto = true;
                    if(isDetached) {
                        isDetached = false;
                        callback = null;
                    }
                }
            });
        }
        /**
         * A new options set is built on each call. ALL_CLASSIFICATIONS supplies the smiling and
         * eye-open probabilities, and FAST favours speed.
         */
        private FirebaseVisionFaceDetector getDetector(){
            FirebaseVisionFaceDetectorOptions options = new FirebaseVisionFaceDetectorOptions.Builder()
                    .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                    .setLandmarkMode(FirebaseVisionFaceDetectorOptions.ALL_LANDMARKS)
                    .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                    .build();

            return FirebaseVision.getInstance().getVisionFaceDetector(options);

        }
        //turns camera rotation degrees to rotation of image equivalent to firebase
        private int degreesToFirebaseRotation(int degrees) {
            // Maps the camera's degrees onto the detector's rotation constants; other values throw
            // IllegalArgumentException.
            switch (degrees) {
                case 0:
                    return FirebaseVisionImageMetadata.ROTATION_0;
                case 90:
                    return FirebaseVisionImageMetadata.ROTATION_90;
                case 180:
                    return FirebaseVisionImageMetadata.ROTATION_180;
                case 270:
                    return FirebaseVisionImageMetadata.ROTATION_270;
                default:
                    throw new IllegalArgumentException("Rotation must be 0, 90, 180, or 270.");
            }
        }
        /**
         * Oval limits are fractions of the viewfinder's right and bottom edges; horizontal mode
         * swaps which edge each axis uses. The box must lie fully inside on all four sides.
         */
        private boolean isInBoundingBox(FirebaseVisionFace faceRect){

            Rect boundingRect = faceRect.getBoundingBox();

            float widthCircleStartsAt;
            float widthCircleEndsAt;
            float heightCircleStartsAt;
            float heightCircleEndsAt;

            if(callback != null && callback.getIsHorizontal()){

                widthCircleStartsAt = viewFinder.getBottom() * Constants.BOX_TOP_HORIZONTAL;
                widthCircleEndsAt = viewFinder.getBottom() * Constants.BOX_BOTTOM_HORIZONTAL;
                heightCircleStartsAt = viewFinder.getRight() * Constants.BOX_LEFT_HORIZONTAL;
                heightCircleEndsAt = viewFinder.getRight() * Constants.BOX_RIGHT_HORIZONTAL;
            }else{
                widthCircleStartsAt = viewFinder.getRight() * Constants.BOX_LEFT;
                widthCircleEndsAt = viewFinder.getRight() * Constants.BOX_RIGHT;
                heightCircleStartsAt = viewFinder.getBottom() * Constants.BOX_TOP;
                heightCircleEndsAt = viewFinder.getBottom() * Constants.BOX_BOTTOM;
            }

            // The frame is turned relative to the screen, so screen height is compared with frame
            // width. For example, a 1080 by 1920 screen and a 640 by 480 frame give scaleY
            // 1920/640 = 3 and scaleX 1080/480 = 2.25, so a left edge of 100 becomes 225 and a top
            // edge of 200 becomes 600.
            if(imageSize != null){
                float screenHeight = screen.getHeight();
                float screenWidth = screen.getWidth();
                 float scaleX = 1;
                float scaleY = 1;
                float imageWidth = imageSize.getWidth();
                float imageHeight = imageSize.getHeight();

                if(screenHeight != imageWidth){
                    scaleY = screenHeight / imageWidth;
                }

                if(screenWidth != imageHeight){
                    scaleX = screenWidth / imageHeight;
                }

                // Scale all coordinates to match target viewport
                boundingRect.set(Math.round(boundingRect.left * scaleX),
                        Math.round(boundingRect.top * scaleY),
                        Math.round(boundingRect.right * scaleX),
                        Math.round(boundingRect.bottom * scaleY));

                // Cleared after use, so only a frame that records a new size triggers scaling
                // again.
                imageSize = null;

            }

            return (boundingRect.left >= widthCircleStartsAt && boundingRect.right <= widthCircleEndsAt) &&
                    (boundingRect.top >= heightCircleStartsAt && boundingRect.bottom <= heightCircleEndsAt);
        }
        private boolean isSmiling(FirebaseVisionFace faceRect){
            // A face counts as smiling when its probability is strictly above SMILING_THRESHOLD.
            return faceRect.getSmilingProbability() > Constants.SMILING_THRESHOLD;
        }
        private boolean eyesAreClosed(FirebaseVisionFace faceRect){
            // Either eye under the threshold is enough to count the eyes as closed.
            return faceRect.getRightEyeOpenProbability() < Constants.EYES_CLOSED_THRESHOLD || faceRect.getLeftEyeOpenProbability() < Constants.EYES_CLOSED_THRESHOLD;
        }
        private boolean faceIsInProfile(FirebaseVisionFace faceRect){
            // The head's turn to either side outside the range given by the two Euler Y thresholds
            // counts as profile.
            float headEulerY = faceRect.getHeadEulerAngleY();
            return headEulerY < Constants.LOWER_EULER_Y_THRESHOLD || headEulerY > Constants.UPPER_EULER_Y_THRESHOLD;
        }

        private boolean faceIsInside(){
            return faceIsInside;
        }

        private void setFaceIsInside(boolean value){
            faceIsInside = value;
        }
    }

    /**
     * Rotates the TextureView's content by minus the display rotation around its centre. For
     * example, ROTATION_90 on a 1080 by 1920 view rotates by -90 degrees about (540, 960).
     */
    private void updateTransform() {
        Matrix matrix = new Matrix();

        // Compute the center of the view finder
        float centerX = viewFinder.getWidth() / 2f;
        float centerY = viewFinder.getHeight() / 2f;

        int rotationDegrees;
        // With no display, Surface.ROTATION_90 is assumed, so the preview is turned by -90
        // degrees.
        int rotation = viewFinder.getDisplay() == null ? Surface.ROTATION_90 : viewFinder.getDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                rotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                rotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                rotationDegrees = 270;
                break;
            default:
                // An unknown rotation value returns before setTransform, so the previous transform
                // is kept.
                return;
        }
        matrix.postRotate(-rotationDegrees, centerX, centerY);

        // Finally, apply transformations to our TextureView
        viewFinder.setTransform(matrix);
    }

    /**
     * Check if the camera permission has been granted
     */
    private boolean allPermissionsGranted() {
        // Only the camera permission is checked; nothing else is needed to start the preview.
        return ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Sets the prompt text and the capture button's state together. An enabled button is fully
     * opaque, and a disabled one is dimmed to 0.4 alpha.
     */
    private void setOverlay(String text, boolean clickable) {
        // Marks the overlay to be laid out again on the next layout pass.
        overlay.forceLayout();
        ovalText.setText(text);
        imageButton.setClickable(clickable);

        if(clickable){
            imageButton.setAlpha(1.0f);
        } else {
            imageButton.setAlpha(0.4f);
        }
    }
    private Bitmap getBitmapFromFile(File file){
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 decodes with full colour and alpha, four bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        //rotate bitmap 270
        return rotateBitmap(bitmap);
    }
    /**
     * The rotation is always 270 degrees, whatever the lens or overlay mode.
     */
    private Bitmap rotateBitmap(Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        // The quarter turn swaps the sides, so a 1920 by 1080 photo comes out 1080 by 1920; false
        // turns bitmap filtering off.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }


}
