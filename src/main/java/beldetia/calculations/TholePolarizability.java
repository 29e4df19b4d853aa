package beldetia.calculations;

import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

/**
 *	Calculates the molecular polarizability tensor from the 3D coordinates of the
 *	atoms with Thole's modified dipole interaction (linear damping).
 */

public class TholePolarizability {
	private static final List<String> ELEMENTS = Arrays.asList(new String[] {"H", "C", "N", "O"});
	private static final double[] ALPHA = {0.514, 1.405, 1.105, 0.862};
	private static final double DAMPING = 1.662;

	private Molecule molecule = null;
	private double[] principal = null;
	private double average = 0;
	private boolean criticalError = false;

	/** Sets the molecule, with 3D coordinates, and clears the earlier results and the error flag. */
	public void setMolecule(Molecule mol) {
		molecule = mol;
		principal = null;
		average = 0;
		criticalError = false;
	}

	/**
	 *	Calculates the tensor; an element without parameter, two atoms at one place
	 *	or a singular matrix sets the error flag.
	 */
	public void calcPolTensor() {
		int n = molecule.getAtomCount();
		int size = 3 * n;
		double[] alpha = new double[n];
		double[][] pos = new double[n][];
		for(int i = 0; i < n; i++) {
			int element = ELEMENTS.indexOf(molecule.getAtom(i).getSymbol());
			if(element < 0) {
				criticalError = true;
				return;
			}
			alpha[i] = ALPHA[element];
			pos[i] = molecule.getAtom(i).getLocation();
		}

		// the interaction matrix, with the uniform unit fields x, y and z as three right-hand sides
		double[][] a = new double[size][size + 3];
		for(int i = 0; i < n; i++) {
			for(int p = 0; p < 3; p++) {
				a[3 * i + p][3 * i + p] = 1 / alpha[i];
				a[3 * i + p][size + p] = 1;
			}
			for(int j = 0; j < n; j++) {
				if(j == i)
					continue;
				double[] r = new double[3];
				for(int p = 0; p < 3; p++)
					r[p] = pos[i][p] - pos[j][p];
				double d = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
				// Checked before any division by d: two atoms at one place set the error flag.
				if(d == 0) {
					criticalError = true;
					return;
				}
				// v = d / (1.662 * (alpha_i * alpha_j)^(1/6)), capped at 1. For two C atoms the
				// cap is reached at d ≈ 1.86, so a C-C pair at 1.5 gets v ≈ 0.81.
				double v = Math.min(1, d / (DAMPING * Math.pow(alpha[i] * alpha[j], 1.0 / 6)));
				// At v = 1, fe = ft = 1, which is the plain dipole field without damping.
				double fe = 4 * v * v * v - 3 * v * v * v * v;
				double ft = v * v * v * v;
				// The 3x3 block of atoms i and j is minus the damped dipole tensor, 3 ft r r^T /
				// d^5 - fe I / d^3.
				for(int p = 0; p < 3; p++)
					for(int q = 0; q < 3; q++)
						a[3 * i + p][3 * j + q] = ((p == q) ? fe / (d * d * d) : 0)
							- 3 * ft * r[p] * r[q] / Math.pow(d, 5);
			}
		}

		// Gauss-Jordan elimination with partial pivoting
		for(int c = 0; c < size; c++) {
			int pivot = c;
			for(int r = c + 1; r < size; r++)
				if(Math.abs(a[r][c]) > Math.abs(a[pivot][c]))
					pivot = r;
			// A pivot below 1e-12 counts as a singular matrix.
			if(Math.abs(a[pivot][c]) < 1e-12) {
				criticalError = true;
				return;
			}
			double[] row = a[c];
			a[c] = a[pivot];
			a[pivot] = row;
			// All other rows are cleared, not only those below, so the matrix ends up diagonal;
			// its rows are never normalised.
			for(int r = 0; r < size; r++) {
				if(r == c)
					continue;
				double f = a[r][c] / a[c][c];
				// Columns before c are already zero in the pivot row, so the update can start at
				// c.
				for(int k = c; k < size + 3; k++)
					a[r][k] -= f * a[c][k];
			}
		}

		// element (p, q): the p components of the dipoles induced by field q, summed over the atoms
		double[][] t = new double[3][3];
		// Row r holds component r % 3 of atom r / 3. Its solution is the right-hand side divided
		// by the diagonal element that remains.
		for(int r = 0; r < size; r++)
			for(int q = 0; q < 3; q++)
				t[r % 3][q] += a[r][size + q] / a[r][r];

		// eigenvalues of the symmetric tensor, by the trigonometric solution of its cubic
		average = (t[0][0] + t[1][1] + t[2][2]) / 3;
		// After the shift, t is traceless and s^2 is its sum of squares / 6. Then det / (2s^3),
		// clamped to [-1, 1] against rounding, gives the angle phi of the roots average + 2s
		// cos(phi + 2πk/3).
		double s = 0;
		for(int p = 0; p < 3; p++) {
			t[p][p] -= average;
			for(int q = 0; q < 3; q++)
				s += t[p][q] * t[p][q] / 6;
		}
		s = Math.sqrt(s);
		double det = t[0][0] * (t[1][1] * t[2][2] - t[1][2] * t[2][1])
			- t[0][1] * (t[1][0] * t[2][2] - t[1][2] * t[2][0])
			+ t[0][2] * (t[1][0] * t[2][1] - t[1][1] * t[2][0]);
		// s = 0 means an isotropic tensor, so all three components equal average.
		double phi = (s == 0) ? 0 : Math.acos(Math.max(-1, Math.min(1, det / (2 * s * s * s)))) / 3;
		double largest = average + 2 * s * Math.cos(phi);
		double smallest = average + 2 * s * Math.cos(phi + 2 * Math.PI / 3);
		// With phi in [0, π/3], k = 0 gives the largest root and k = 1 the smallest. The middle
		// root follows from the trace.
		principal = new double[] {smallest, 3 * average - largest - smallest, largest};
	}

	/** Returns the average polarizability component: the trace of the tensor / 3. */
	public double getAveragePolComp() {
		return average;
	}

	/** Returns the principal polarizability components: the eigenvalues of the tensor, ascending. */
	public double[] getPrincipalPolComp() {
		return principal;
	}

	/** Returns true if the tensor could not be calculated. */
	public boolean getCriticalErrorFlag() {
		return criticalError;
	}
}
