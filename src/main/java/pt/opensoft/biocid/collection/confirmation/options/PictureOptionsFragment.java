/*
 * Shows the collapsed photo entry on the confirmation screen. Its edit icon and its arrow both ask
 * ConfirmationActivity to put a PictureRetakeFragment in the R.id.photo_options slot. The show
 * flag and the photo bytes are read from the arguments and passed along unchanged.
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
import pt.opensoft.biocid.collection.confirmation.retake.PictureRetakeFragment;

public class PictureOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.picture_options_fragment, container, false);

        // Throws if no arguments were set. EXTRA_SHOW_BUTTON defaults to false, and
        // EXTRA_IMAGE_ARRAY is null if the key is absent.
        Bundle bundle = this.getArguments();
        boolean showButton = bundle.getBoolean("EXTRA_SHOW_BUTTON");
        byte[] imageArray = bundle.getByteArray("EXTRA_IMAGE_ARRAY");

        ImageView editButton = rootView.findViewById(R.id.picture_edit);
        ImageView arrowDown = rootView.findViewById(R.id.arrow_down);

        editButton.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        arrowDown.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        ConfirmationActivity confirmationActivity = (ConfirmationActivity) getActivity();
        // R.id.photo_options is the same id the retake fragment passes on its go-back tap, so both
        // directions name the same slot. The imageArray captured here is the one the retake
        // fragment will decode.
        editButton.setOnClickListener(view -> confirmationActivity.changeOptions(new PictureRetakeFragment(), R.id.photo_options, showButton, imageArray));

        arrowDown.setOnClickListener(view -> confirmationActivity.changeOptions(new PictureRetakeFragment(), R.id.photo_options, showButton, imageArray));

        // When editing is not offered, only the arrow remains as the way to open the retake view.
        if (!showButton) {
            editButton.setVisibility(View.GONE);
            arrowDown.setVisibility(View.VISIBLE);
        }

        return rootView;
    }
}
