/*
 * Shows the captured left fingerprint and lets the user discard it through the host's back action
 * or keep it by finishing the host activity.
 */
package pt.opensoft.biocid.collection.fingerprint;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.FingerprintInterface;

public class SaveLeftFingerFragment extends Fragment {
    private FingerprintInterface callback;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.save_photo_fragment, container, false);

        // Read without a null check; LeftFingerprintFragment always sets this argument before
        // opening this screen.
        boolean isProcess = getArguments().getBoolean("FINGER_PROCESS", false);

        ImageView photo = view.findViewById(R.id.captured_photo);
        // Process mode shows the host's stored left image; otherwise it shows the host's general
        // image bitmap.
        if (isProcess)
            photo.setImageBitmap(callback.getLeftImage());
        else
            photo.setImageBitmap(callback.getImageBitmap());

        Button discardPhoto = view.findViewById(R.id.discardPhotoButton);
        Button savePhoto = view.findViewById(R.id.savePhotoButton);

        discardPhoto.setOnClickListener(v -> callback.pressBack());

        savePhoto.setOnClickListener(v -> callback.finishActivity());
        return view;
    }

    /**
     * Fails with a ClassCastException naming the context if the host does not implement
     * FingerprintInterface.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            callback = (FingerprintInterface) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement FingerprintInterface");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        callback = null;
    }
}
