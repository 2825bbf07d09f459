/*
 * Shows the phone-token input. When the button is pressed, it passes the typed text and this
 * fragment's root view to the hosting activity through MessagingInterface, which does the
 * checking.
 */
package pt.opensoft.biocid.authentication.message;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.MessagingInterface;

public class SendPhoneTokenFragment extends Fragment {

    private MessagingInterface callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.send_token_fragment, container, false);
        TextInputLayout field = view.findViewById(R.id.get_token_field);

        Button button = view.findViewById(R.id.send_token_button);
        button.setOnClickListener(v -> {
            String token = field.getEditText().getText().toString();
            // Passing view lets the host put an error on the field later, after the asynchronous
            // check answers.
            callback.validateToken(token, view);
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so callback is set before the button can be pressed.
        // A host that does not implement the interface fails here.
        try {
            callback = (MessagingInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MessagingInterface");
        }
    }
}
