/*
 * Shows the collapsed fingerprint entry on the confirmation screen. A tap on either its edit icon
 * or its arrow asks ConfirmationActivity to swap in a FingerprintRetakeFragment. The show flag and
 * both finger images are read from the arguments and handed on unchanged, so the retake view can
 * draw the same images and the two views can switch back and forth without losing data.
 */
package pt.opensoft.biocid.collection.confirmation.options;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationActivity;
import pt.opensoft.biocid.collection.confirmation.retake.FingerprintRetakeFragment;

public class FingerprintOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fingerprint_options_fragment, container, false);


        // The caller must set the arguments before the view is created: with no arguments bundle,
        // the next line throws a NullPointerException. A missing EXTRA_SHOW_BUTTON reads as false.
        Bundle bundle = this.getArguments();
        boolean showButton = bundle.getBoolean("EXTRA_SHOW_BUTTON");
        byte[] leftFinger = bundle.getByteArray("LEFT_FINGER");
        byte[] rightFinger = bundle.getByteArray("RIGHT_FINGER");
        ImageView editButton = rootView.findViewById(R.id.fingerprint_edit);
        ImageView arrowDown = rootView.findViewById(R.id.arrow_down);

        // MULTIPLY with opaque black drives every colour channel to zero and keeps the icon's own
        // alpha, so both icons draw as black shapes.
        editButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        arrowDown.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        ConfirmationActivity confirmationActivity = (ConfirmationActivity) getActivity();
        editButton.setOnClickListener(view -> confirmationActivity.changeFingerOptions(new FingerprintRetakeFragment(), showButton, leftFinger, rightFinger));

        arrowDown.setOnClickListener(view -> confirmationActivity.changeFingerOptions(new FingerprintRetakeFragment(), showButton, leftFinger, rightFinger));

        // With showButton false, the edit icon is removed from the layout and the arrow is forced
        // visible. With it true, both keep the visibility the layout gives them.
        if (!showButton) {
            editButton.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
