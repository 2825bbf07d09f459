/*
 * Expanded fingerprint view on the confirmation screen. It decodes and shows both finger images
 * from its arguments. Its back icon asks ConfirmationActivity to restore the
 * FingerprintOptionsFragment with the same data. Two buttons ask the activity to recapture the
 * left or the right finger.
 */
package pt.opensoft.biocid.collection.confirmation.retake;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.collection.confirmation.ConfirmationActivity;
import pt.opensoft.biocid.collection.confirmation.options.FingerprintOptionsFragment;
import pt.opensoft.biocid.utils.Constants;

public class FingerprintRetakeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fingerprint_retake_fragment, container, false);

        // Throws if no arguments were set. Both LEFT_FINGER and RIGHT_FINGER must be present,
        // because a null array fails on .length below.
        Bundle bundle = this.getArguments();

        boolean showButton = bundle.getBoolean("EXTRA_SHOW_BUTTON");
        byte[] leftFinger = bundle.getByteArray("LEFT_FINGER");
        byte[] rightFinger = bundle.getByteArray("RIGHT_FINGER");

        // decodeByteArray returns null when the bytes are not a decodable image, in which case the
        // ImageView is simply left empty.
        Bitmap fingerLBitmap = BitmapFactory.decodeByteArray(leftFinger, 0, leftFinger.length);
        Bitmap fingerRBitmap = BitmapFactory.decodeByteArray(rightFinger, 0, rightFinger.length);

        ImageView imgLeft = rootView.findViewById(R.id.left_finger_image);
        ImageView imgRight = rootView.findViewById(R.id.right_finger_image);

        imgLeft.setImageBitmap(fingerLBitmap);
        imgRight.setImageBitmap(fingerRBitmap);

        Button retakeLeftButton = rootView.findViewById(R.id.retake_left_fingerprint);
        Button retakeRightButton = rootView.findViewById(R.id.retake_right_fingerprint);
        ImageView goBackView = rootView.findViewById(R.id.fingerprint_retake_go_back);

        // Black MULTIPLY turns the icon's colours black while its alpha is kept.
        goBackView.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        ConfirmationActivity confirmationActivity = (ConfirmationActivity) getActivity();
        // The same showButton and both arrays go back to the options fragment, so toggling keeps
        // the images and the button state intact.
        goBackView.setOnClickListener(view -> confirmationActivity.changeFingerOptions(new FingerprintOptionsFragment(), showButton, leftFinger, rightFinger));

        // 104: left finger request code, 105: right finger request code
        retakeLeftButton.setOnClickListener(view -> confirmationActivity.retakeFingerprints(Constants.LEFT_FINGER_VIDEO));

        // Each button passes its own Constants code, which tells ConfirmationActivity which finger
        // to recapture.
        retakeRightButton.setOnClickListener(view -> confirmationActivity.retakeFingerprints(Constants.RIGHT_FINGER_VIDEO));

        // Without showButton, the view only displays the images and offers the back icon.
        if (!showButton) {
            retakeLeftButton.setVisibility(View.GONE);
            retakeRightButton.setVisibility(View.GONE);
        }

        return rootView;
    }

}
