/*
 * Single callback the implementer runs for an OK button.
 */
package pt.opensoft.biocid.interfaces;

public interface PermissionsCallback {
	void okButtonFunction();
}
