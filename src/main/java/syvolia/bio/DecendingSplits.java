/*
 * Breaks a binary tree into one split per internal node, each holding the labels under the node's
 * first child followed by those under its second, and tests whether another tree's splits all fit
 * inside this one. The constructor walks the tree once in post-order, so the root's split is
 * stored last, which clearDupSpecies relies on. isSubTree copies the other tree's splits, drops
 * those made only of one repeated label, and requires every remaining split to match some local
 * split with its two sides kept apart.
 */
package syvolia.bio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Creates a list of splits representing a decending tree node partition.
 */
public class DecendingSplits implements Comparable {
	private List deceningSplits = new ArrayList();
	private int support;
	private String newick;
	
	/**creates decending splits from a tree*/
	public DecendingSplits(TreeNode tree) {
		newick = tree.toString();
		decend(tree);
	}

	/**
	 * Returns null for a leaf, so callers only recurse into non-leaf children; only the first two
	 * children of each node are read.
	 */
	private DecSplit decend(TreeNode node) {
		if (TreeNode.Utils.isLeaf(node))
			return null;
		final TreeNode a = node.getChild(0);
		final TreeNode b = node.getChild(1);
		List listA = null;
		List listB = null;
		if (a instanceof Leaf) {
			listA = new ArrayList();
			listA.add(((Leaf) a).getName());
		} else
			listA = decend(a).labels;
		if (b instanceof Leaf) {
			listB = new ArrayList();
			listB.add(((Leaf) b).getName());
		} else
			listB = decend(b).labels;
		final DecSplit ds = new DecSplit(listA, listB);
		deceningSplits.add(ds);
		return ds;
	}

	/**determines if this decending splits contains a subtree
	 * @param ds is the subtree to check against
	 * @return true if ds is a subtree.
	 */
	public boolean isSubTree(DecendingSplits ds) {
		final List otherSplits = new ArrayList(ds.deceningSplits);
		clearDupSpecies(otherSplits);
		for (int i = 0; i < otherSplits.size(); i++) {
			final DecSplit otherDS = (DecSplit) otherSplits.get(i);
			if (!isSplitCompatable(otherDS))
				return false;
		}
		return true;
	}

	private void clearDupSpecies(List splits) {
		// The last split belongs to the root, so its labels are every label in this tree.
		final DecSplit rootS = (DecSplit) deceningSplits.get(deceningSplits.size() - 1);
		final Iterator llabelIterator = rootS.labels.listIterator();
		while (llabelIterator.hasNext()) {
			final String llabel = (String) llabelIterator.next();
			final ListIterator otherIter = splits.listIterator();
			while (otherIter.hasNext()) {
				final DecSplit otherS = (DecSplit) otherIter.next();
				if (isSubSpeciesSplit(llabel, otherS))
					otherIter.remove();
			}
		}
	}

	/**
	 * True only when every label in the split equals llabel, such as (x || x); a split with no
	 * labels also passes.
	 */
	private boolean isSubSpeciesSplit(String llabel, DecSplit split) {
		for (int j = 0; j < split.labels.size(); j++) {
			final String label = (String) split.labels.get(j);
			if (!label.equals(llabel))
				return false;
		}
		return true;
	}

	/**
	 * Compatible when some local split holds every label of the given split and each falls on the
	 * same side, or every one on the opposite side. Example: local (A B || C) and split (A || C):
	 * A at 0 and C at 2 both match their sides, so found is 2 and the result is true.
	 */
	private boolean isSplitCompatable(DecSplit split) {
		for (int i = 0; i < deceningSplits.size(); i++) {
			final DecSplit lsplit = (DecSplit) deceningSplits.get(i);
			int found = 0;
			int antiFound = 0;
			for (int j = 0; j < split.labels.size(); j++) {
				final String label = (String) split.labels.get(j);
				final int splitIndex = indexOfBackwardLabel(label, lsplit);
				if (splitIndex >= 0) {
					if ((splitIndex < lsplit.splitIndex) == (j < split.splitIndex))
						found++;
					if ((splitIndex < lsplit.splitIndex) != (j < split.splitIndex))
						antiFound++;
				}
			}
			if (found == split.labels.size() || antiFound == split.labels.size())
				return true;
		}
		return false;
	}

	/**
	 * Returns the first position of the label, or -1; labels absent from the split count toward
	 * neither found nor antiFound.
	 */
	private int indexOfBackwardLabel(String label, DecSplit otherSplit) {
		for (int i = 0; i < otherSplit.labels.size(); i++) {
			final String otherLabel = (String) otherSplit.labels.get(i);
			if (label.equals(otherLabel))
				return i;
		}
		return -1;
	}

	public String toString() {
		String out = "Splits:\n";
		for (int i = 0; i < deceningSplits.size(); i++)
			out += "\t" + deceningSplits.get(i) + "\n";
		return out;
	}

	private class DecSplit {
		List labels = new ArrayList();
		int splitIndex;

		DecSplit(List a, List b) {
			labels.addAll(a);
			labels.addAll(b);
			splitIndex = a.size();
		}

		public String toString() {
			String out = "(";
			for (int i = 0; i < labels.size(); i++) {
				if (i == splitIndex)
					out += "|| ";
				out += labels.get(i).toString() + " ";
			}
			return out + ")";
		}
	}

	/**
	 * returns supper trees support value
	 * 
	 * @return supper trees support value
	 */
	public int getSupport() {
		return support;
	}

	/**
	 * sets the support for this supper tree.
	 * 
	 * @param support
	 *            the support
	 */
	public void setSupport(int support) {
		this.support = support;
	}

	/**
	 * Orders by descending support, so sorting puts the best-supported tree first.
	 */
	public int compareTo(Object other) {
		final DecendingSplits ds = (DecendingSplits) other;
		if (ds.support > support)
			return 1;
		if (ds.support < support)
			return -1;
		return 0;
	}

	public String getTreeString() {
		return this.newick;
	}
}
