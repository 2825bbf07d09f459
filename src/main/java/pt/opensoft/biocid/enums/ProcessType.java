package pt.opensoft.biocid.enums;

/** This enum represents the types of process */
public enum ProcessType {
    /**
     * valueOf needs these exact spellings, case included.
     */
    VideoConference,
    BiometricData,
    DocumentSign;
}
