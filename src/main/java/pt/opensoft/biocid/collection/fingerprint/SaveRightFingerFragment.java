/*
 * Shows the captured right fingerprint; discarding opens a new RightFingerprintFragment in the
 * same mode, and saving finishes the host activity.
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

public class SaveRightFingerFragment extends Fragment {
    private FingerprintInterface callback;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.save_photo_fragment, container, false);

        // Arguments are optional: RightFingerprintFragment passes none outside process mode, so
        // the mode defaults to false.
        boolean isProcess = false;
        if (getArguments() != null) {
             isProcess = getArguments().getBoolean("FINGER_PROCESS", false);
        }

        ImageView photo = view.findViewById(R.id.captured_photo);
        // Process mode shows the host's stored right image; otherwise it shows the host's general
        // image bitmap.
        if (isProcess)
            photo.setImageBitmap(callback.getRightImage());
        else
            photo.setImageBitmap(callback.getImageBitmap());

        Button discardPhoto = view.findViewById(R.id.discardPhotoButton);
        Button savePhoto = view.findViewById(R.id.savePhotoButton);

        // Copied into an effectively final local so the click lambda can capture it.
        boolean finalIsProcess = isProcess;
        // A fresh scan fragment replaces this one instead of going back, and its onAttach starts a
        // new scan.
        discardPhoto.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
                bundle.putBoolean("FINGER_PROCESS", finalIsProcess);
                RightFingerprintFragment rightFragment = new RightFingerprintFragment();
                rightFragment.setArguments(bundle);
                callback.changeToFragment(rightFragment, "RIGHT_FINGER");
        });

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
        callback = null;
    }
}
