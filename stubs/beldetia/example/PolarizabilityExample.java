/*
 * Example host: does the part of the host program, which loads the plug-in and cannot be had here.
 * Usage: PolarizabilityExample molfile [key=value ...], with the keys type, geom3D and precision.
 */
package beldetia.example;

import beldetia.marvin.calculations.PolarizabilityPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 *	Runs the polarizability plugin on a molfile and prints the result molecule.
 */

public class PolarizabilityExample {
	/**
	 *	Runs the example.
	 *	@param args the molfile path, then key=value parameters
	 *	@throws IOException if the molfile cannot be read
	 */

	public static void main(String[] args) throws IOException {
		Properties param = new Properties();
		for(int i = 1; i < args.length; i++)
			param.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		PolarizabilityPlugin plugin = new PolarizabilityPlugin();
		try {
			plugin.setParameters(param);
			plugin.setMolecule(Molecule.fromMolfile(new String(Files.readAllBytes(Paths.get(args[0])))));
			if(!plugin.run()) {
				System.out.println(plugin.getErrorMessage());
				return;
			}
			Molecule mol = plugin.getResultMolecule();
			Object[] types = plugin.getResultTypes();
			for(int t = 0; t < types.length; t++) {
				if(plugin.getResultDomain(types[t]) == 1) {
					for(int i = 0; i < mol.getAtomCount(); i++)
						System.out.println(i + " " + mol.getAtom(i).getSymbol() + " " + mol.getAtom(i).getExtraLabel());
				} else
					System.out.println(types[t] + ": " + mol.getProperty(types[t].toString()));
			}
		} catch(PluginException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
