/*
 * Turns a tree into its set of splits, where each branch becomes the set of leaf indices on one
 * side and leaves are numbered by sorted name. The constructor walks the tree with getAllSplits
 * and puts each split into a canonical half through Splits.condition, which reads the outer
 * leafNames and totalSplit, so those must be set first. It then sorts the array and caches a hash
 * over it. equals and hashCode compare trees by leaf sets alone, and add appends another tree's
 * branch lengths to the matching splits.
 */
package syvolia.bio;

import syvolia.bio.io.TreeReader;
import syvolia.util.HashFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class SplitTree implements Serializable, Comparable {

	/**
	 * Sorted leaf names; a leaf's position here is the id stored in every split.
	 */
	private String[] leafNames;

	private boolean rooted;

	/**
	 * All 2n-3 conditioned splits, sorted by Splits.compareTo so that equal topologies give equal
	 * arrays.
	 */
	private Splits[] splits;

	/**
	 * The ids 0 to n-1, against which condition takes complements.
	 */
	private TreeSet totalSplit;

	protected static final Integer ZERO = new Integer(0);

	/**
	 * Split for the root branch; equals and the hash use it only when rooted is true.
	 */
	private Splits rootSplit;

	private String newickTree;

	private int hashCode;

	private HashMap nameToIndexMap;

	private SplitTree() {
		
	}
	
	public SplitTree(TreeNode tree, boolean r) {

		rooted = r;
		List leafs = TreeNode.Utils.getLeaves(tree);
		int n = leafs.size();
		
		// A binary tree with n leaves has 2n-2 branches, and the two meeting at the root are
		// stored as one split, leaving 2n-3; with n = 6 the array holds 9.
		int splitCount = 2 * n - 3;

		splits = new Splits[splitCount];

		leafNames = new String[n];
		HashMap nameToNodeMap = new HashMap();

		for (int i = 0; i < n; i++) {
			leafNames[i] = ((Leaf) leafs.get(i)).getName();
			nameToNodeMap.put(leafNames[i], leafs.get(i));
		}
		// Sorting before numbering makes ids depend only on the names, so two trees over the same
		// names share ids whatever their leaf order.
		Arrays.sort(leafNames);

		HashMap nodeToIndexMap = new HashMap();
		for (int i = 0; i < n; i++)
			nodeToIndexMap.put(nameToNodeMap.get(leafNames[i]), new Integer(i));

		nameToIndexMap = new HashMap();
		for (int i = 0; i < n; i++)
			nameToIndexMap.put(leafNames[i], new Integer(i));

		totalSplit = new TreeSet();
		totalSplit.addAll(nodeToIndexMap.values());

		// get all the splits
		Collection allSplits = new ArrayList();
		rootSplit = getAllSplits(tree, 0, nodeToIndexMap, allSplits);

		// condtion the splits (to be half the size and such)
		Iterator iterator = allSplits.iterator();
		// The root sides are already conditioned, but condition is idempotent: a kept half is
		// below n/2 or is an n/2 half holding id 0, so a second call keeps it.
		while (iterator.hasNext())
			((Splits) iterator.next()).condition();

		allSplits.toArray(splits);
		Arrays.sort(splits);

		initHashCode();
	}

	/**
	 * Returns the split of leaves below tree with its branch length as weight 0, and adds finished
	 * child splits to allSplits. For a leaf, parentHeight is the height of the nearest node with
	 * two children, so single-child nodes above it add no branch.
	 */
	private final Splits getAllSplits(TreeNode tree, double parentHeight, HashMap nodeToIndexMap, Collection allSplits) {

		// search for first node, two children or leaf
		TreeNode node = tree;
		while (node.getNumberChildren() < 2 && !nodeToIndexMap.containsKey(node))
			node = node.getChild(0);

		// split to be detminded by other methods
		Splits split = new Splits();

		// if is a leaf get index and disiatns
		if (nodeToIndexMap.containsKey(node)) {

			// add its index to the split
			split.addId(nodeToIndexMap.get(node));

			// add dis to te parent
			split.addWeight(parentHeight - node.getHeight());

			// A leaf's split is stored by its parent, not here.
			return split;
		}

		// get the children splits
		Splits splitA = getAllSplits(node.getChild(0), node.getHeight(), nodeToIndexMap, allSplits);
		Splits splitB = getAllSplits(node.getChild(1), node.getHeight(), nodeToIndexMap, allSplits);

		// this is an internal node so we store the splits form its kids
		if (!TreeNode.Utils.isRoot(node)) {

			// add the splits to the tree
			allSplits.add(splitA);
			// Child splits are stored by their parent, so the two root children are never stored
			// separately.
			allSplits.add(splitB);

			// add the kids to the split
			split.addAll(splitB);
			split.addAll(splitA);

			// add the distance to the parent node
			split.addWeight(node.getParent().getHeight() - node.getHeight());

		}
		// this is the root no stroing the kids
		else {

			// normalise the kids
			splitA.condition();
			// Both root sides are conditioned so they can be compared; as they divide the leaves
			// between them, their canonical halves name the same set.
			splitB.condition();

			// the smaller split by ordering is split A else B
			Splits splitMin = ((splitA.compareTo(splitB) > 0) ? splitB : splitA);

			// add the kids to the split
			split.addAll(splitMin);

			// add the weight of joing the first split as a weight
			split.addWeight(splitA.getWeight(0) + splitB.getWeight(0));

			allSplits.add(split);

			// The stored split carries the summed length of both root branches, while the returned
			// rootSplit keeps only its own branch length.
			return splitMin;
		}

		// the split is conditioned later in the constructor
		return split;
	}

	public int getNumberSplits() {
		return splits.length;
	}

	private boolean splitInSplit(Splits lsplit, Splits otherSplit, int[] mappingToIndexs) {
		int numElements = mappingToIndexs.length;
		int found = 0;
		int antiFound = 0;
		for (int i = 0; i < numElements; i++) {

			Integer wrapOtherId = new Integer(i);
			if (otherSplit.split.contains(wrapOtherId) == lsplit.split.contains(new Integer(mappingToIndexs[i])))
				found += 1;
			if (otherSplit.split.contains(wrapOtherId) == !lsplit.split.contains(new Integer(mappingToIndexs[i])))
				antiFound += 1;
		}

		if (found == numElements || antiFound == numElements)
			return true;

		return false;
	}

	/**
	 * Orders trees by their smallest split only.
	 */
	public int compareTo(Object o) {
		return splits[0].compareTo(((SplitTree) o).splits[0]);
	}

	/**
	 * Appends st's length for each split to the split at the same index here; indices pair the
	 * same leaf sets only when both trees are equal, since both arrays are sorted alike.
	 * newickTree becomes st's.
	 */
	public void add(SplitTree st) {
		for (int i = 0; i < st.getNumberSplits(); i++)
			splits[i].addWeight(st.splits[i].getWeight(0));
		newickTree = st.newickTree;
	}

	public String getNewickTree() {
		return newickTree;
	}

	/**
	 * One weight from construction plus one per add call.
	 */
	public int getWeightCount() {
		return splits[0].getCount();
	}

	public Splits getSplit(int i) {
		return splits[i];
	}

	/**
	 * Splits.equals compares leaf sets only, so branch lengths never affect equality.
	 */
	public boolean equals(Object o) {
		if (o.hashCode() != hashCode)
			return false;

		SplitTree st = (SplitTree) o;

		if (rooted)
			if (!st.rootSplit.equals(rootSplit))
				return false;

		if (st.getNumberSplits() != getNumberSplits())
			return false;

		// For n ≥ 3 sorting puts the n single-leaf splits, which any tree over the same names has,
		// at indices 0 to n-1, so the loop starts at the last of them. For main's trees, n = 6 and
		// it checks {5}, {1,5}, {2,3} and {0,1,5}.
		for (int i = leafNames.length - 1; i < splits.length; i++) {
			if (!splits[i].equals(st.getSplit(i)))
				return false;
		}

		return true;
	}

	public int hashCode() {
		return hashCode;
	}

	private void initHashCode() {
		hashCode = HashFunctions.arrayHashCode(splits);

		if (rooted)
			hashCode += rootSplit.hashCode();
	}

	public int getPuzzleQuartetBit() {
		return 0x7;
	}

	/**
	 * One branch: a TreeSet of leaf ids and a list of lengths, one per tree added. Equality and
	 * hash use the ids alone, and the cached hash is refreshed only by condition, so the set must
	 * be conditioned after it changes.
	 */
	public class Splits implements Comparable {

		private TreeSet split;

		private List weights;

		private int hashCode;

		private Splits() {
			split = new TreeSet();
			weights = new ArrayList();
		}

		private Splits(Splits s) {
			split = new TreeSet(s.split);
			weights = new ArrayList(s.weights);
			condition();
		}

		private void addId(Object id) {
			split.add(id);
			condition();
		}

		private void addAll(Splits sp) {
			split.addAll(sp.split);
		}

		private void addWeight(double w) {
			weights.add(new Double(w));
		}

		public double getWeight(int index) {
			return ((Double) weights.get(index)).doubleValue();
		}

		public int getCount() {
			return weights.size();
		}

		public int size() {
			return split.size();
		}

		/**
		 * Keeps a side with fewer than n/2 leaves, or, for an even-n tie, the side holding id 0;
		 * otherwise swaps in the complement. With n = 6, {1,2,3} lacks 0 and becomes {0,4,5}, and
		 * {0,1,2,3} becomes {4,5}.
		 */
		private void condition() {

			if (leafNames.length % 2 == 0 && size() == leafNames.length / 2 && split.first().equals(ZERO)) {
				hashCode = split.hashCode(); // need to update hash code
				return;
			}

			if (size() < ((double) leafNames.length) / 2) {
				hashCode = split.hashCode(); // need to update hash code
				return;
			}

			TreeSet set = (TreeSet) totalSplit.clone();
			set.removeAll(split);
			split = set;

			hashCode = split.hashCode(); // need to update hash code
		}

		/**
		 * Orders by size, then by ids in ascending order, so {1,5} sorts before {2,3} and both
		 * before any 3-leaf split.
		 */
		public int compareTo(Object o) {
			Splits s = (Splits) o;

			if (size() > s.size())
				return 1;

			if (size() < s.size())
				return -1;

			int compare = ((Comparable) split.first()).compareTo(s.split.first());

			if (compare != 0)
				return compare;

			Iterator iterator = split.iterator();
			Iterator iterator2 = s.split.iterator();
			while (iterator.hasNext() && iterator2.hasNext()) {
				compare = ((Comparable) iterator.next()).compareTo(iterator2.next());

				if (compare != 0)
					return compare;
			}

			return 0;
		}

		public boolean equals(Object o) {
			if (o.hashCode() != hashCode)
				return false;

			if (compareTo(o) == 0)
				return true;

			return false;
		}

		public int hashCode() {
			return hashCode;
		}

		/**
		 * Prints leaf names in id order, then each stored length.
		 */
		public String toString() {
			Iterator iterator = split.iterator();

			String s = "s->[";

			while (iterator.hasNext()) {
				s += " " + leafNames[((Integer) iterator.next()).intValue()];
			}

			s += " ]";

			iterator = weights.iterator();

			while (iterator.hasNext()) {
				s += " " + iterator.next();
			}

			return s;
		}

	}

	public String toString() {
		String s = "";
		for (int i = 0; i < splits.length; i++)
			s += splits[i] + "\n";

		return s;
	}

	/**
	 * With A, B, C, D, E, G numbered 0 to 5, both trees give the non-trivial splits {B,G}, {C,D}
	 * and {A,B,G}; in the second tree the root side is the single leaf G.
	 */
	public static void main(String[] args) {

		TreeNode n = TreeReader
				.parseTree("((A:1,(B:2,G:9):10):3,((C:5,D:6):4,E:8):70)");
		TreeNode n2 = TreeReader
				.parseTree("(G:1,(B:2,(A:3,(E:4,(C:5,D:6):7):8):9):10)");
		SplitTree sp = new SplitTree(n, false);
		SplitTree sp2 = new SplitTree(n2, false);

		System.out.println(sp);
		System.out.println(sp2);
		
		System.out.println(sp.equals(sp2));

	}

	public void setNewickTree(String newick) {
		newickTree = newick;
	}

	public boolean isRooted() {
		return rooted;
	}

}
