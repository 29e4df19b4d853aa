/*
 * Stand-in for the licence library, which cannot be had here. It always refuses every product.
 */
package beldetia.license;

/** Answers licence questions; this stand-in refuses every product. */
public class LicenseHandler {
	/** Returns false: no product is licensed. */
	public static boolean isLicensed(String product, String environment) {
		return false;
	}

	/** Throws a LicenseException that names the product. */
	public static void checkLicense(String product, String environment) throws LicenseException {
		throw new LicenseException("No valid license for " + product + ".");
	}
}
