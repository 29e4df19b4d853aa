/*
 * Stand-in for the structure library, which cannot be had here: an atom of a Molecule.
 */
package beldetia.struc;

/** An atom: its symbol ("R#" for an R-group atom), coordinates, implicit H count and label. */
public class MolAtom {
	private static final String[] SYMBOLS = {"H", "C", "N", "O", "S", "P", "F", "Cl", "Br", "I"};
	private static final int[] VALENCES = {1, 4, 3, 2, 2, 3, 1, 1, 1, 1};

	String symbol;
	double[] location;
	int bondOrderSum = 0;
	private String extraLabel = null;

	/** Returns the element symbol, "R#" for an R-group atom. */
	public String getSymbol() {
		return symbol;
	}

	/** Returns the x, y and z coordinates. */
	public double[] getLocation() {
		return location;
	}

	/** Returns the standard valence less the sum of the bond orders, never below 0. */
	public int getImplicitHcount() {
		for(int i = 0; i < SYMBOLS.length; i++)
			if(SYMBOLS[i].equals(symbol))
				return Math.max(0, VALENCES[i] - bondOrderSum);
		return 0;
	}

	/** Sets the label shown beside the atom. */
	public void setExtraLabel(String label) {
		extraLabel = label;
	}

	/** Returns the label shown beside the atom, or null. */
	public String getExtraLabel() {
		return extraLabel;
	}
}
