/*
 * Inflates the token layout and shows the token string passed in the fragment arguments in its
 * text view.
 */
package pt.opensoft.biocid.videoconference.features;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;

/**
 * The type Token display fragment.
 */
public class TokenDisplayFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for the fragment
        View rootView = inflater.inflate(R.layout.fragment_token, container, false);
        TextView tokenTextView = rootView.findViewById(R.id.tokenString);

        Bundle args = getArguments();
        // Without arguments, the text view keeps whatever text the layout gives it.
        if (args != null) {
            String token = args.getString("token");
            tokenTextView.setText(token);
        }

        // Return the contentView
        return rootView;
    }
}
