/*
 * Inflates the login form and forwards its button clicks to the hosting activity, which must
 * implement OnBtnClicker. onAttach throws if it does not, and onDetach clears the reference. The
 * activity reads the fields and buttons back through the package-private getters, which return
 * null until onCreateView has run; hasLayoutElements lets it check for that first. Whether the
 * extra login button and its separator line are shown depends on the cmd_active_digital_signature
 * property.
 */
package pt.opensoft.biocid.authentication;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getName();

    private OnBtnClicker listener;

    private ViewGroup othersLoginLine;
    private MaterialButton loginBtn, registerBtn, cmdLoginBtn;
    private TextInputLayout email, password;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        othersLoginLine = rootView.findViewById(R.id.othersLoginLine);
        cmdLoginBtn = rootView.findViewById(R.id.cmdLoginBtn);
        loginBtn = rootView.findViewById(R.id.loginBtn);
        registerBtn = rootView.findViewById(R.id.registerBtn);
        // Made visible here whatever the layout declares.
        registerBtn.setVisibility(View.VISIBLE);
        email = rootView.findViewById(R.id.email);
        password = rootView.findViewById(R.id.password);

        verifyCmdAuthEnabled();
        // An IOException thrown by the listener is caught and logged at debug level, so it never
        // leaves the click handler.
        loginBtn.setOnClickListener(view -> {
            try {
                listener.loginButtonClicked();
            } catch (IOException e) {
                Log.d(TAG, "onCreateView: " + e.getMessage());
            }
        });

        registerBtn.setOnClickListener(view -> listener.registerButtonClicked(registerBtn));

        cmdLoginBtn.setOnClickListener(view -> {
            try {
                listener.cmdLoginButtonClicked();
            } catch (IOException e) {
                Log.d(TAG, "onCreateView: " + e.getMessage());
            }
        });

        return rootView;
    }

    /**
     * Shows the CMD login options only when CMD login is enabled in the configuration.
     */
    private void verifyCmdAuthEnabled() {
        boolean cmdEnabled = false;
        try {
            // Boolean.parseBoolean returns true only for "true" in any letter case. A null or any
            // other value, or an exception while reading the property, leaves the options hidden.
            cmdEnabled = Boolean.parseBoolean(Utils.getProperty("cmd_active_digital_signature", getContext()));
        } catch (Exception e) {
            Log.e(TAG, "Error on verify if login with CMD is enabled", e);
        }
        // INVISIBLE rather than GONE keeps the space these views take, so the rest of the form
        // does not shift.
        othersLoginLine.setVisibility(cmdEnabled ? View.VISIBLE : View.INVISIBLE);
        cmdLoginBtn.setVisibility(cmdEnabled ? View.VISIBLE : View.INVISIBLE);

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnBtnClicker) {
            listener = (OnBtnClicker) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " + OnBtnClicker.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnBtnClicker {
        void loginButtonClicked() throws IOException;

        void cmdLoginButtonClicked() throws IOException;

        void registerButtonClicked(View view);
    }

    TextInputLayout getEmail() {
        return email;
    }

    TextInputLayout getPassword() {
        return password;
    }

    MaterialButton getLoginButton() {
        return loginBtn;
    }

    MaterialButton getRegisterBtn() {
        return registerBtn;
    }

    boolean hasLayoutElements() {
        return loginBtn != null && registerBtn != null && email != null && password != null;
    }

}
