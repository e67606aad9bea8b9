/*
 * Covers the core tree model: Newick parsing and printing round trips, TreeData label ids in both
 * the open and the fixed-label form, time-ordered node lists, leaf removal, subtree extraction and
 * shifting of heights. Each test builds its tree from a Newick string through TreeReader. It then
 * checks the printed form or the heights and structural validity through TreeNode.Utils.
 */
package syvolia.bio;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import syvolia.bio.io.TreeReader;

public class TreeTest {

	@Test
	public void newickReadsBackToTheSameTree() {
		TreeNode root = TreeReader.parseTree("((A:1,B:2):0.5,C:3);");
		// Lengths print in one-decimal form and the trailing ';' is dropped. Printing and then
		// parsing again gives back the same string.
		assertEquals("((A:1.0,B:2.0):0.5,C:3.0)", root.toString());
		assertEquals(root.toString(), TreeReader.parseTree(root.toString()).toString());
		assertEquals(3.0, root.getHeight(), 1e-12);
		assertEquals("((A:1.00,B:2.00):0.50,C:3.00)", root.toStringBuilder(2).toString());
		// a one-child node, inner labels and missing lengths are read too
		assertEquals("((A:0.0):2.0,B:2.0)", TreeReader.parseTree("((A)x:2,B:2)").toString());
		// whitespace between tokens is skipped
		assertEquals("(A:2.0,(B:1.0,C:1.0):1.0)", TreeReader.parseTree(" ( A: 2, ( B:1 ,C:1 ) :1) ;").toString());
	}

	@Test
	public void treeDataLabels() {
		TreeData open = new TreeData();
		// An open TreeData gives out an id when it first sees a name and returns the same id on
		// later lookups.
		assertEquals(0, open.getNameId("x"));
		assertEquals(0, open.getNameId("x"));
		// An id that has no name yet reports its decimal string, so getAllNames then lists ids 0
		// to 3.
		assertEquals("3", open.getName(3));
		assertEquals(Arrays.asList("x", "1", "2", "3"), open.getAllNames());
		assertTrue(open.changeName("x", "y"));
		// The rename fails because "y" already names id 0.
		assertFalse(open.changeName("1", "y"));
		assertEquals(0, open.getNameId("y"));
		// "5" already names id 1, so id 5 gets the next free decimal string
		open.getNameId("5");
		assertEquals(5, open.getNameId(open.getName(5)));

		TreeData fixed = new TreeData(Arrays.asList("a", "b", "a"));
		// The duplicate "a" collapses, which leaves 2 labels.
		assertEquals(2, fixed.getNumberGlobalLabels());
		assertEquals("b", new Leaf(fixed, 1).getName());
		// A fixed label set rejects an unknown name and an id past its labels.
		try {
			fixed.getNameId("c");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			fixed.getName(2);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void timeOrderPutsChildrenFirst() {
		TreeNode root = TreeReader.parseTree("((A:0,B:0):0,C:1)");
		List order = TreeNode.Utils.getTimeOrderedNodeList(root);
		// Three leaves plus two inner nodes make 5 entries, and the root comes last.
		assertEquals(5, order.size());
		TreeNode inner = root.getChild(0);
		assertTrue(order.indexOf(inner.getChild(0)) < order.indexOf(inner));
		assertTrue(order.indexOf(inner.getChild(1)) < order.indexOf(inner));
		assertSame(root, order.get(4));
	}

	@Test
	public void removeLeafKeepsTheTreeBinaryAndTheRoot() {
		TreeNode root = TreeReader.parseTree("((A:1,B:1):1,(C:1,D:1):1)");
		List<Leaf> leaves = TreeNode.Utils.getLeaves(root);
		TreeNode.Utils.removeLeaf(leaves.get(0));
		// Removing A splices out its parent, so B takes the parent's length: 1+1=2.
		assertEquals("(B:2.0,(C:1.0,D:1.0):1.0)", root.toString());
		TreeNode.Utils.removeLeaf(leaves.get(1));
		// Removing B would leave the root with one child. Instead the same root object now holds C
		// and D directly.
		assertEquals("(C:1.0,D:1.0)", root.toString());
		assertTrue(TreeNode.Utils.isRoot(root));
		assertTrue(TreeNode.Utils.isTreeValid(root));
	}

	@Test
	public void subTreeKeepsHeightsAndDropsOneChildNodes() {
		TreeNode root = TreeReader.parseTree("((A:1,B:1):1,(C:1.5,D:1.5):0.5)");
		List<Leaf> leaves = TreeNode.Utils.getLeaves(root);
		TreeNode sub = TreeNode.Utils.createSubTree(Arrays.asList(leaves.get(0), leaves.get(2), leaves.get(3)));
		// A's parent is left with a single child and is dropped, so A gets 1+1=2. The source tree
		// keeps all 4 leaves.
		assertEquals("(A:2.0,(C:1.5,D:1.5):0.5)", sub.toString());
		assertTrue(TreeNode.Utils.isTreeValid(sub));
		assertEquals(4, TreeNode.Utils.getNumberOfLeaves(root));
	}

	@Test
	public void treeHeightAndMove() {
		TreeNode root = TreeReader.parseTree("((A:1,B:2):0.5,C:3)");
		assertEquals(3.0, TreeNode.Utils.getTreeHeight(root), 1e-12);
		// Every height rises by 10, so the root goes from 3 to 13 while the tree height stays 3.
		TreeNode.Utils.moveTree(root, 10);
		assertEquals(13.0, root.getHeight(), 1e-12);
		assertEquals(3.0, TreeNode.Utils.getTreeHeight(root), 1e-12);
		root.getChild(1).setHeight(14);
		// A child at 14 above the root at 13 makes the tree invalid.
		assertFalse(TreeNode.Utils.isTreeValid(root));
	}
}
