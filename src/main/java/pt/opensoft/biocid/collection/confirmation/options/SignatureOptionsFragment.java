/*
 * Shows the collapsed signature entry on the confirmation screen. Its edit icon and its arrow both
 * ask ConfirmationActivity to put a SignatureRetakeFragment in the R.id.signature_options slot,
 * carrying the show flag and the signature bytes from the arguments.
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
import pt.opensoft.biocid.collection.confirmation.retake.SignatureRetakeFragment;

public class SignatureOptionsFragment extends Fragment {

    /**
     * Signature bytes from EXTRA_IMAGE_ARRAY. The click handlers read this field at tap time, so a
     * later reassignment would change what gets passed on.
     */
    private byte[] signaturePhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.signature_options_fragment, container, false);

        // Throws if no arguments were set. EXTRA_SHOW_BUTTON defaults to false.
        Bundle bundle = this.getArguments();
        boolean showButton = bundle.getBoolean("EXTRA_SHOW_BUTTON");
        signaturePhoto = bundle.getByteArray("EXTRA_IMAGE_ARRAY");

        ImageView editButton = rootView.findViewById(R.id.signature_edit);
        ImageView arrowDown = rootView.findViewById(R.id.arrow_down);

        editButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        arrowDown.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        ConfirmationActivity confirmationActivity = (ConfirmationActivity) getActivity();
        // The SignatureRetakeFragment uses R.id.signature_options for its go-back call too, so
        // both views name the same slot.
        editButton.setOnClickListener(view -> confirmationActivity.changeOptions(new SignatureRetakeFragment(), R.id.signature_options, showButton, signaturePhoto));

        arrowDown.setOnClickListener(view -> confirmationActivity.changeOptions(new SignatureRetakeFragment(), R.id.signature_options, showButton, signaturePhoto));

        // With showButton false, the edit icon is removed and the arrow is made visible as the
        // only entry point.
        if (!showButton) {
            editButton.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
