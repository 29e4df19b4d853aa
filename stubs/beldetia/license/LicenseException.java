/*
 * Stand-in for the licence library, which cannot be had here: the exception of a refused licence.
 */
package beldetia.license;

import beldetia.marvin.plugin.PluginException;

/** Thrown when no valid licence is available. */
public class LicenseException extends PluginException {
	/** Creates the exception with a message. */
	public LicenseException(String message) {
		super(message);
	}
}
