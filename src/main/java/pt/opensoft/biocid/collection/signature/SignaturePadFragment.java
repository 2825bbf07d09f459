/*
 * Shows a signature pad and passes the result to the hosting activity, which must implement
 * SignatureInterface. onAttach stores the host as callback before onCreateView runs, and the views
 * read it from then on. The drawn flag follows the pad's signed and cleared events and decides
 * what the save button does. Employees may skip signing; otherwise the signature is drawn onto a
 * white bitmap and sent with goToConfirmationActivity.
 */
package pt.opensoft.biocid.collection.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.github.gcacace.signaturepad.views.SignaturePad;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.SignatureInterface;

public class SignaturePadFragment extends Fragment {

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private SignatureInterface callback;

    private boolean drawn;           // true while the pad holds a signature


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.signature_pad_fragment, container, false);

        mClearButton = view.findViewById(R.id.clear_button);
        mSaveButton = view.findViewById(R.id.save_button);
        mSignaturePad = view.findViewById(R.id.signature_pad);

        // For employees the save button starts out as an enabled skip button, so they can go on
        // without signing.
        if (callback.isEmployee()) {
            mSaveButton.setText(getResources().getString(R.string.skip_signature));
            mSaveButton.setEnabled(true);
        }

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                // Any stroke turns the button into a real save and enables both buttons.
                drawn = true;
                mSaveButton.setText(getResources().getString(R.string.save_signature));
                setButtonsClickable(true);
            }

            @Override
            public void onClear() {
                // After clearing, employees see the skip label again; setButtonsClickable leaves
                // their save button enabled.
                drawn = false;
                if (callback.isEmployee()) {
                    mSaveButton.setText(getResources().getString(R.string.skip_signature));
                }
                setButtonsClickable(false);
            }
        });




        mClearButton.setOnClickListener(view1 -> mSignaturePad.clear());

        mSaveButton.setOnClickListener(view1 -> {

            // Skips only when an employee has drawn nothing; setSkippedSignature comes before the
            // null hand-off so the host records the skip first.
            if (callback.isEmployee() && !drawn) {
                callback.setSkippedSignature();
                callback.goToConfirmationActivity(null);

            } else {
                Bitmap transparentSign = mSignaturePad.getTransparentSignatureBitmap(true);
                // The transparent strokes are drawn over an opaque white bitmap of the same size
                // because JPEG keeps no alpha channel.
                Bitmap whiteBkgd = Bitmap.createBitmap(transparentSign.getWidth(), transparentSign.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(whiteBkgd);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(transparentSign, 0, 0, null);

                callback.goToConfirmationActivity(whiteBkgd);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that doesn't implement SignatureInterface fails here with its own name in the
            // message.
            this.callback = (SignatureInterface) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement SignatureInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback drops the reference to the host once the fragment is detached.
        callback = null;
    }


    /**
     * The clear button follows the drawn state for everyone, while the save button does so only
     * for non-employees.
     */
    private void setButtonsClickable(boolean clickable) {
        if (!callback.isEmployee()) {
            mSaveButton.setEnabled(clickable);
        }

        mClearButton.setEnabled(clickable);

    }
}
