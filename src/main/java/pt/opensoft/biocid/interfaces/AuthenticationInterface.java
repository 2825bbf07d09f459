/*
 * Stores a secret, checks a code and closes the host activity.
 */
package pt.opensoft.biocid.interfaces;

public interface AuthenticationInterface {

    void saveSecret(String code);

    boolean validateCode(String code);

    void finishActivity();

}
