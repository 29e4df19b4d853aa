/*
 * Tests the polarizability plugin on a small ethanol molfile and on water.mol. Each test builds a
 * plugin from key=value parameter text and a molfile, then either expects a PluginException or
 * runs the calculation and compares results. The licence check refuses every run, so calculate()
 * skips run() and reads the plugin's prepared calculators and flags by reflection.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.Charge;
import beldetia.calculations.TholePolarizability;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

public class PolarizabilityPluginTest {
	// ethanol's heavy atoms C-C-O, with 3, 2 and 1 implicit H
	private static final String ETHANOL = "\n\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
		+ "    0.0000    0.0000    0.0000 C\n"
		+ "    1.5000    0.0000    0.0000 C\n"
		+ "    2.0000    1.4000    0.0000 O\n"
		+ "  1  2  1  0\n  2  3  1  0\nM  END\n";

	/**
	 * Properties.load reads the text as key=value pairs, so "type=atomic,molecular" stays one
	 * value; parameters are set before the molecule.
	 */
	private static PolarizabilityPlugin plugin(String params, String molfile) throws Exception {
		Properties param = new Properties();
		param.load(new StringReader(params));
		PolarizabilityPlugin plugin = new PolarizabilityPlugin();
		plugin.setParameters(param);
		plugin.setMolecule(Molecule.fromMolfile(molfile));
		return plugin;
	}

	private static String water() throws Exception {
		// The path is resolved against the working directory, so tests must run from the folder
		// holding water.mol.
		return new String(Files.readAllBytes(Paths.get("water.mol")));
	}

	// does what run() does after the licence check, which always refuses here
	private static boolean calculate(PolarizabilityPlugin plugin) throws Exception {
		// A 3D setting takes precedence: only the Thole tensor is calculated and the charge
		// calculator is left untouched.
		if(((Boolean)field(plugin, "geom3D")).booleanValue()) {
			TholePolarizability thole = (TholePolarizability)field(plugin, "tholePolarizability");
			thole.calcPolTensor();
			return !thole.getCriticalErrorFlag();
		}
		Charge charge = (Charge)field(plugin, "charge");
		if(((Boolean)field(plugin, "chargesNeeded")).booleanValue())
			charge.calcCharges();
		// Without charges requested, calcMolPolarizability computes them itself, because no atomic
		// results exist yet.
		if(((Boolean)field(plugin, "molPolNeeded")).booleanValue())
			charge.calcMolPolarizability();
		return !charge.getCriticalErrorFlag();
	}

	private static Object field(PolarizabilityPlugin plugin, String name) throws Exception {
		// getDeclaredField finds only fields declared on PolarizabilityPlugin itself;
		// setAccessible lets non-public ones be read.
		Field field = PolarizabilityPlugin.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(plugin);
	}

	@Test(expected = LicenseException.class)
	public void licenceRefusesRun() throws Exception {
		PolarizabilityPlugin plugin = plugin("type=atomic", water());
		assertFalse(plugin.isLicensed());
		plugin.run();
	}

	@Test
	public void refusesBadParametersAndRgroups() throws Exception {
		// A negative precision and "two" both fail, because a failed parse leaves the decimals at
		// -1.
		String[][] cases = {{"type=atomic,dipole", ETHANOL}, {"precision=-1", ETHANOL},
			{"precision=two", ETHANOL}, {"type=atomic", ETHANOL.replace(" O\n", " R#\n")}};
		for(int i = 0; i < cases.length; i++) {
			try {
				plugin(cases[i][0], cases[i][1]);
				fail(cases[i][0]);
			} catch(PluginException e) {
			}
		}
	}

	@Test
	public void atomicPolarizabilities() throws Exception {
		PolarizabilityPlugin plugin = plugin("type=atomic", ETHANOL);
		assertTrue(calculate(plugin));
		assertEquals(1.0755, plugin.getPolarizability(0), 1e-4);
		assertEquals(0.6988, ((Double)plugin.getResult("atomic", 2)).doubleValue(), 1e-4);
		// Atom 0 carries three implicit H, so the expected sum is three times the per-H mean; the
		// wider tolerance allows for the tripled rounding of 0.3624.
		assertEquals(3 * 0.3624, plugin.getHPolarizability(0), 2e-4);
		assertEquals(0.3624, ((Double)plugin.getResult("implh", 2)).doubleValue(), 1e-4);
		// Index 3 is past ethanol's three atoms.
		assertTrue(Double.isNaN(plugin.getPolarizability(3)));
	}

	@Test
	public void molecularPolarizabilityWithoutCharges() throws Exception {
		PolarizabilityPlugin plugin = plugin("type=molecular", ETHANOL);
		assertTrue(calculate(plugin));
		// Only the three heavy atoms are summed: 1.0755 + 1.0470 + 0.6988 = 2.8213, within 1e-4 of
		// this value.
		assertEquals(2.8212, plugin.getMolPolarizability(), 1e-4);
	}

	@Test
	public void untypedAtomFails() throws Exception {
		// Si has no charge parameters, so the error flag is set and calculate returns false.
		PolarizabilityPlugin plugin = plugin("type=atomic,molecular", ETHANOL.replace(" O\n", " Si\n"));
		assertFalse(calculate(plugin));
		assertEquals("Inconsistent molecular structure.", plugin.getErrorMessage());
	}

	@Test
	public void polarizabilityTensor() throws Exception {
		PolarizabilityPlugin plugin = plugin("geom3D=true", water());
		assertTrue(calculate(plugin));
		// The average is the mean of the three principal values: (1.1118 + 1.3176 + 1.8745) / 3 =
		// 1.4346.
		assertEquals(1.4346, ((Double)plugin.getResult("molecular", 0)).doubleValue(), 2e-4);
		String[] axes = {"a(xx)", "a(yy)", "a(zz)"};
		double[] expected = {1.1118, 1.3176, 1.8745};
		for(int i = 0; i < 3; i++)
			assertEquals(expected[i], ((Double)plugin.getResult(axes[i], 0)).doubleValue(), 2e-4);
		plugin = plugin("type=a(yy)", water());
		assertTrue(calculate(plugin));
		assertEquals(1.3176, ((Double)plugin.getResult("a(yy)", 0)).doubleValue(), 2e-4);
	}

	@Test
	public void tensorFailsOnUntypedOrCoincidentAtoms() throws Exception {
		// The first molfile has an element without a Thole parameter; the second moves the O onto
		// the middle C, giving a zero distance.
		String[] molfiles = {ETHANOL.replace(" O\n", " Si\n"), ETHANOL.replace("2.0000    1.4000", "1.5000    0.0000")};
		for(int i = 0; i < molfiles.length; i++) {
			PolarizabilityPlugin plugin = plugin("type=thole", molfiles[i]);
			assertFalse(calculate(plugin));
			assertEquals("Inconsistent molecular structure.", plugin.getErrorMessage());
		}
	}

	@Test
	public void resultMoleculeWithoutType() throws Exception {
		// Without a type, the result molecule gets per-atom labels and the molecular property,
		// formatted to three decimals.
		PolarizabilityPlugin plugin = plugin("precision=3", ETHANOL);
		assertTrue(calculate(plugin));
		Molecule mol = plugin.getResultMolecule();
		assertEquals("1.075", mol.getAtom(0).getExtraLabel());
		assertEquals("1.047", mol.getAtom(1).getExtraLabel());
		assertEquals("0.699", mol.getAtom(2).getExtraLabel());
		assertEquals("2.821", mol.getProperty("molecular"));
	}
}
