/*
 * Shows a back-camera preview and takes card photos with CameraX, handing each saved JPEG to the
 * host activity. onAttach requires the host to implement PolygonInterface, and onCreateView reads
 * the host's screen size as the target resolution. It then either starts the camera once the view
 * finder is laid out or shows a permissions alert. startCamera binds a preview and a capture use
 * case to the fragment lifecycle; building the capture use case wires the shutter button, which
 * saves into the app files directory and asks callback.isFront() which setter to call.
 * updateTransform counter-rotates the preview whenever the view finder's layout changes.
 */
package pt.opensoft.biocid.authentication.polygon;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.PermissionsCallback;
import pt.opensoft.biocid.interfaces.PolygonInterface;
import pt.opensoft.biocid.videoconference.utilities.Utils;
import pt.opensoft.biocid.widgets.RectangleView;

public class PolygonCardPhotoFragment extends Fragment implements PermissionsCallback {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, where this is first
     * read.
     */
    PolygonInterface callback;

    /**
     * Root view handed to setCardFront and setCardBack so the host can reach the progress bar,
     * check view, text and shutter inside it.
     */
    View view;

    private TextView ovalText;
    private RectangleView overlay;
    private AppCompatImageButton imageButton;
    private TextureView viewFinder;
    private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;

    /**
     * One background thread saves photos, so onImageSaved runs off the main thread and the host's
     * setters move UI work onto it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Screen size in pixels, for example 1080 x 2340, used as the target resolution for both
     * preview and capture.
     */
    private Size screen;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.take_card_photo, container, false);
        viewFinder = view.findViewById(R.id.view_finder);
        overlay = view.findViewById(R.id.overlay);
        imageButton = view.findViewById(R.id.capture_button);
        ovalText = view.findViewById(R.id.ovalText);

        int width = callback.getWidth();
        int height = callback.getHeight();
        screen = new Size(width, height);

        if (allPermissionsGranted()) {
            // post defers the camera start until the view finder has been attached and laid out.
            viewFinder.post(this::startCamera);
        } else {
            // Without camera permission only the alert is shown and the camera is not started
            // here.
            Utils.permissionsAlert(requireActivity(), requireActivity().getPackageName(), this);
        }

        // Recomputes the preview rotation whenever the view finder's bounds change.
        viewFinder.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateTransform());

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            callback = (PolygonInterface) context;
        } catch (ClassCastException castException) {
            // Fails at attach time with a message naming the host that lacks PolygonInterface.
            throw new ClassCastException(context.toString()
                    + " must implement PolygonInterface");
        }
    }

    private void startCamera() {
        // Binding to the fragment lifecycle lets CameraX open and close the camera as the fragment
        // starts and stops.
        CameraX.bindToLifecycle(this, getPreview(), getImageCapture());
    }

    private Preview getPreview() {

        PreviewConfig previewConfig = new PreviewConfig.Builder()
                .setTargetResolution(screen)
                .setLensFacing(lensFacing)
                .build();

        Preview preview = new Preview(previewConfig);
        preview.setOnPreviewOutputUpdateListener(output -> {
            // The TextureView is re-added as the first child, so it is drawn beneath its siblings,
            // before it takes the new surface texture.
            ViewGroup parent = (ViewGroup) viewFinder.getParent();
            parent.removeView(viewFinder);
            parent.addView(viewFinder, 0);

            viewFinder.setSurfaceTexture(output.getSurfaceTexture());
            updateTransform();
        });
        return preview;
    }

    private ImageCapture getImageCapture() {

        ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig.Builder()
                .setTargetResolution(screen)
                .setLensFacing(lensFacing)
                .build();
        final ImageCapture imageCapture = new ImageCapture(imageCaptureConfig);

        // The shutter listener is set only when the capture use case is built, so the button does
        // nothing before startCamera runs.
        imageButton.setOnClickListener(view -> {
            long timeStamp = System.currentTimeMillis();
            String fileName = timeStamp + ".jpg";
            // Photos go to the app's private files directory, named by a millisecond timestamp.
            String fullPath = getContext().getFilesDir().getPath() + "/" + fileName;
            File file = new File(fullPath);
            imageCapture.takePicture(file, executor, new ImageCapture.OnImageSavedListener() {
                @Override
                public void onImageSaved(@NonNull File file) {
                    // The host decides the side: isFront is true for the first photo and flipped
                    // by the host's setters.
                    if (callback.isFront()) {
                        callback.setCardFront(file, PolygonCardPhotoFragment.this.view);
                    } else {
                        callback.setCardBack(file, PolygonCardPhotoFragment.this.view);
                    }
                }

                @Override
                public void onError(@NonNull ImageCapture.ImageCaptureError imageCaptureError, @NonNull String message, @Nullable Throwable cause) {
                    Log.w("Capture", message);

                    // A cause may carry no message, which the logger refuses.
                    if (cause != null)
                        Log.e("card_error", String.valueOf(cause.getMessage()));
                }
            });
        });
        return imageCapture;
    }

    private boolean allPermissionsGranted() {
        // Only the camera permission is checked; files go to app storage, which needs none.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateTransform() {
        Matrix matrix = new Matrix();

        // Compute the center of the view finder
        float centerX = viewFinder.getWidth() / 2f;
        float centerY = viewFinder.getHeight() / 2f;

        int rotationDegrees;

        // Maps the display rotation constant to degrees; any other value leaves the transform
        // unchanged.
        switch (viewFinder.getDisplay().getRotation()) {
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
                return;
        }

        // Rotating by the negative angle about the centre counters the display rotation, for
        // example at ROTATION_90 on a 1080 x 1920 view finder the preview turns -90 degrees around
        // (540, 960).
        matrix.postRotate(-rotationDegrees, centerX, centerY);
        viewFinder.setTransform(matrix);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A capture still being saved completes first.
        executor.shutdown();
    }

    @Override
    public void okButtonFunction() {
        // PermissionsCallback hook; it closes the host activity, since no photo can be taken
        // without the camera.
        requireActivity().finish();
    }
}
