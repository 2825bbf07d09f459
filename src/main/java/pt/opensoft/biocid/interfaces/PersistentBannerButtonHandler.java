package pt.opensoft.biocid.interfaces;

/**
 * Interface for handling an event on one of the Persistent Notifications' button.
 */
public interface PersistentBannerButtonHandler {

	/**
	 * Method for handling the button clicked event.
	 */
	void onButtonClicked();
}
