/*
 * Expanded photo view on the confirmation screen. It decodes the photo bytes from its arguments
 * into the image view. Its back icon asks ConfirmationActivity to restore PictureOptionsFragment
 * in R.id.photo_options with the same flag and bytes, and its retake button asks the activity to
 * capture the photo again.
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
import pt.opensoft.biocid.collection.confirmation.options.PictureOptionsFragment;

public class PictureRetakeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.picture_retake_fragment, container, false);

        // Throws if no arguments were set. EXTRA_IMAGE_ARRAY must be non-null, or the .length read
        // below fails.
        Bundle bundle = this.getArguments();
        boolean showButton = bundle.getBoolean("EXTRA_SHOW_BUTTON");
        byte[] imageArray = bundle.getByteArray("EXTRA_IMAGE_ARRAY");

        // If the bytes cannot be decoded, this yields null and the image view stays blank.
        Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);

        Button retakeButton = rootView.findViewById(R.id.retake_picture);
        ImageView imageView = rootView.findViewById(R.id.photo_image_view);
        imageView.setImageBitmap(photoBitmap);

        ImageView goBackView = rootView.findViewById(R.id.picture_retake_go_back);
        goBackView.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        ConfirmationActivity confirmationActivity = (ConfirmationActivity) getActivity();
        // The unchanged imageArray is passed back so the options fragment can reopen this view
        // with the same photo.
        goBackView.setOnClickListener(view -> confirmationActivity.changeOptions(new PictureOptionsFragment(), R.id.photo_options, showButton, imageArray));

        // retakePhoto receives no data; ConfirmationActivity decides how the new capture is made.
        retakeButton.setOnClickListener(view -> confirmationActivity.retakePhoto());

        // With showButton false, the photo can only be viewed and closed.
        if (!showButton)
            retakeButton.setVisibility(View.GONE);

        return rootView;
    }

}
