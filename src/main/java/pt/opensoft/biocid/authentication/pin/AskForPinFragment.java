/*
 * Shows the PIN entry screen to a user who already has a PIN. It hands the check to the host
 * activity through PinInterface, and the host also ends the flow on success.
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

public class AskForPinFragment extends Fragment {

    private PinInterface callback;
    private TextInputLayout pinText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.get_pin_fragment, container, false);

        pinText = view.findViewById(R.id.get_pin_textfield);
        // When fingerprint is enabled, the host opens the biometric prompt over this screen, so
        // the PIN field only takes focus when fingerprint is not enabled.
        if(!callback.hasFingerprint()) {
            pinText.requestFocus();
        }

        Button authButton = view.findViewById(R.id.get_pin_button);
        authButton.setOnClickListener(v -> {
            try {
                String pinString = pinText.getEditText().getText().toString();
                // The text is parsed to an int before comparing, so "0042" and "42" count as the
                // same PIN. Empty or non-digit text throws NumberFormatException and reaches the
                // catch below, which shows the same wrong-PIN error.
                boolean confirmed = callback.confirmUserPin(Integer.parseInt(pinString));
                if(confirmed) {
                    callback.endActivity();
                } else {
                    pinText.setError(getResources().getString(R.string.wrong_pin));
                }
            } catch (Exception e) {
                pinText.setError(getResources().getString(R.string.wrong_pin));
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
