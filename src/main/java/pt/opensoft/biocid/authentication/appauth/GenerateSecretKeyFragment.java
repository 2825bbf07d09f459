/*
 * Creates a new random secret and shows it in a text field so the user can copy it into an
 * authenticator. On confirm it hands that secret to the host activity, which stores it and moves
 * on to code entry. The host is reached through AuthenticationInterface, bound in onAttach before
 * the view exists.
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

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base32;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.AuthenticationInterface;

public class GenerateSecretKeyFragment extends Fragment {

    private AuthenticationInterface callback;
    /**
     * Kept so that the confirm button saves exactly the value shown on screen.
     */
    private String secret;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.generate_secret_fragment, container, false);
        TextInputLayout secretCodeLayout = rootView.findViewById(R.id.secret_code_text);
        Button confirmCodeButton = rootView.findViewById(R.id.confirm_code_button);

        // A new secret is made each time the view is created, for example after rotation,
        // replacing the one shown before.
        secret = generateSecretKey();
        secretCodeLayout.getEditText().setText(secret);

        confirmCodeButton.setOnClickListener(view ->
        {
            callback.saveSecret(secret);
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

    private String generateSecretKey() {
        SecureRandom random = new SecureRandom();
        // 20 bytes are 160 bits, which Base32 writes as exactly 32 characters with no padding,
        // since 160 divides evenly into 5-bit groups.
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Base32 base32 = new Base32();
        return base32.encodeToString(bytes);
    }

}
