package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.TholePolarizability;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 *       This class is the plugin interface for calculating 
 *       polarizabilities with Marvin. Polarizability of
 *       atoms, molecules, and anisotropic molecular
 *       polarizability tensor is calculated.
 *
 *       @see	        beldetia.marvin.plugin.Plugin
 *       @see               beldetia.marvin.plugin.AbstractPlugin
 *       @see                 beldetia.calculations.Charge
 *       @see 		beldetia.calculations.TholePolarizability
 */

public class PolarizabilityPlugin extends MajorMicrospeciesAccessorPlugin {
	private Charge charge = null;
	private TholePolarizability tholePolarizability = null;
	private boolean geom3D = false;
	private static String validTypes[] = {"molecular", "atomic", "a(xx)", "a(yy)", "a(zz)"};

	private Object resultTypes[] = {"atomic", "molecular"};

	private boolean chargesNeeded = true;
	private boolean molPolNeeded = true;

	private String[] resultNames = null;

	/**
 	 *      Returns true if a valid "Charge Plugin Group" license is available.
	 */

	public boolean isLicensed() {
		return LicenseHandler.isLicensed("Charge Plugin Group", licenseEnvironment);
	}

	/**
 	 *      Checks if a valid "Charge Plugin Group" license is available.
	 */

	private void checkChargeLicense() throws LicenseException {
		LicenseHandler.checkLicense("Charge Plugin Group", licenseEnvironment);
	}

	 /**
 	 *  Assigns the parameters to the object variables.
 	 *
 	 *  @param param the following properties can be set.
 	 *  <p>
	 *  geom3D - if the input molecule has 3D coordinates and this
	 *           property is set to 'true' then only molecular polarizability
	 *           tensor and the average polarizability component is calculated and the other
	 *           calculation results are ignored
	 *  <p>
	 *  type - defines what kind of results will be reported. Valid values 
	 *         are: atomic, molecular, a(xx), a(yy), a(zz); the value 'thole'
	 *         has the same effect as geom3D set to 'true'.
 	 *  <p>
	 *  precision - defines the number of decimal places
	 *  <p>
	 *  @throws PluginException in case of an invalid parameter.
	 *  @see #run()
	 */

	public void setParameters(Properties param) throws PluginException {
		super.setParameters(param);
		
		geom3D = "true".equalsIgnoreCase(param.getProperty("geom3D"));

		String type = param.getProperty("type");
		
		// Either switch selects the Thole path: the type list is forced to the molecular value and
		// the three principal components, and geom3D is set true so a 'thole' type alone has the
		// same effect as the geom3D property.
		if(geom3D || "thole".equalsIgnoreCase(type)) {
			type = "molecular,a(xx),a(yy),a(zz)";
			geom3D = true;
		}

		// Both flags are cleared when a type list is given, so only the listed types switch a
		// calculation on. If no type is given, both keep their default of true, as resultTypes
		// keeps its default of atomic and molecular.
		if(type != null) { // property type is set
			chargesNeeded = false;
			molPolNeeded = false;
			StringTokenizer st = new StringTokenizer(type, ",");

			// The array is sized from the token count, so the tokens fill it exactly. For example,
			// "atomic,molecular" gives two tokens and two entries.
			resultTypes = new Object[st.countTokens()];

			int i = 0;
			String current;
			while(st.hasMoreTokens()) {
				// Tokens are lowercased before validation, so "Atomic" is accepted and stored as
				// "atomic". The a(xx), a(yy) and a(zz) types set neither flag; they switch geom3D on,
				// because only the Thole tensor gives them.
				current = st.nextToken().toLowerCase();
				checkType(current, validTypes);
                                // set which computations are needed
				if(current.equals("molecular"))
					molPolNeeded = true;
				else if(current.equals("atomic"))
					chargesNeeded = true;
				else if(current.startsWith("a("))
					geom3D = true;
				resultTypes[i++] = current;
			}
		}

		setDoublePrecision(param.getProperty("precision"));	
	}

        /**
         *  Sets the geom3D switch.
         *
         * @param geom3D switch on (true) or off (false)
         */

	 public void setGeom3D(boolean geom3D){
	 	this.geom3D = geom3D;	
	 }

	/**
 	 * Checks if the molecule contains R-groups.
 	 *
 	 * @param  mol molecule to check.
 	 * @throws PluginException if the molecule contains R-groups.
 	 */

	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		
		if(isRgrouped(mol))
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
	}
		

	/**
 	 *  Sets the input molecule for the object. For each molecule it calls 
         *  the setMolecule(molecule) of the Charge object or 
         *  the setMolecule(molecule) of the TholePolarizability object  
 	 *  depending on the geom3D switch.
	 *  @param inputMolecule molecule to be processed
 	 *  @exception PluginException if the molecule could not be handled.
 	 */

	protected void setInputMolecule(Molecule inputMolecule) throws PluginException {
		// Only the helper matching the current geom3D value is created and fed the molecule. If
		// geom3D changes after this call, run() and the getters use the other helper, which may be
		// null or hold an earlier molecule.
		if(geom3D) {
			if(tholePolarizability == null)
				tholePolarizability = new TholePolarizability();
			tholePolarizability.setMolecule(inputMolecule); 
		} else {
			if(charge == null)
				charge = new Charge();
			charge.setMolecule(inputMolecule);
		}	
	}

	/**
 	 *  Runs the calculation for the molecule. 
 	 *  @return false if a critical error occurred during the calculation
 	 *  @exception PluginException if no valid license is available.
 	 */

	public boolean run() throws PluginException {
		// The license is checked on every run, before any calculation. A missing license throws
		// LicenseException instead of returning false.
		checkChargeLicense();
		if(geom3D) {
			tholePolarizability.calcPolTensor();
			return !tholePolarizability.getCriticalErrorFlag();
		}

		// Each calculation runs only if setParameters asked for a result that needs it. The
		// getters do not check these flags, so a getter for a skipped calculation reads whatever
		// the Charge object holds.
		if(chargesNeeded)
			charge.calcCharges();
		if(molPolNeeded)
			charge.calcMolPolarizability();
		return !charge.getCriticalErrorFlag();
	}

	/**
 	 * Gets an error message accumulated in its internal buffer.
 	 * @return error message
 	 */

	public String getErrorMessage() {
		if(geom3D) {
			if(tholePolarizability.getCriticalErrorFlag())
				return "Inconsistent molecular structure.";
		} else {
			if(charge.getCriticalErrorFlag())
				return "Inconsistent molecular structure.";
		}
		return "";
	}

	/**
 	 * Returns the atom polarizability of a given atom.
 	 * @param index the index of an atom in the list
         * @return the polarizability as double or Double.NaN if the
         * atom index is out of bounds
         * @see #getHPolarizability
 	 */

	public double getPolarizability(int index) {
		// The index is mapped through getAtomIndex, and -1 means the atom is out of range, which
		// yields NaN rather than an exception.
		index = getAtomIndex(index);
		if (index == -1) return Double.NaN;
		return charge.getAtomPol(index)[2];
	}

	/**
 	 * Returns the cumulated polarizability of the unspecified H atoms on
         * a given atom. 
 	 * @param index the index of an atom in the list of all atoms
         * @return the cumulated H polarizability as double or Double.NaN 
         * if the atom index is out of bounds
         * @see #getPolarizability
 	 */

	public double getHPolarizability(int index) {
		index = getAtomIndex(index);
		if (index == -1) return Double.NaN;
		Molecule chargedMol = charge.getMolecule();
		int n = chargedMol.getAtom(index).getImplicitHcount();
		if (n == 0) return 0.0;
		// The Charge result array has one extra entry, at the index equal to the atom count, that
		// holds the single-H polarizability. The per-atom total is that value times the implicit H
		// count. For example, 3 implicit H atoms with h = 0.4 give 1.2.
		double h = charge.getAtomPol( chargedMol.getAtomCount())[2];
		return n*h;
	}

	/**
 	 * Returns the molecular polarizability. The input molecule should have all H atoms explicit 
         * in order to get the polarizability of the molecule with H-s.
 	 * @return the polarizability as double
 	 */

	public double getMolPolarizability() {
		// In 3D mode the molecular value is the average tensor component, not the value from the
		// Charge calculation.
		return (geom3D ? tholePolarizability.getAveragePolComp() : charge.getMolPolarizability());
	}

	/**
 	 * Returns the average polarizability component of the whole molecule.
         *
 	 * @return the average polarizability component 
 	 * @see #getPrincipalPolarizabilityComponents()
 	 */

	public double getAveragePolarizabilityComponent() {
		// This and the principal-component getter use the Thole object only, so they need geom3D
		// to be set before the input molecule is given.
		return tholePolarizability.getAveragePolComp();
	}

	/**
 	 * Returns the principal (a{xx}, a{yy}, and a{zz}) polarizability components.
         *
 	 * @return the principal polarizability components values
         * @see #getAveragePolarizabilityComponent() 
 	 */

	public double[] getPrincipalPolarizabilityComponents() {
		return tholePolarizability.getPrincipalPolComp();
	}

	/**
 	 * Returns the result types of the plugin.
 	 * @return the types of the calculation results
 	 */

	public Object[] getResultTypes() {
		return resultTypes;
	}

	/**
 	 * Returns the result domain of the plugin. 
 	 * @return the domain of the results: 1 for atomic results,
 	 * 2 for molecular results.
 	 * @see beldetia.marvin.plugin.CalculationPluginInterface#getResultDomain
         * @param resType the result type 
 	 * @see CalculationPluginInterface#getResultTypes
 	 */

	public int getResultDomain(Object resType) {
		// Every type other than "atomic" is treated as molecular, including the principal
		// components and unknown strings.
		if(resType.toString().toLowerCase().equals("atomic"))
			return 1;
		else 
			return 2;
	}

	/**
 	 * Returns the number of the results. For atomic types it returns the
 	 * number of atoms in the given molecule, otherwise 1.
 	 * @return the number of the results
         * @param resType the result type 
 	 * @see CalculationPluginInterface#getResultTypes
 	 */

	public int getResultCount(Object resType) {
		if(resType.toString().toLowerCase().equals("atomic"))
			return getAtomCount();
		else 
			return 1;
	}

	/**
 	 * Returns the polarizability result for the given atom or molecule
         * when the type argument is "atomic" or "molecular" respectively.
         *
 	 * @param resType the type of the result
 	 * @param index the index of the atom
 	 * @see CalculationPluginInterface#getResultTypes
 	 */

	public Object getResult(Object resType, int index) throws PluginException {
		String type = resType.toString().toLowerCase();
		// The "implh" type is answered here although validTypes does not list it, so setParameters
		// never puts it in resultTypes.
		if(type.equals("atomic"))
			return new Double(getPolarizability(index));
		else if(type.equals("implh"))
			return new Double(getHPolarizability(index));
		else if(type.equals("molecular"))
			return new Double(getMolPolarizability());
		else if(type.equals("a(xx)"))
			return new Double(getPrincipalPolarizabilityComponents()[0]);
		else if(type.equals("a(yy)"))
			return new Double(getPrincipalPolarizabilityComponents()[1]);
		else if(type.equals("a(zz)"))
			return new Double(getPrincipalPolarizabilityComponents()[2]);

		// Types that do not match any branch, after lowercasing, are rejected here and not
		// returned as null.
		throw new PluginException("Invalid type: "+type);
	}

	/**
 	 * Converts the result into a String. This method is intended to further 
         * process the results from the <code>getResult</code> method.
         * @param resType the type of the result 
 	 * @param index the index of the result
 	 * @param result the result of a particular type
         * @return the result of the given type and index formatted as a string
         * @exception PluginException in case of an incompatible result type
         * @see CalculationPluginInterface#getResultTypes
         * @see #getResult
 	 */

	public String getResultAsString(Object resType, int index, Object result) throws PluginException {
		// Only Double values are accepted, and every branch of getResult returns one.
		if(!(result instanceof Double))
			throw new PluginException("Result is not a Double object: "+result);
		return format(((Double)result).doubleValue());
	}


	/**
 	 * Returns a new molecule with the results attached. The atomic type results
         * are set as atom labels and molecular types of results as an SDfile property.  
 	 * @return a molecule with the results set.
 	 */

	public Molecule getResultMolecule() throws PluginException {
		Molecule mol = getDisplayMolecule();

		for(int t=0; t<resultTypes.length; t++) {
			Object type = resultTypes[t];
			if(getResultDomain(type) == 1) {
				// Atomic results go onto the display molecule's atoms as labels, and each atom
				// index is also passed to getResult. That index is then remapped by getAtomIndex
				// inside getPolarizability.
				for(int i = mol.getAtomCount()-1; i>=0; i--) {
					String res = getResultAsString(type, i, getResult(type, i));
					mol.getAtom(i).setExtraLabel(res);
				}
			} else {
				// Molecular-domain results are stored as a property named after the type string,
				// using index 0.
				mol.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
			}
		}
		return mol;
	}
}
