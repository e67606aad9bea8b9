/*
 * Checks the coalescent simulators, population log likelihoods and population model utilities.
 * Trees are simulated from one or two Location models, either directly or through Intervals whose
 * boundary swaps the model, and are checked for leaf count, sample height, location and parent
 * links. Fixed seeds on Util.random make the random tests repeatable. Hand-built two-leaf trees
 * are checked against closed-form log likelihoods. Further tests cover mutable models, writing a
 * model out and reading it back, named parameter wrappers, sequences simulated over intervals and
 * the height of a TransitionMigration.
 */
package syvolia.bio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

import pal.datatype.Nucleotides;
import pal.misc.NamedParameterized;
import pal.substmodel.SubstitutionModel;
import syvolia.util.Util;

public class PopulationTest {

	/**
	 * Location A has theta 1.0 and B has 2.0; ab fills matrix entry [0][1], exposed as parameter
	 * A-->B, and ba fills [1][0].
	 */
	private static PopulationModel.SimplePopulationModel twoLocations(double ab, double ba) {
		Location[] locs = { new Location("A", new DemoModel.Simple(1.0)), new Location("B", new DemoModel.Simple(2.0)) };
		return new PopulationModel.SimplePopulationModel(locs, new double[][] { { 0, ab }, { ba, 0 } });
	}

	/**
	 * Indexed [location][sample time]: A gets 3 leaves at time 0 and 1 at 0.5, B gets 2 and 1, so
	 * 7 leaves in all.
	 */
	private static final int[][] SAMPLES = { { 3, 1 }, { 2, 1 } };

	private static final double[] TIMES = { 0, 0.5 };

	/** Checks one tree over all samples, leaves named label_sample_i at their sample heights. */
	private static void assertSampled(TreeNode root) {
		// The second part of a leaf name indexes TIMES, so every leaf must sit exactly at its
		// sample time and carry location id 0 when its label is A.
		List<Leaf> leaves = TreeNode.Utils.getLeaves(root);
		assertEquals(7, leaves.size());
		assertTrue(TreeNode.Utils.isTreeValid(root));
		for (int i = 0; i < leaves.size(); i++) {
			String[] parts = leaves.get(i).getName().split("_");
			assertEquals(TIMES[Integer.parseInt(parts[1])], leaves.get(i).getHeight(), 0);
			assertEquals(parts[0].equals("A") ? 0 : 1, leaves.get(i).getLocationId());
		}
	}

	@Test
	public void coalescentTrees() {
		TreeNode tree = Simulator.simulateCoalesentTree(0.5, 6);
		assertEquals(6, TreeNode.Utils.getNumberOfLeaves(tree));
		assertTrue(TreeNode.Utils.isTreeValid(tree));
		// Three leaves sampled at 0 and two at 0.3; names starting with "0_" belong to the first
		// sample time.
		TreeNode serial = Simulator.simulateSerialCoalesent(1.0, new int[] { 3, 2 }, new double[] { 0, 0.3 });
		List<Leaf> leaves = TreeNode.Utils.getLeaves(serial);
		assertEquals(5, leaves.size());
		for (int i = 0; i < leaves.size(); i++)
			assertEquals(leaves.get(i).getName().startsWith("0_") ? 0 : 0.3, leaves.get(i).getHeight(), 0);
		assertTrue(TreeNode.Utils.isTreeValid(serial));
	}

	@Test
	public void migrationCoalescentFromModelAndIntervals() {
		// The plain model, a single interval and a two-interval set whose rates drop to 0.1 above
		// height 1.0 must all yield valid trees over the same samples.
		Util.random.setSeed(11);
		PopulationModel pm = twoLocations(0.5, 0.3);
		assertSampled(Simulator.simulateSerialMigrationCoalesent(pm, SAMPLES, TIMES));
		assertSampled(Simulator.simulateSerialMigrationCoalesent(new Intervals(pm, null, 1), SAMPLES, TIMES));
		Intervals two = new Intervals(pm, null, 1);
		two.addInterval(1.0, twoLocations(0.1, 0.1), null, 1);
		assertSampled(Simulator.simulateSerialMigrationCoalesent2(two, SAMPLES, TIMES));
	}

	@Test
	public void zeroRatesNeverMigrate() {
		Util.random.setSeed(5);
		// With entry [1][0] at 0, every Migration over 20 runs must take a lineage from location 0
		// below it to location 1 above it.
		for (int r = 0; r < 20; r++) {
			List nodes = TreeNode.Utils.getNodeList(Simulator.simulateSerialMigrationCoalesent2(
				new Intervals(twoLocations(2.0, 0), null, 1), SAMPLES, TIMES));
			for (int i = 0; i < nodes.size(); i++)
				if (nodes.get(i) instanceof Migration) {
					assertEquals(0, ((Migration) nodes.get(i)).getChildLocationId());
					assertEquals(1, ((Migration) nodes.get(i)).getParentLocationId());
				}
		}
	}

	@Test
	public void intervalBoundarySwitchesTheModel() {
		Util.random.setSeed(2);
		// The likelihood test shows a pair joins at rate 1 / theta, so theta 1e12 below the
		// boundary at 1.0 makes a join there vanishingly unlikely, while theta 0.1 above makes the
		// four lineages join soon after; with seed 2 the test asserts that no inner node lies
		// below 1.0, in either simulator.
		Location[] slow = { new Location("A", new DemoModel.Simple(1e12)) };
		Location[] fast = { new Location("A", new DemoModel.Simple(0.1)) };
		Intervals intervals = new Intervals(new PopulationModel.SimplePopulationModel(slow, new double[1][1]), null, 1);
		intervals.addInterval(1.0, new PopulationModel.SimplePopulationModel(fast, new double[1][1]), null, 1);
		TreeNode[] trees = { Simulator.simulateSerialMigrationCoalesent2(intervals, new int[][] { { 4 } }, new double[] { 0 }),
			Simulator.simulateSerialMigrationCoalesent(intervals, new int[][] { { 4 } }, new double[] { 0 }) };
		for (int t = 0; t < trees.length; t++) {
			List nodes = TreeNode.Utils.getNodeList(trees[t]);
			for (int i = 0; i < nodes.size(); i++)
				if (nodes.get(i) instanceof SimpleNode)
					assertTrue(((TreeNode) nodes.get(i)).getHeight() >= 1.0);
			assertEquals(4, TreeNode.Utils.getNumberOfLeaves(trees[t]));
		}
	}

	@Test
	public void loneLineageWaitsForTheNextSampleOrBoundary() {
		Util.random.setSeed(4);
		// In single, the two early lineages can join long before the sample at 10 arrives; in
		// apart, the two lineages of A cannot migrate before 5, while B has no lineage until 8,
		// and every run must still finish with one valid three-leaf tree.
		Location[] one = { new Location("A", new DemoModel.Simple(1.0)) };
		Intervals single = new Intervals(new PopulationModel.SimplePopulationModel(one, new double[1][1]), null, 1);
		Intervals apart = new Intervals(twoLocations(0, 0), null, 1);
		apart.addInterval(5, twoLocations(1, 1), null, 1);
		for (int r = 0; r < 10; r++) {
			TreeNode tree = Simulator.simulateSerialMigrationCoalesent2(single, new int[][] { { 2, 1 } }, new double[] { 0, 10 });
			assertEquals(3, TreeNode.Utils.getNumberOfLeaves(tree));
			assertTrue(TreeNode.Utils.isTreeValid(tree));
			tree = Simulator.simulateSerialMigrationCoalesent2(apart, new int[][] { { 2, 0 }, { 0, 1 } }, new double[] { 0, 8 });
			assertEquals(3, TreeNode.Utils.getNumberOfLeaves(tree));
			assertTrue(TreeNode.Utils.isTreeValid(tree));
		}
	}

	@Test
	public void logLikelihoodOfTwoLeaves() {
		TreeData td = new TreeData();
		TreeNode root = new SimpleNode(td);
		root.setHeight(0.7);
		root.addChild(new Leaf(td, "a"));
		root.addChild(new Leaf(td, "b"));
		Location[] locs = { new Location("A", new DemoModel.Simple(0.5)) };
		PopulationModel pm = new PopulationModel.SimplePopulationModel(locs, new double[1][1]);
		// One pair joins at rate 1 / 0.5 = 2 after waiting 0.7, so the value is log 2 - 1.4, about
		// -0.707.
		double expected = Math.log(1 / 0.5) - 0.7 / 0.5;
		assertEquals(expected, PopulationModel.Utils.calculatePopulationLogLikelihood(pm, root), 1e-12);
		Intervals intervals = new Intervals(pm, null, 1);
		// A boundary at 0.3 with the same model on both sides must not change the value.
		intervals.addInterval(0.3, pm, null, 1);
		assertEquals(expected, PopulationModel.Utils.calculatePopulationLogLikelihood(intervals, root), 1e-12);
	}

	@Test
	public void logLikelihoodCountsMigrations() {
		TreeData td = new TreeData();
		Leaf a = new Leaf(td, "a");
		Leaf b = new Leaf(td, "b");
		b.setLocationId(1);
		TreeNode root = new SimpleNode(td);
		root.setHeight(1.0);
		root.addChild(a);
		// b lies in location 1 below 0.4 and in location 0 above it, where it shares A with a.
		root.addChild(new Migration(0, 1, b, 0.4, td));
		PopulationModel pm = twoLocations(0.5, 0.3);
		// both lineages wait 0.4 at rates 0.5 and 0.3, b moves at rate 0.3, then one pair at rate 1
		double expected = -0.8 * 0.4 + Math.log(0.3) - (1 + 2 * 0.5) * 0.6 + Math.log(1.0);
		// Worked out, this is -0.32 - 1.204 - 1.2 + 0, about -2.724.
		assertEquals(expected, PopulationModel.Utils.calculatePopulationLogLikelihood(pm, root), 1e-12);
	}

	@Test
	public void mutableModels() {
		PopulationModel.MutablePopulationModel mm = new PopulationModel.MutablePopulationModel(twoLocations(0.5, 0.3));
		Location c = new Location("C", new DemoModel.Simple(3));
		// The asserts show the new location gets rate 0.1 both to and from the existing ones.
		mm.add(c, 0.1);
		assertEquals(0.1, mm.getMigrationRate(2, 0), 0);
		assertEquals(0.1, mm.getMigrationRate(1, 2), 0);
		mm.setMigrationRate(2, 1, 0.7);
		// Removing A shifts B to index 0 and C to index 1, so the old entry [2][1] = 0.7 becomes
		// [1][0] and the old [1][2] = 0.1 becomes [0][1].
		mm.remove(mm.getLocation(0));
		assertEquals(2, mm.getNumberLocations());
		PopulationModel.SimplePopulationModel simple = mm.createSimpleModel();
		// The simple model holds the same Location object, not a copy.
		assertSame(c, simple.getLocation(1));
		assertEquals(0.7, simple.getMigrationRate(1, 0), 0);
		assertEquals(0.1, simple.getMigrationRate(0, 1), 0);
	}

	@Test
	public void modelWritesAndReadsBack() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing must report success, and reading the text back must restore labels, thetas and
		// both directions of migration.
		assertTrue(twoLocations(0.5, 0.25).writeOut(new PrintStream(bytes)));
		PopulationModel.SimplePopulationModel read = new PopulationModel.SimplePopulationModel(
			new LineNumberReader(new StringReader(bytes.toString())));
		assertEquals("B", read.getLocation(1).getLocationLabel());
		assertEquals(2.0, read.getLocation(1).getDemoModel().getTheta(0), 0);
		assertEquals(0.5, read.getMigrationRate(0, 1), 0);
		assertEquals(0.25, read.getMigrationRate(1, 0), 0);
		// a location without a demographic model reads back without one
		Location[] locs = { new Location("A", new DemoModel.Simple(1.5)), new Location("Sink", null) };
		bytes.reset();
		new PopulationModel.SimplePopulationModel(locs, new double[][] { { 0, 0.2 }, { 0.7, 0 } }).writeOut(new PrintStream(bytes));
		read = new PopulationModel.SimplePopulationModel(new LineNumberReader(new StringReader(bytes.toString())));
		assertNull(read.getLocation(1).getDemoModel());
		assertEquals(1.5, read.getLocation(0).getDemoModel().getTheta(0), 0);
		assertEquals(0.7, read.getMigrationRate(1, 0), 0);
	}

	@Test
	public void namedParametersWriteIntoTheModel() {
		PopulationModel.SimplePopulationModel pm = twoLocations(0.5, 0.3);
		NamedParameterized plain = PopulationModel.Utils.createNamedParameterizedWrapper(pm);
		// Two locations give one parameter per off-diagonal entry; setParameter takes the value
		// first and the index second.
		assertEquals(2, plain.getNumParameters());
		assertEquals("A-->B", plain.getParameterName(0));
		assertEquals(0.5, plain.getParameter(0), 0);
		plain.setParameter(0.9, 1);
		assertEquals(0.9, plain.getParameter(1), 0);
		NamedParameterized sym = PopulationModel.Utils.createNamedParameterizedWrapper(pm, true);
		// The symmetric wrapper has one parameter per location pair, and setting it writes both
		// directions.
		assertEquals(1, sym.getNumParameters());
		sym.setParameter(0.2, 0);
		assertEquals(0.2, pm.getMigrationRate(0, 1), 0);
		assertEquals(0.2, pm.getMigrationRate(1, 0), 0);
		// over three locations each symmetric parameter is its own pair, both ways
		Location[] locs = { new Location("A", null), new Location("B", null), new Location("C", null) };
		PopulationModel.SimplePopulationModel three = new PopulationModel.SimplePopulationModel(locs, new double[3][3]);
		NamedParameterized pairs = PopulationModel.Utils.createNamedParameterizedWrapper(three, true);
		// Parameters 0 to 2 get 100, 101 and 102; parameter 2 is the B and C pair, so entries
		// [1][2] and [2][1] both read 102.
		for (int p = 0; p < pairs.getNumParameters(); p++)
			pairs.setParameter(100 + p, p);
		assertEquals(102, three.getMigrationRate(1, 2), 0);
		assertEquals(102, three.getMigrationRate(2, 1), 0);
		assertEquals(101, pairs.getParameter(1), 0);
		assertTrue(pairs.getParameterName(2).startsWith("B-->"));
		// log 3! is log 6, and log 0! is 0.
		assertEquals(Math.log(6), PopulationModel.Utils.logFactoral(3), 1e-12);
		assertEquals(0, PopulationModel.Utils.logFactoral(0), 0);
	}

	@Test
	public void sequencesOverOneAndTwoIntervals() {
		SubstitutionModel gtr = SubstitutionModel.Utils.createSubstitutionModel(new GeneralRateMatrix(Nucleotides.DEFAULT_INSTANCE));
		SubstitutionModel genral = SubstitutionModel.Utils.createSubstitutionModel(new GenralGTR(Nucleotides.DEFAULT_INSTANCE));
		Intervals one = new Intervals(twoLocations(0.5, 0.3), gtr, 1.0);
		Intervals two = new Intervals(twoLocations(0.5, 0.3), gtr, 1.0);
		// Above 0.2 the second interval switches to the other matrix and a kaye of 2.0.
		two.addInterval(0.2, twoLocations(0.5, 0.3), genral, 2.0);
		Intervals[] all = { one, two };
		for (int k = 0; k < all.length; k++) {
			TreeNode tree = Simulator.simulateSerialMigrationCoalesent(all[k], SAMPLES, TIMES);
			Simulator.simulateSequencesIntervalModel(all[k], tree, 12);
			List<Leaf> leaves = TreeNode.Utils.getLeaves(tree);
			for (int i = 0; i < leaves.size(); i++) {
				// Every leaf gets a [state][site] array of 4 by 12 whose columns each sum to 1
				// with no tolerance.
				double[][] p = leaves.get(i).getSequenceProbabilities();
				assertEquals(4, p.length);
				assertEquals(12, p[0].length);
				for (int site = 0; site < 12; site++)
					assertEquals(1.0, p[0][site] + p[1][site] + p[2][site] + p[3][site], 0);
			}
		}
	}

	@Test
	public void transitionMigrationFollowsItsBoundary() {
		Intervals intervals = new Intervals(twoLocations(0.5, 0.3), null, 1);
		intervals.addInterval(2.5, twoLocations(0.5, 0.3), null, 1);
		TreeData td = new TreeData();
		td.setInterval(intervals);
		TransitionMigration tm = new TransitionMigration(0, td);
		// With the only boundary at 2.5, asking for height 9 leaves the node at 2.5, so its height
		// follows the boundary of its TreeData's intervals rather than the value passed in.
		tm.setHeight(9);
		assertEquals(2.5, tm.getHeight(), 0);
	}
}
