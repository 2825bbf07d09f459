/*
 * Shows a confirmation dialog built from the dialog_register_redirect layout. The positive button
 * opens the liferay_server property followed by registo-online in an ACTION_VIEW intent. The
 * negative button's empty listener only adds the button, since an AlertDialog dismisses itself
 * after any button click.
 */
package pt.opensoft.biocid.authentication;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.util.Objects;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class RegisterRedirectDialog extends DialogFragment {
    private static final String TAG = RegisterRedirectDialog.class.getName();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Null as the parent is the usual choice for AlertDialog content, because the dialog
        // supplies its own container. As a result, the root's layout parameters from the XML are
        // not applied.
        View view = inflater.inflate(R.layout.dialog_register_redirect, null);

        builder.setView(view).setPositiveButton(android.R.string.yes, (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                intent.setData(Uri.parse(Utils.getProperty("liferay_server", getActivity().getApplicationContext()) + "registo-online"));
            } catch (IOException e) {
                Log.e(TAG, "onCreateDialog: ", e);
            }
            startActivity(intent);
        }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });


        return builder.create();
    }
}
