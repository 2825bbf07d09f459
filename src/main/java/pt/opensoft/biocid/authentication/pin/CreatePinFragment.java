/*
 * Lets a user with no PIN choose one. The entered text is checked against the minimum and maximum
 * lengths from Constants; if it fits, it is passed as an int to the host's createUserPin, which
 * stores it.
 */
package pt.opensoft.biocid.authentication.pin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.PinInterface;
import pt.opensoft.biocid.utils.Constants;

public class CreatePinFragment extends Fragment {

    private PinInterface callback;
    private TextInputLayout pinText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.create_pin_fragment, container, false);

        pinText = view.findViewById(R.id.create_pin_textfield);
        pinText.requestFocus();

        Button pinButton = view.findViewById(R.id.create_pin_button);
        pinButton.setOnClickListener(v -> {
            try {
                String pinString = pinText.getEditText().getText().toString();
                // Length is measured on the raw text, so leading zeros count toward the limits.
                // The value passed on is the parsed int, so "0042" becomes 42.
                if(pinString.length() < Constants.MINIMUM_PIN_SIZE) {
                    pinText.setError(getResources().getString(R.string.pin_four));
                } else if(pinString.length() > Constants.MAXIMUM_PIN_SIZE) {
                    pinText.setError(getResources().getString(R.string.pin_eight));
                } else {
                    // Clears any error left by an earlier attempt before the host takes over.
                    pinText.setErrorEnabled(false);
                    callback.createUserPin(Integer.parseInt(pinString));
                }
            } catch (Exception e) {
                // Non-digit text, or digits beyond int range, fail in parseInt and show the
                // short-PIN message.
                pinText.setError(getResources().getString(R.string.pin_four));
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (PinInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PinInterface");
        }
    }
}
