/*
 * Shows one process as a card (a document to sign, a biometric collection or a video conference)
 * and reports taps on its button to the host. The owner sets processType and the ids through
 * setters before the view is built. onCreateView then fills the card from the arguments bundle,
 * reading keys that depend on the type, and leaves the layout as it is if either the bundle or the
 * type is missing. A tap passes the id set with setFragmentId to
 * ProcessInterface.handleButtonClick, and onAttach throws unless the host implements that
 * interface. The other setters and getters hold flags about the process for the host to read back.
 */
package pt.opensoft.biocid.mainmenu;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import pt.opensoft.biocid.R;
import pt.opensoft.biocid.enums.ProcessType;
import pt.opensoft.biocid.interfaces.ProcessInterface;

public class ProcessFragment extends Fragment {

    /**
     * Shown in the document-sign title. For a video conference awaiting scheduling it is replaced
     * by the bundle's pedidoId while the view is built.
     */
    private long processId;
    private long databaseId;
    private TextView process, processTypeText, requester, documentName, hour, state, pedido, data, documentType;
    /**
     * Sent back to the host on each button click so the host can tell which card was tapped.
     */
    private int id;
    private ImageView processImage;
    private ProcessInterface callback;
    private Button startBtn;
    /**
     * Selects the branch of startProcessText that fills the card. If it is null, nothing is
     * filled.
     */
    private ProcessType processType;

      private long documentId;
      private boolean needsPhoto;
      private boolean needsFingerprint;
      private boolean documentSigned;
      private String tipoPedido;
      private boolean needsSignature;
      private boolean isAuthentication;

    void setProcessId (long processId) {
        this.processId = processId;
    }

    long getProcessId () {
        return processId;
    }


    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    void setProcessType(ProcessType type) {
        processType = type;
    }

    ProcessType getProcessType() {
        return processType;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentSigned(boolean documentSigned) {
        this.documentSigned = documentSigned;
    }

    public void setNeedsPhoto(boolean needsPhoto) {
        this.needsPhoto = needsPhoto;

    }

    public boolean isNeedsPhoto() {
        return needsPhoto;
    }

    public boolean isNeedsFingerprint() {
        return needsFingerprint;
    }
    public void setNeedsFingerprint(boolean needsFingerprint) {
        this.needsFingerprint = needsFingerprint;
        }

        public void setTipoPedido(String tipoPedido){
            this.tipoPedido = tipoPedido;
        }

        public String getTipoPedido(){
            return this.tipoPedido;
        }

    public void setNeedsSignature(boolean needsSignature){
        this.needsSignature = needsSignature;
    }
    public boolean isNeedsSignature(){
        return this.needsSignature;
    }

     void setFragmentId(int id) {
        this.id = id;
     }

    int getFragmentId() {
        return id;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedIntanceState) {

        //find all elements
            View v = inflater.inflate(R.layout.process_card_fragment, container, false);
            processTypeText = v.findViewById(R.id.process_type_text);
            processImage = v.findViewById(R.id.empregadoPicture);
            pedido = v.findViewById(R.id.pedido);
            data = v.findViewById(R.id.data);
            documentName = v.findViewById(R.id.document_name);
            documentType = v.findViewById(R.id.document_type);
            hour = v.findViewById(R.id.hora);
            process = v.findViewById(R.id.pedido);
            state = v.findViewById(R.id.state);
            requester = v.findViewById(R.id.requester);
            startBtn = v.findViewById(R.id.start_process_button);
            Bundle bundle = getArguments();
            // Both are required: the bundle supplies the values and processType chooses which keys
            // to read.
            if (bundle != null && processType != null) { //null check
                startProcessText(bundle);
                // BUTTON set to true hides the start button, but the click listener below is still
                // attached.
                if (bundle.getBoolean("BUTTON")) {
                    startBtn.setVisibility(View.GONE);
                }
            }
            // id is read when the click happens, so a later setFragmentId changes what the host
            // receives.
            startBtn.setOnClickListener(view -> callback.handleButtonClick(id));
            return v;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attach fail with a message naming
        // that host.
        try {
            callback = (ProcessInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ProcessInterface");
        }
    }

    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Fills the card with the process parameters.
     * @param argument - bundle with content basead on process type that was selected.
     */

    private void startProcessText(Bundle argument) {

        // DATA_CODE and IMAGE_CODE are read for every type, before the switch.
        setText(data, argument.getString("DATA_CODE"));
        processImage.setImageResource(argument.getInt("IMAGE_CODE"));

        //Switch case for each process type

        switch(processType) {

            case DocumentSign:

                setText(processTypeText, getResources().getString(R.string.document_type));
                setText(process, "Processo Nº " + processId);
                // STATE holds the code that picks the badge in setState, and STATE_DESCRIPTION
                // holds the text shown.
                setState(argument.getString("STATE"), argument.getString("STATE_DESCRIPTION"));
                setText(requester, argument.getString("REQUESTER"));
                setText(documentType,argument.getString("DOCUMENT_TYPE"));

                // The case is ignored. For example, STATE "awaiting" with SIGNED_BY_USER false
                // gives the sign label, while "VALIDATED", or an awaiting document the user has
                // already signed, gives the view label.
                if(argument.getString("STATE").equalsIgnoreCase("AWAITING") && !argument.getBoolean("SIGNED_BY_USER")){
                    startBtn.setText(getResources().getString(R.string.sign_document_main));
                }else{
                    startBtn.setText(getResources().getString(R.string.view_document_main));
                }

                break;

            case BiometricData:

                setText(processTypeText, getResources().getString(R.string.biometric_data_type));
                // Here the process number comes from PROCESS_CODE, not from processId.
                setText(process, getString(R.string.biometric_process) + argument.getLong("PROCESS_CODE"));
                setText(state, getString(R.string.biometric_files));

                startBtn.setText(getResources().getString(R.string.collect_data_main));
                break;

            case VideoConference:

                // hasPedido decides whether the title shows EMPLOYEE_CODE or ROOM.
                if(hasPedido(argument)){
                    setText(processTypeText, (String) argument.get("EMPLOYEE_CODE"));
                } else {
                    setText(processTypeText, argument.getString("ROOM"));
                }

                // Without HOUR_CODE the hour view keeps its layout visibility.
                if(argument.getString("HOUR_CODE") != null){
                    setText(hour, argument.getString("HOUR_CODE"));
                }

                setText(process, argument.getString("VC_TYPE"));

                setText(state, argument.getString("STATE"));
                // Only this exact STATE text turns the button into a scheduling action and copies
                // pedidoId into processId, so getProcessId then returns that value.
                if (Objects.equals("A aguardar marcação", argument.get("STATE"))) {
                    setProcessId(argument.getLong("pedidoId"));
                    startBtn.setText(getResources().getString(R.string.schedule));
                    startBtn.setBackgroundColor(Color.rgb(252, 203,117));
                    startBtn.setTextColor(Color.BLACK);
                } else {
                    startBtn.setText(getResources().getString(R.string.vcStart));
                }
                break;

            // Any other type gets only the date and image set before the switch.
            default:
                break;
        }

        // Runs after the switch, so a video-conference card has its IMAGE_CODE image replaced by
        // the videocam icon.
        setIcon(processType);
    }

    /**
     * Every value shown goes through here, so a view becomes visible as soon as it is set, even
     * with null text.
     */
    private void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads back the text on screen, so the result reflects the bundle only after onCreateView has
     * filled it.
     */
    public String getState() {
        return state.getText().toString();
    }

    private void setIcon(ProcessType type){
        if (type.equals(ProcessType.VideoConference))
            processImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_round_videocam_24, null));
    }

    private boolean hasPedido(Bundle argument) {
        // Returns true unless EMPLOYEE_CODE is exactly the literal "null null". A missing key also
        // gives true, because null is not equal to that string.
        return !Objects.equals(argument.getString("EMPLOYEE_CODE"), "null null");
    }

    /**
     * Codes are matched ignoring case, and an unknown code keeps the layout's background. Only
     * REJECTED also changes the text colour, to white.
     */
    private void setState(String state_code, String state_description){
        setText(state, state_description);
        if("AWAITING".equalsIgnoreCase(state_code)){
            state.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.badge_warn));
        } else if("PENDING".equalsIgnoreCase(state_code)){
            state.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.badge_info));
        } else if("VALIDATED".equalsIgnoreCase(state_code)){
            state.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.badge_sucess));
        } else if("REJECTED".equalsIgnoreCase(state_code)){
            state.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.badge_danger));
            state.setTextColor(Color.WHITE);
        }
    }

        public boolean isAuthentication() {
                return isAuthentication;
        }

        public void setAuthentication(boolean authentication) {
                isAuthentication = authentication;
        }
}
