package pt.opensoft.biocid.collection.confirmation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pt.opensoft.biocid.R;

/**
 * Fragment para exibir um divisor entre duas seções de opções de utilizador.
 */
public class DividerFragment extends Fragment {

    /**
     * Método chamado para inflar a view do fragment.
     *
     * @param inflater  o layoutInflater usado para inflar a view
     * @param container o container em que o fragment será inserido
     * @param savedInstanceState estado anterior do fragment (caso exista)
     * @return a view inflada para o fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing true would attach it a second time and fail.
        return inflater.inflate(R.layout.divider_fragment, container, false);
    }
}
