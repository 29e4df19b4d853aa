/*
 * Stand-in for the structure library, which cannot be had here: a molecule read from MDL molfile
 * (V2000) text, with its atoms, bonds and properties.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/** A molecule: atoms, bonds of order 1-3, and named properties. */
public class Molecule {
	private ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
	private ArrayList<int[]> bonds = new ArrayList<int[]>();
	private HashMap<String, String> properties = new HashMap<String, String>();

	/** Reads a molecule from molfile text: the counts line, the atom lines and the bond lines. */
	public static Molecule fromMolfile(String molfile) {
		String[] lines = molfile.split("\r?\n");
		Molecule mol = new Molecule();
		int atomCount = Integer.parseInt(lines[3].substring(0, 3).trim());
		int bondCount = Integer.parseInt(lines[3].substring(3, 6).trim());
		for(int i = 0; i < atomCount; i++) {
			StringTokenizer st = new StringTokenizer(lines[4 + i]);
			MolAtom atom = new MolAtom();
			atom.location = new double[3];
			for(int k = 0; k < 3; k++)
				atom.location[k] = Double.parseDouble(st.nextToken());
			atom.symbol = st.nextToken();
			mol.atoms.add(atom);
		}
		for(int i = 0; i < bondCount; i++) {
			String line = lines[4 + atomCount + i];
			int[] bond = new int[3];
			for(int k = 0; k < 3; k++)
				bond[k] = Integer.parseInt(line.substring(3 * k, 3 * k + 3).trim()) - (k < 2 ? 1 : 0);
			mol.getAtom(bond[0]).bondOrderSum += bond[2];
			mol.getAtom(bond[1]).bondOrderSum += bond[2];
			mol.bonds.add(bond);
		}
		return mol;
	}

	/** Returns the number of atoms. */
	public int getAtomCount() {
		return atoms.size();
	}

	/** Returns the atom at an index. */
	public MolAtom getAtom(int i) {
		return atoms.get(i);
	}

	/** Returns the number of bonds. */
	public int getBondCount() {
		return bonds.size();
	}

	/** Returns a bond: the indices of its two atoms and its order. */
	public int[] getBond(int i) {
		return bonds.get(i);
	}

	/** Sets a named property. */
	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/** Returns a named property, or null. */
	public String getProperty(String name) {
		return properties.get(name);
	}

	/** Returns a copy of the molecule, with atoms of its own. */
	public Molecule cloneMolecule() {
		Molecule mol = new Molecule();
		for(int i = 0; i < atoms.size(); i++) {
			MolAtom atom = new MolAtom();
			atom.symbol = getAtom(i).symbol;
			atom.location = getAtom(i).location.clone();
			atom.bondOrderSum = getAtom(i).bondOrderSum;
			atom.setExtraLabel(getAtom(i).getExtraLabel());
			mol.atoms.add(atom);
		}
		mol.bonds.addAll(bonds);
		mol.properties.putAll(properties);
		return mol;
	}
}
