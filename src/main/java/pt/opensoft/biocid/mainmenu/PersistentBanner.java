/*
 * Builds a banner from the fragment arguments: a title, an optional body text and an optional
 * button. The body text and button are made visible only when their argument is present. Taps on
 * the button go to the attached host; onAttach requires the host to implement
 * PersistentBannerButtonHandler, and onDetach clears it.
 */
package pt.opensoft.biocid.mainmenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.PersistentBannerButtonHandler;

public class PersistentBanner extends Fragment {

    PersistentBannerButtonHandler buttonHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIntanceState) {
        Bundle bundle = getArguments();
        View v = inflater.inflate(R.layout.fragment_persistant_banner, container, false);
        TextView title = v.findViewById(R.id.main_text);
        TextView bodyText = v.findViewById(R.id.suffix_text);

        // With no arguments, every view keeps its text and visibility from the layout.
        if (bundle != null) {
            title.setText(bundle.getString("title"));
            // A null bodyText leaves the body view at its layout visibility.
            if (bundle.getString("bodyText") != null) {
                bodyText.setText(bundle.getString("bodyText"));
                bodyText.setVisibility(View.VISIBLE);
            }

            String btnText = bundle.getString("buttonText");
            // A missing buttonText leaves the button in its layout state, with no click listener.
            if (btnText != null) {
                Button btn = v.findViewById(R.id.confirm_identity_btn);
                btn.setText(btnText);
                btn.setOnClickListener(view -> buttonHandler.onButtonClicked());
                btn.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host without the handler interface throws, so the click lambda can rely
        // on the cast type.
        if (context instanceof PersistentBannerButtonHandler)
            buttonHandler = ((PersistentBannerButtonHandler) context);
        else {
            throw new IllegalArgumentException(context + " must implement PersistentBannerButtonHandler");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached banner holds no reference to its former host.
        buttonHandler = null;
    }
}
