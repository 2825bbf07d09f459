/*
 * Shows a title-less dialog that tells the user to authenticate, and can offer a button that opens
 * AuthenticationActivity for the stored user id. onCreate builds the message from the values the
 * four-argument constructor stores, so the dialog must be built with that constructor before it is
 * shown. The close button dismisses through onClick, while the authenticate button has its own
 * listener.
 */
package pt.opensoft.biocid.authentication;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.enums.ScheduledAuthType;
import pt.opensoft.biocid.videoconference.utilities.Utils;

public class AuthenticateDialog extends Dialog implements View.OnClickListener {
    ScheduledAuthType scheduledAuthType;
    long userId;
    boolean hasBothTypesAuth;
    String genericText;


    public AuthenticateDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * A non-null text replaces the whole message and leaves the authenticate button as the layout
     * declares it. With a null text, the message is built from scheduledAuthType, which must then
     * be non-null.
     */
    public AuthenticateDialog(@NonNull Context context, ScheduledAuthType scheduledAuthType, long userId, boolean hasBothTypesAuth, String text) {
        this(context);
        this.scheduledAuthType = scheduledAuthType;
        this.userId = userId;
        this.hasBothTypesAuth = hasBothTypesAuth;
        this.genericText = text;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be called before setContentView, or the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_authenticate);
        Button btnClose = findViewById(R.id.closeDialogButton);
        Button btnAuthenticate = findViewById(R.id.start_auth);
        btnClose.setOnClickListener(this);

        TextView textAuthenticate = findViewById(R.id.authenticate_text);

        Resources resources = getContext().getResources();

        StringBuilder text = new StringBuilder();
        if (this.genericText != null) {
            text.append(this.genericText);
        } else {
            text.append(resources.getString(R.string.deve_autenticar_se));
        }
        if (this.genericText == null) {
            text.append(Utils.getStringForScheduledAuthType(scheduledAuthType, hasBothTypesAuth, getContext()));

            if (scheduledAuthType.equals(ScheduledAuthType.NENHUM)) {//mostra o button para ele fazer a autenticacao se precisar
                btnAuthenticate.setVisibility(View.VISIBLE);
            }
        }


        textAuthenticate.setText(text.toString());

        // Dismisses first, then starts AuthenticationActivity, passing the stored userId and a
        // fromAuthenticateDialog flag as extras.
        btnAuthenticate.setOnClickListener(view -> {
            this.dismiss();
            Intent intent = new Intent(getContext(), AuthenticationActivity.class);
            intent.putExtra("fromAuthenticateDialog", true);
            intent.putExtra("userId", userId);
            getContext().startActivity(intent);
        });

    }

    @Override
    public void onClick(View view) {
        this.dismiss();
    }
}
