/*
 * Shows a field for the one-time code and a button that asks the host activity to check it. A
 * match ends the host. A mismatch puts an error on the field and leaves the screen open for
 * another try. The host is reached through AuthenticationInterface, bound in onAttach.
 */
package pt.opensoft.biocid.authentication.appauth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.AuthenticationInterface;

public class AuthCodeFragment extends Fragment {

    /**
     * Bound in onAttach, which runs before onCreateView, so it is set by the time the button can
     * be pressed.
     */
    private AuthenticationInterface callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.enter_app_code_fragment, container, false);
        TextInputLayout codeLayout = rootView.findViewById(R.id.get_code_textfield);
        Button go = rootView.findViewById(R.id.get_code_button);

        go.setOnClickListener(view ->
        {
            String inputCode = codeLayout.getEditText().getText().toString();

            // The host checks the input against the code that is current at the moment of the
            // press.
            if(callback.validateCode(inputCode))
            {
                callback.finishActivity();
            }
            else
            {
                codeLayout.setError(getResources().getString(R.string.wrong_pin));
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at once, with a message naming
            // that host.
            callback = (AuthenticationInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AuthenticationInterface");
        }
    }
}
