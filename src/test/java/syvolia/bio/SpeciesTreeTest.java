/*
 * Checks the species-tree tools: consensus built from simulated gene trees, Yule and coalescent
 * simulation, split-based topology comparison, descending-split subtree tests and quartet split
 * ids. Tests that simulate first seed the shared Util.random, so the random trees, and therefore
 * the assertions, repeat on each run. Fixed trees are parsed from Newick and then copied into a
 * given TreeData. This way their leaves carry the label ids of the TreeData that the Consense
 * instance was built on.
 */
package syvolia.bio;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import syvolia.bio.io.TreeReader;
import syvolia.util.Util;

public class SpeciesTreeTest {

	/** A tree over the fixed labels of td, leaves by id, built from a Newick string over those labels. */
	private static TreeNode fixedTree(TreeData td, String newick) {
		return copy(TreeReader.parseTree(newick), td);
	}

	/**
	 * The copy recurses depth first. It makes leaves again by name in td and inner nodes as
	 * SimpleNode, copies each height, and appends the children in their original order.
	 */
	private static TreeNode copy(TreeNode node, TreeData td) {
		TreeNode copy = node instanceof Leaf ? new Leaf(td, ((Leaf) node).getName()) : new SimpleNode(td);
		copy.setHeight(node.getHeight());
		for (int i = 0; i < node.getNumberChildren(); i++)
			copy.addChild(copy(node.getChild(i), td));
		return copy;
	}

	@Test
	public void consenseOneTurnRecoversTheSpeciesSplits() {
		Util.random.setSeed(7);
		TreeData data = TreeData.createDeafaultTreeData(10);
		// A 10-leaf Yule species tree, which the later asserts use as the truth.
		TreeNode tree = GeneTreeStreeSim.generateYuleTree(data, 10, 5.);
		Consense cons = new Consense(data);
		// This instance is built from the species tree itself, so its counts start one above the
		// number of gene trees added.
		Consense support = new Consense(tree, 10);
		Consense trueTree = new Consense(data);
		trueTree.addTree(tree);
		Leaf[] leaves = TreeNode.Utils.getLeaves(tree).toArray(new Leaf[0]);
		for (int i = 0; i < 50; i++) {
			// With a value as small as 0.0001, the test expects the gene trees to agree closely
			// enough that the consensus recovers every species split.
			TreeNode gene = GeneTreeStreeSim.simulatorGenesOverStree(tree, leaves, 0.0001);
			cons.addTree(gene);
			support.addTree(gene);
		}
		Consense test = new Consense(data);
		// The createFTree result goes into a fresh Consense so that containsAllSubsets can compare
		// its subsets against the true tree's.
		test.addTree(cons.createFTree());
		assertTrue(test.containsAllSubsets(trueTree));
		assertEquals(new SplitTree(tree, true), new SplitTree(cons.createTree(), true));
		// the support tree is the species tree, each split seen in it and the 50 gene trees
		assertTrue(support.createTree().toStringBuilder(5).toString().endsWith(")51"));
	}

	@Test
	public void consensusOfIdenticalTreesHasFullSupport() {
		// The default data for 4 names the labels "0" to "3", which the Newick strings below use.
		TreeData td = TreeData.createDeafaultTreeData(4);
		TreeNode tree = fixedTree(td, "((0:1,1:1):1,(2:1,3:1):1)");
		Consense cons = new Consense(td);
		for (int i = 0; i < 3; i++)
			cons.addTree(tree);
		TreeNode result = cons.createTree();
		// Each inner node is labeled with 3, the number of added trees that hold its split. The
		// ":0.0" lengths are removed before comparing.
		assertEquals("((0,1)3,(2,3)3)3", result.toString().replace(":0.0", ""));
		cons.reset();
		// After reset, the test expects exactly one subset to remain.
		assertEquals(1, cons.getNumberSubsets());
	}

	@Test
	public void consensusKeepsTheBetterSupportedSplit() {
		TreeData td = TreeData.createDeafaultTreeData(4);
		Consense cons = new Consense(td);
		cons.addTree(fixedTree(td, "((0,1),(2,3))"));
		cons.addTree(fixedTree(td, "((0,1),(2,3))"));
		// The split {0,1}|{2,3} is seen twice and {0,2}|{1,3} once, and both createTree and
		// createFTree are expected to keep the former.
		cons.addTree(fixedTree(td, "((0,2),(1,3))"));
		assertEquals(new SplitTree(fixedTree(td, "((0,1),(2,3))"), true), new SplitTree(cons.createTree(), true));
		assertEquals(new SplitTree(fixedTree(td, "((0,1),(2,3))"), true), new SplitTree(cons.createFTree(), true));
	}

	@Test
	public void geneTreeStreeSimOneTurnCutsToFourLeaves() {
		TreeData data = TreeData.createDeafaultTreeData(20);
		TreeNode root = GeneTreeStreeSim.generateYuleTree(data, 20, 0.75);
		List l = TreeNode.Utils.getLeaves(root);
		// Dropping leaves from the front leaves the last four leaves for createSubTree.
		while (l.size() > 4)
			l.remove(0);
		TreeNode sub = TreeNode.Utils.createSubTree(l);
		assertEquals(4, TreeNode.Utils.getNumberOfLeaves(sub));
		assertTrue(TreeNode.Utils.isTreeValid(sub));
		assertTrue(TreeNode.Utils.getTreeHeight(sub) <= TreeNode.Utils.getTreeHeight(root));
	}

	@Test
	public void yuleTreesAndGeneTreesInsideThem() {
		Util.random.setSeed(3);
		for (int i = 0; i < 20; i++) {
			// Each of the 20 seeded draws is expected to give a valid rooted tree with 3 leaves.
			TreeNode pruned = GeneTreeStreeSim.generateYuleTreee(1.0, 3.0, 1);
			assertEquals(3, TreeNode.Utils.getNumberOfLeaves(pruned));
			assertTrue(TreeNode.Utils.isRoot(pruned));
			assertTrue(TreeNode.Utils.isTreeValid(pruned));
		}
		TreeNode species = GeneTreeStreeSim.generateYuleTree(new TreeData(), 6, 1.0);
		assertEquals(6, TreeNode.Utils.getNumberOfLeaves(species));
		Leaf[] leaves = TreeNode.Utils.getLeaves(species).toArray(new Leaf[0]);
		TreeNode[] genes = GeneTreeStreeSim.simulatorGenesOverStree(species, leaves, 0.5, 3);
		for (int i = 0; i < genes.length; i++) {
			assertEquals(6, TreeNode.Utils.getNumberOfLeaves(genes[i]));
			// A gene tree is expected to be no lower than the species tree it was simulated in.
			assertTrue(genes[i].getHeight() >= species.getHeight());
			assertTrue(TreeNode.Utils.isTreeValid(genes[i]));
		}
	}

	@Test
	public void splitTreesCompareTopologies() {
		TreeNode n = TreeReader.parseTree("((A:1,(B:2,G:9):10):3,((C:5,D:6):4,E:8):70)");
		TreeNode n2 = TreeReader.parseTree("(G:1,(B:2,(A:3,(E:4,(C:5,D:6):7):8):9):10)");
		TreeNode other = TreeReader.parseTree("((A:1,(B:2,E:9):10):3,((C:5,D:6):4,G:8):70)");
		SplitTree sp = new SplitTree(n, false);
		// n and n2 are rooted differently over the same six leaves, yet they are equal when built
		// with false. other swaps E and G, so it is not equal.
		assertEquals(sp, new SplitTree(n2, false));
		assertFalse(sp.equals(new SplitTree(other, false)));
		// n is rooted between {A,B,G} and {C,D,E}, while n2 is rooted beside G. With the flag set
		// to true, the two trees no longer compare equal.
		assertFalse(new SplitTree(n, true).equals(new SplitTree(n2, true)));
		sp.add(new SplitTree(n2, false));
		// Adding n2 gives each split a second weight. Split 8 is {A,B,G}|{C,D,E}: in n the two
		// root edges merge into 3+70=73, and in n2 its edge is the 8 above (E,(C,D)).
		assertEquals(2, sp.getWeightCount());
		assertEquals(73.0, sp.getSplit(8).getWeight(0), 1e-12);
		assertEquals(8.0, sp.getSplit(8).getWeight(1), 1e-12);
	}

	@Test
	public void decendingSplitsSubTrees() {
		DecendingSplits big = new DecendingSplits(TreeReader.parseTree("(((A,B),C),(D,E))"));
		// Child order does not matter, and the repeated A in the next check is accepted.
		// "((A,C),B)" fails because A and C do not form a clade in big.
		assertTrue(big.isSubTree(new DecendingSplits(TreeReader.parseTree("((B,A),C)"))));
		assertTrue(big.isSubTree(new DecendingSplits(TreeReader.parseTree("(((A,A),B),D)"))));
		assertFalse(big.isSubTree(new DecendingSplits(TreeReader.parseTree("((A,C),B)"))));
		assertEquals("(((A:0.0,B:0.0):0.0,C:0.0):0.0,(D:0.0,E:0.0):0.0)", big.getTreeString());
	}

	@Test
	public void quartetSplitIds() {
		// The ids are 0 for ab|cd, 1 for ac|bd and 2 for ad|bc, whatever the child order or
		// rooting. A three-leaf tree is rejected.
		assertEquals(0, new Quartet(TreeReader.parseTree("((b,a),(d,c))")).getSplitID());
		assertEquals(1, new Quartet(TreeReader.parseTree("(((a,c),b),d)")).getSplitID());
		assertEquals(2, new Quartet(TreeReader.parseTree("((b,c),(a,d))")).getSplitID());
		try {
			new Quartet(TreeReader.parseTree("((a,b),c)"));
			fail();
		} catch (RuntimeException expected) {
		}
		TreeData td = new TreeData();
		Leaf[] l = { new Leaf(td, "a"), new Leaf(td, "b"), new Leaf(td, "c"), new Leaf(td, "d") };
		Quartet q = new Quartet(TreeNode.Utils.createRandomTree(l));
		// Even though the topology is random, position 0 holds "a", and the puzzle bits are the
		// one-hot mask of the split id.
		assertEquals("a", q.getName(0));
		assertEquals(1 << q.getSplitID(), q.getPuzzleBits());
	}
}
