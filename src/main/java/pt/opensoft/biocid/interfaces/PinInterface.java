/*
 * Creates and confirms a numeric PIN, offers fingerprint validation and ends the activity.
 */
package pt.opensoft.biocid.interfaces;

public interface PinInterface {
	boolean confirmUserPin(int pin);

	void endActivity();

	void createUserPin(int pin);

	void validateFingerprint();

	boolean hasFingerprint();
}
