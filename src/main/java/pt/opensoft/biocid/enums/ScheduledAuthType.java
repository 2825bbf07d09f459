package pt.opensoft.biocid.enums;

/** This enum represents the different types of verifications a user can have when they enter the
 * app into a Scheduled Authentication */
public enum ScheduledAuthType {
	/**
	 * valueOf needs these exact spellings, case included.
	 */
	NENHUM,
    PASSAPORTE,
    CNI,
    AUTENT_BIOMET
}
