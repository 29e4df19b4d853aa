package beldetia.calculations;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

/**
 *	Calculates Gasteiger-Marsili (PEOE) partial charges and, from them, the atomic
 *	hybrid polarizabilities and the molecular polarizability. The implicit H atoms
 *	take part in the calculation as H atoms bonded to their atoms.
 */

public class Charge {
	/**
	 * The position of a type here is its row in PARAMS. "H" must stay first, because implicit H
	 * atoms get type 0 and calcCharges tests for type 0 to recognise H.
	 */
	private static final List<String> TYPES = Arrays.asList(new String[] {"H", "C3", "C2", "C1",
		"N3", "N2", "N1", "O3", "O2", "F", "Cl", "Br", "I", "S3"});
	// a, b, c of the electronegativity, atomic hybrid polarizability alpha0, Slater's Z
	private static final double[][] PARAMS = {
		{7.17, 6.24, -0.56, 0.387, 1.00},
		{7.98, 9.18, 1.88, 1.061, 3.25},
		{8.79, 9.32, 1.51, 1.352, 3.25},
		{10.39, 9.45, 0.73, 1.283, 3.25},
		{11.54, 10.82, 1.36, 0.964, 3.90},
		{12.87, 11.15, 0.85, 1.030, 3.90},
		{15.68, 11.70, -0.27, 0.956, 3.90},
		{14.18, 12.92, 1.39, 0.637, 4.55},
		{17.07, 13.79, 0.47, 0.569, 4.55},
		{14.66, 13.85, 2.31, 0.296, 5.20},
		{11.00, 9.69, 1.35, 2.315, 6.10},
		{10.08, 8.47, 1.16, 3.013, 7.60},
		{9.90, 7.96, 0.96, 5.415, 7.60},
		{10.14, 9.13, 1.38, 3.000, 5.45}};
	private static final double CHIPLUS_H = 20.02;
	private static final int ITERATIONS = 6;

	private Molecule molecule = null;
	private double[][] atomPol = null;
	private double molPol = 0;
	private boolean criticalError = false;

	/** Sets the molecule and clears the earlier results and the error flag. */
	public void setMolecule(Molecule mol) {
		molecule = mol;
		atomPol = null;
		molPol = 0;
		criticalError = false;
	}

	/** Returns the molecule given. */
	public Molecule getMolecule() {
		return molecule;
	}

	/**
	 *	Calculates the partial charges and atomic polarizabilities; an atom type
	 *	without parameters sets the error flag.
	 */
	public void calcCharges() {
		int n = molecule.getAtomCount();
		int bondCount = molecule.getBondCount();
		int m = n;
		for(int i = 0; i < n; i++)
			m += molecule.getAtom(i).getImplicitHcount();

		// atoms 0..n-1 are the molecule's own, n..m-1 its implicit H (type 0), each bonded to its atom
		int[] type = new int[m];
		int[][] bonds = new int[bondCount + m - n][];
		int[] p = new int[n];
		for(int b = 0; b < bondCount; b++) {
			bonds[b] = molecule.getBond(b);
			// p counts pi bonds as order - 1 per bond, so a C with one double bond gets p = 1 and
			// type C2.
			p[bonds[b][0]] += bonds[b][2] - 1;
			p[bonds[b][1]] += bonds[b][2] - 1;
		}
		int h = n;
		for(int i = 0; i < n; i++) {
			String symbol = molecule.getAtom(i).getSymbol();
			// Only the one-letter C, N, O and S take a hybrid suffix 3 - p. A suffix missing from
			// TYPES, such as S2, or C0 from p = 3, sets the error flag just as an unknown symbol
			// does.
			boolean hybrid = symbol.length() == 1 && "CNOS".indexOf(symbol) >= 0;
			type[i] = TYPES.indexOf(hybrid ? symbol + (3 - p[i]) : symbol);
			if(type[i] < 0) {
				criticalError = true;
				// This leaves atomPol null, so a later calcMolPolarizability runs calcCharges
				// again.
				return;
			}
			// Implicit H atoms are numbered on from n, in the order of their atoms, and their
			// bonds follow the molecule's own bonds.
			for(int k = molecule.getAtom(i).getImplicitHcount(); k > 0; k--)
				bonds[bondCount + h - n] = new int[] {i, h++};
		}

		double[] q = new double[m];
		double[] chi = new double[m];
		for(int k = 1; k <= ITERATIONS; k++) {
			for(int i = 0; i < m; i++) {
				double[] c = PARAMS[type[i]];
				chi[i] = c[0] + c[1] * q[i] + c[2] * q[i] * q[i];
			}
			for(int b = 0; b < bonds.length; b++) {
				int high = bonds[b][0];
				int low = bonds[b][1];
				// Charge moves toward the atom of higher electronegativity. Each bond adds dq to
				// one atom and takes it from the other, so the total charge stays 0.
				if(chi[low] > chi[high]) {
					high = low;
					low = bonds[b][0];
				}
				double[] c = PARAMS[type[low]];
				// The divisor is the electronegativity of the cation (q = +1) of the less
				// electronegative atom, a + b + c. H uses 20.02 here instead of its a + b + c of
				// 12.85.
				double chiPlus = (type[low] == 0) ? CHIPLUS_H : c[0] + c[1] + c[2];
				// The factor 0.5^k is 0.5 on the first pass and 1/64 on the sixth.
				double dq = (chi[high] - chi[low]) / chiPlus * Math.pow(0.5, k);
				q[high] -= dq;
				q[low] += dq;
			}
		}

		atomPol = new double[n + 1][];
		for(int i = 0; i < n; i++)
			atomPol[i] = polarizability(type[i], q[i]);
		// the last entry stands for a single implicit H: the mean over them
		atomPol[n] = (m > n) ? new double[3] : polarizability(0, 0);
		for(int i = n; i < m; i++) {
			double[] pol = polarizability(type[i], q[i]);
			for(int k = 0; k < 3; k++)
				atomPol[n][k] += pol[k] / (m - n);
		}
	}

	/** Sums the polarizability over the molecule's own atoms, calculating the charges if they are not there. */
	public void calcMolPolarizability() {
		// After an error atomPol is still null, so this repeats the failed calculation and sets
		// the flag again.
		if(atomPol == null)
			calcCharges();
		if(criticalError)
			return;
		molPol = 0;
		for(int i = 0; i < molecule.getAtomCount(); i++)
			molPol += atomPol[i][2];
	}

	/**
	 *	Returns {charge, hybrid polarizability, polarizability} of an atom; the index
	 *	equal to the atom count stands for one implicit H.
	 */
	public double[] getAtomPol(int index) {
		return atomPol[index];
	}

	/** Returns the molecular polarizability. */
	public double getMolPolarizability() {
		return molPol;
	}

	/** Returns true if an atom type has no parameters. */
	public boolean getCriticalErrorFlag() {
		return criticalError;
	}

	private static double[] polarizability(int type, double q) {
		double[] c = PARAMS[type];
		// alpha = alpha0 * (Z / (Z + 0.35q))^3. q = 0 gives alpha0; a positive charge lowers it
		// and a negative one raises it.
		double s = c[4] / (c[4] + 0.35 * q);
		return new double[] {q, c[3], c[3] * s * s * s};
	}
}
