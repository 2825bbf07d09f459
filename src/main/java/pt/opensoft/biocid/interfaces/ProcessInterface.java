package pt.opensoft.biocid.interfaces;

public interface ProcessInterface {

    /**
     * Extra keys. VIDEOCONFERENCE_TYPE's value is "VC_TYPE", so always use the constant.
     */
    String PROCESS_CODE = "PROCESS_CODE";
    String BTN = "BUTTON";
    String IMAGE_CODE = "IMAGE_CODE";
    String ID_CODE = "ID_CODE";
    String DOCUMENT_CODE = "DOCUMENT_CODE";
    String EMPLOYEE_CODE = "EMPLOYEE_CODE";
    String DATA_CODE = "DATA_CODE";
    String HOUR_CODE = "HOUR_CODE";
    String STATE_DESCRIPTION = "STATE_DESCRIPTION";
    String REQUESTER = "REQUESTER";
    String ROOM = "ROOM";
    String STATE = "STATE";
    //Document Signing Extra Fields
    String DOCUMENT_TYPE = "DOCUMENT_TYPE";
    String SIGNED_BY_USER = "SIGNED_BY_USER";
    //Video Conference Extra Fields
    String VIDEOCONFERENCE_TYPE = "VC_TYPE";

    /**
     * Takes the fragment id of the card whose button was clicked.
     */
    void handleButtonClick(long fragmentId);

}
