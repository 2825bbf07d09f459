/*
 * Expanded signature view on the confirmation screen. It decodes the signature bytes from its
 * arguments and shows them. Its back icon asks ConfirmationActivity to restore
 * SignatureOptionsFragment in R.id.signature_options with the same flag and bytes, and its rewrite
 * button asks the activity for a new signature.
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
import pt.opensoft.biocid.collection.confirmation.options.SignatureOptionsFragment;

public class SignatureRetakeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.signature_retake_fragment, container, false);

        // Throws if no arguments were set. EXTRA_IMAGE_ARRAY must be non-null, or the .length read
        // below fails.
        Bundle bundle = this.getArguments();
        boolean showButton = bundle.getBoolean("EXTRA_SHOW_BUTTON");
        byte[] imageArray = bundle.getByteArray("EXTRA_IMAGE_ARRAY");

        // Undecodable bytes give null, which leaves the image view empty.
        Bitmap photoBitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);

        Button rewriteButton = rootView.findViewById(R.id.rewrite_signature);
        ImageView imageView = rootView.findViewById(R.id.signature_image_view);
        imageView.setImageBitmap(photoBitmap);

        ImageView goBackView = rootView.findViewById(R.id.signature_retake_go_back);
        goBackView.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);

        ConfirmationActivity confirmationActivity = (ConfirmationActivity) getActivity();
        // Passing back the same showButton and imageArray lets the options fragment reopen this
        // view unchanged.
        goBackView.setOnClickListener(view -> confirmationActivity.changeOptions(new SignatureOptionsFragment(), R.id.signature_options, showButton, imageArray));

        // retakeSignature carries no arguments; ConfirmationActivity decides how the signature is
        // collected again.
        rewriteButton.setOnClickListener(view -> confirmationActivity.retakeSignature());

        // Without showButton, only viewing and going back remain.
        if (!showButton)
            rewriteButton.setVisibility(View.GONE);

        return rootView;
    }

}
