package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Locale;
import java.util.Properties;

/**
 *	Base class of the calculation plugins: keeps the input molecule,
 *	checks result types and formats results to the set precision.
 */

public abstract class MajorMicrospeciesAccessorPlugin {
	/** The licence environment handed to the licence checks. */
	protected String licenseEnvironment = "";

	private Molecule inputMolecule = null;
	private int precision = 2;

	/** Assigns the parameters; the base class has none of its own. */
	public void setParameters(Properties param) throws PluginException {
	}

	/** Checks the molecule; the base class has no checks of its own. */
	public void checkMolecule(Molecule mol) throws PluginException {
	}

	/**
	 *	Checks the input molecule, keeps it and hands it to the plugin.
	 *	@param mol the input molecule
	 *	@throws PluginException if the molecule cannot be handled
	 */

	public void setMolecule(Molecule mol) throws PluginException {
		// The check runs first, so a refused molecule leaves the earlier input in place.
		checkMolecule(mol);
		inputMolecule = mol;
		// inputMolecule is set before this call, so the subclass can already use getAtomCount
		// here.
		setInputMolecule(mol);
	}

	/** Hands the checked input molecule to the calculation. */
	protected abstract void setInputMolecule(Molecule mol) throws PluginException;

	/** Throws a PluginException if the type is not one of the valid types. */
	protected void checkType(String type, String[] validTypes) throws PluginException {
		// A null type matches no valid type and is refused.
		for(int i = 0; i < validTypes.length; i++)
			if(validTypes[i].equals(type))
				return;
		throw new PluginException("Invalid type: " + type);
	}

	/** Sets the decimals of the formatted results: a non-negative integer, or null to keep them. */
	protected void setDoublePrecision(String value) throws PluginException {
		if(value == null)
			return;
		// -1 marks a failed parse, so "two" and "-1" both reach the same exception.
		int decimals = -1;
		try {
			decimals = Integer.parseInt(value);
		} catch(NumberFormatException e) {
		}
		if(decimals < 0)
			throw new PluginException("Invalid precision: " + value);
		precision = decimals;
	}

	/** Formats a value to the set number of decimals, with '.' as the decimal point. */
	protected String format(double value) {
		// Locale.US keeps '.' whatever the default locale is. Precision 0 gives no decimal point,
		// as in "1".
		return String.format(Locale.US, "%." + precision + "f", value);
	}

	/** Returns true if one of the molecule's atoms is an R-group atom. */
	protected boolean isRgrouped(Molecule mol) {
		for(int i = 0; i < mol.getAtomCount(); i++)
			if("R#".equals(mol.getAtom(i).getSymbol()))
				return true;
		return false;
	}

	/** Returns the index, or -1 if it is outside the input molecule's atoms. */
	protected int getAtomIndex(int index) {
		return (index < 0 || index >= getAtomCount()) ? -1 : index;
	}

	/** Returns the number of atoms of the input molecule. */
	protected int getAtomCount() {
		return inputMolecule.getAtomCount();
	}

	/** Returns a copy of the input molecule, for the results to be put on. */
	protected Molecule getDisplayMolecule() {
		return inputMolecule.cloneMolecule();
	}
}
