/*
 * Stand-in for the host program's plug-in framework, which cannot be had here: its checked exception.
 */
package beldetia.marvin.plugin;

/** The plug-in framework's checked exception, with a message. */
public class PluginException extends Exception {
	/** Creates the exception with a message. */
	public PluginException(String message) {
		super(message);
	}
}
