/*
 * Inflates a single register button and passes its clicks, with the button as the view, to the
 * hosting activity's OnRegisterClickedListener. onAttach throws IllegalArgumentException when the
 * host does not implement that interface. onDetach clears the reference so the fragment holds no
 * activity once detached.
 */
package pt.opensoft.biocid.authentication;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;

public class RegisterFragment extends Fragment {
    private OnRegisterClickedListener listener;

    private Button registerBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        registerBtn = rootView.findViewById(R.id.registerBtn);
        // The listener is assigned in onAttach, which the fragment lifecycle runs before
        // onCreateView, so it is set whenever this view is attached.
        registerBtn.setOnClickListener(view -> {
            listener.onRegisterBtnClicked(registerBtn);
        });

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnRegisterClickedListener) {
            listener = (OnRegisterClickedListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " + OnRegisterClickedListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnRegisterClickedListener {
        void onRegisterBtnClicked(View view);
    }
}
