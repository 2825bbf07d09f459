/*
 * Shows a title and one button, both taken from the fragment arguments, and forwards button taps
 * to the host activity, which must implement OtherActionButtonHandler.
 */
package pt.opensoft.biocid.mainmenu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.interfaces.OtherActionButtonHandler;

public class OtherActionFragment extends Fragment {

    OtherActionButtonHandler buttonHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIntanceState) {
        Bundle bundle = getArguments();
        View v = inflater.inflate(R.layout.fragment_other_action, container, false);
        TextView tv = v.findViewById(R.id.otherActionTitle);

        // Without arguments the view is returned exactly as inflated, and the button gets no
        // listener.
        if (bundle != null) {
            tv.setText(bundle.getString("title"));
            Button btn = v.findViewById(R.id.otherActionButton);
            btn.setText(bundle.getString("buttonText"));
            // The handler is read when the click happens, so the tap goes to whichever host is
            // attached at that moment.
            btn.setOnClickListener(view -> buttonHandler.onButtonClicked());
        }
        return v;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a handler makes attach throw, so a click never reaches a handler of
        // the wrong type.
        if (context instanceof OtherActionButtonHandler)
            buttonHandler = ((OtherActionButtonHandler) context);
        else {
            throw new IllegalArgumentException(context + " must implement OtherActionButtonHandler");
        }
    }

    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        buttonHandler = null;
    }
}
