package syvolia.bio;

import syvolia.util.HashFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A class for creating a consensus of a set of trees. Binary trees will be
 * generated, n-ary trees may be generated but soley by chance.
 */
public class Consense {
	/**
	 * Results of TaxaMask.testSet(tm): SUBSET means tm lies strictly inside this mask, SUPERSET
	 * that tm strictly contains it, EMPTY that they share no label, INVALID a partial overlap or
	 * identical masks.
	 */
	private static final int SUBSET = 1;
	private static final int SUPERSET = 2;
	private static final int EMPTY = 0;
	private static final int INVALID = 3;
	private TreeData treeData;
	/**
	 * Maps each mask to itself so an equal, newly built mask finds the stored instance that holds
	 * the counter.
	 */
	private HashMap allMasks = new HashMap();
	private int numberOfLables;
	private TaxaMask root;
	/**
	 * Once true, only masks already stored are counted and unseen ones are dropped.
	 */
	private boolean buildSupport;

	/**
	 * creates a generator of consensus from the global label list
	 * 
	 * @param td
	 *            the tree data
	 */
	public Consense(TreeData td) {
		this(td, td.getNumberGlobalLabels());
	}

	/**
	 * creates a generator of consensus.
	 * 
	 * @param td
	 *            the tree data
	 * @param numberLabels
	 *            the number of labels to be considered
	 */
	public Consense(TreeData td, int numberLabels) {
		if (!td.isFixedNameSpace())
			throw new RuntimeException("TreeData must created in the fixed label Mode");
		this.treeData = td;
		this.numberOfLables = numberLabels;
		this.root = new TaxaMask();
		for (int i = 0; i < numberOfLables; i++)
			root.setBit(i);
		allMasks.put(root, root);
	}

	/**
	 * creates a generator that counts the occurences of substrees within a
	 * support tree
	 * 
	 * @param tree
	 *            the tree with support labels
	 * @param numberLabels
	 *            the number of labels to be considered
	 */
	public Consense(TreeNode tree, int numberLabels) {
		this(tree.getTreeData(), numberLabels);
		// Must run before buildSupport is set, so the support tree's own masks get stored with a
		// count of 1. Later trees only add to these.
		addTree(tree);
		this.buildSupport = true;
	}

	/**
	 * Adds a trees subsets to this generator. Each trees sub trees is is
	 * represented by a bitmask.
	 * 
	 * @param root
	 *            the tree to be added
	 */
	public void addTree(TreeNode root) {
		getAllTaxaMasks(root);
	}

	/**
	 * Returns the union of leaf bits below root. Every subtree's mask, leaves included, is counted
	 * once per tree.
	 */
	private TaxaMask getAllTaxaMasks(TreeNode root) {
		TaxaMask mask = new TaxaMask();
		if (root instanceof Leaf) {
			mask.setToLeaf(((Leaf) root).getId());
			setMask(mask);
			return mask;
		}
		for (int i = 0; i < root.getNumberChildren(); i++)
			mask.orMask(getAllTaxaMasks(root.getChild(i)));
		setMask(mask);
		return mask;
	}

	private void setMask(TaxaMask tm) {
		final TaxaMask current = (TaxaMask) allMasks.get(tm);
		if (current != null)
			current.increment();
		else if (!buildSupport) {
			allMasks.put(tm, tm);
			tm.increment();
		}
	}

	/**
	 * Tests if this generator contains all the subsets of another generator.
	 * This is done by comparing the bitmasks of one generator to another.
	 * 
	 * @param other
	 *            the other generator
	 * @return true if all other subsets are containe within this object
	 */
	public boolean containsAllSubsets(Consense other) {
		Iterator iterator = other.allMasks.keySet().iterator();
		while (iterator.hasNext()) {
			if (!allMasks.containsKey(iterator.next()))
				return false;
		}
		return true;
	}

	/**
	 * Resets the generator to its intial state without any trees added.
	 */
	public void reset() {
		allMasks.clear();
		root = new TaxaMask();
		for (int i = 0; i < numberOfLables; i++)
			root.setBit(i);
		allMasks.put(root, root);
	}

	/**
	 * returns the number of subsets within this generator.
	 * 
	 * @return the number of subsets within this generator.
	 */
	public int getNumberSubsets() {
		return allMasks.size();
	}

	/**
	 * Creates a representative of the consensus tree. This is basically a
	 * consensus tree with support values.
	 * 
	 * @return a n-ary tree with the support count of each subset
	 */
	public TreeNode createFTree() {
		// addNode rebuilds child lists on every call, so all old links are cleared first.
		// clearChildrenShallow only empties one list.
		root.clearChildrenShallow();
		allMasks.put(root, root);
		final TaxaMask[] masks = (TaxaMask[]) allMasks.keySet().toArray(new TaxaMask[0]);
		// compareTo sorts by descending counter, so the best supported masks are placed first.
		Arrays.sort(masks);
		for (int i = 0; i < masks.length; i++) {
			masks[i].clearChildrenShallow();
		}
		for (int i = 0; i < masks.length; i++) {
			// The root is where addNode starts and would test INVALID against itself. Rejected
			// masks are skipped and later ones are still placed.
			if (masks[i] != root)
				addNode(masks[i]);
		}
		return createTree(root);
	}

	/**
	 * The consensus algorithm. generates the consensus tree form all the
	 * subsets. trying to use all available branches, conflicting branches will
	 * be discarded, if a node is compatable but already used a new node from a
	 * equal fitting node will be used.
	 * 
	 * @return the consensus tree.
	 */
	public TreeNode createTree() {
		root.clearChildrenShallow();
		allMasks.put(root, root);
		final TaxaMask[] masks = (TaxaMask[]) allMasks.keySet().toArray(new TaxaMask[0]);
		Arrays.sort(masks);
		for (int i = 0; i < masks.length; i++) {
			masks[i].clearChildrenShallow();
		}
		boolean flag = true;
		int index = 0;
		// Stops at the first mask that conflicts with the masks already placed.
		for (; index < masks.length && flag; index++) {
			if (masks[index] != root)
				flag = addNode(masks[index]);
		}
		// The loop has already stepped past the rejected mask. An index equal to the length means
		// the conflict was the last mask, so nothing needs removing.
		if (flag || index == masks.length) {
			return createTree(root);
		} else {
			// Walking back from the rejected mask, removes the placed masks whose count equals
			// that of the mask after the conflict. This keeps the tree from hinging on the order
			// among equal counts. E.g. counts 10,7,5,5,5 with a conflict at the fourth: the third
			// and fourth are dropped, and of these only masks counted 10 and 7 stay. masks[0] is
			// never removed.
			final HashSet deletes = new HashSet();
			final int count = masks[index].getCounter();
			index--;
			while (masks[index].getCounter() == count && index > 0)
				deletes.add(masks[index--]);
			if (!deletes.isEmpty())
				pruneMasks(root, deletes);
			return createTree(root);
		}
	}

	/**
	 * A pruned node's children take its place in the parent's list.
	 */
	private void pruneMasks(TaxaMask tm, Set masks) {
		ListIterator iterator = tm.childIterator();
		if (iterator == null || tm.isLeaf())
			return;
		while (iterator.hasNext()) {
			final TaxaMask child = (TaxaMask) iterator.next();
			if (masks.contains(child)) {
				iterator.remove();
				masks.remove(child);
				Iterator childIter = child.childIterator();
				while (childIter != null && childIter.hasNext())
					iterator.add(childIter.next());
				// Restarts the scan so spliced-in children that are also in the set get pruned.
				// Removing each found mask from the set keeps the restarts finite.
				iterator = tm.childIterator();
			}
		}
		iterator = tm.childIterator();
		while (iterator.hasNext())
			pruneMasks((TaxaMask) iterator.next(), masks);
	}

	/**
	 * Inserts tm below the deepest mask that strictly contains it. Returns false, leaving the tree
	 * unchanged, if tm only partially overlaps a mask on the way.
	 */
	private boolean addNode(TaxaMask tm) {
		TaxaMask current = root;
		int state;
		while (true) {
			state = current.testSet(tm);
			if (state == SUBSET) {
				ListIterator iterator = current.childIterator();
				// First pass: any child partially overlapping tm rejects the mask before anything
				// is changed.
				if (iterator != null && iterator.hasNext()) {
					TaxaMask child = null;
					do {
						child = (TaxaMask) iterator.next();
						state = child.testSet(tm);
						if (state == INVALID)
							return false;
					} while (iterator.hasNext());
					iterator = current.childIterator();
					do {
						child = (TaxaMask) iterator.next();
						state = child.testSet(tm);
					} while (state == EMPTY && iterator.hasNext());
					// Every child is disjoint from tm, so tm becomes a new sibling.
					if (state == EMPTY) {
						current.addChild(tm);
						return true;
					}
					if (state == SUBSET) {
						current = child;
						continue;
					}
					// Children before this one were disjoint, so only later ones can also be
					// adopted by tm. set replaces the child last returned by next.
					if (state == SUPERSET) {
						iterator.set(tm);
						tm.addChild(child);
						while (iterator.hasNext()) {
							child = (TaxaMask) iterator.next();
							if (child.testSet(tm) == SUPERSET) {
								iterator.remove();
								tm.addChild(child);
							}
						}
						return true;
					}
				} else {
					current.addChild(tm);
					return true;
				}
			} else
				return false;
		}
	}

	private TreeNode createTree(TaxaMask tm) {
		if (tm.isLeaf()) {
			return new Leaf(treeData, tm.getId());
		}

		final SimpleNode node = new SimpleNode(treeData);
		// The split's support count becomes the node weight.
		node.setWeight(tm.getCounter());
		final Iterator iterator = tm.childIterator();
		while (iterator != null && iterator.hasNext()) {
			final TreeNode child = createTree((TaxaMask) iterator.next());
			node.addChild(child);
		}
		return node;
	}

	public static void main(String[] args) {
		final int taxa = 10;
		final TreeData data = TreeData.createDeafaultTreeData(taxa);
		int c = 0;
		final Consense cons = new Consense(data);
		final TreeNode tree = GeneTreeStreeSim.generateYuleTree(data, taxa, 5.);
		// Counts only the splits of the species tree.
		final Consense support = new Consense(tree, taxa);
		final Leaf[] leafNodes = TreeNode.Utils.getLeaves(tree).toArray(new Leaf[0]);
		final Consense trueTree = new Consense(data);
		trueTree.addTree(tree);
		int trueCount = 0;
		int falseCount = 0;
		for (c = 0; c < 20000; c++) {
			final TreeNode gtree = GeneTreeStreeSim.simulatorGenesOverStree(tree, leafNodes, 0.01);
			cons.addTree(gtree);
			support.addTree(gtree);
			if (c % 1000 == 0) {

				// Checks whether the consensus with support recovers every split of the simulated
				// species tree.
				final Consense testTree = new Consense(data);
				final TreeNode nTree = cons.createTree();
				final TreeNode fTree = cons.createFTree();
				testTree.addTree(fTree);
				if (testTree.containsAllSubsets(trueTree))
					trueCount++;
				else
					falseCount++;
				System.out.println(tree);
				System.out.println(support.createTree().toStringBuilder(5));
				System.out.println(nTree);
				System.out.println(fTree + "\n");
				System.out.println(c + "\t" + ((double) trueCount / (trueCount + falseCount)));
			}
		}
	}

	class TaxaMask implements Comparable {
		private long[] mask;
		private int counter;
		private List children;
		private boolean leaf;
		private int id = -1;

		public TaxaMask() {
			// Uses 63 bits per word and leaves the sign bit unused: 10 labels need 1 word, 64 need
			// 2.
			mask = new long[(int) Math.ceil(numberOfLables / 63.)];
		}

		public void setToLeaf(int id) {
			if (leaf)
				throw new RuntimeException("Allready set to leaf " + id);
			setBit(id);
			leaf = true;
			this.id = id;
		}

		public void setBit(int i) {
			// E.g. label 70 goes to word 1, bit 7.
			final int index = i / 63;
			final int bit = i - 63 * index;
			mask[index] = mask[index] | 1l << bit;
		}

		public void orMask(TaxaMask tm) {
			for (int i = 0; i < mask.length; i++)
				mask[i] = mask[i] | tm.mask[i];
		}

		public boolean isLeaf() {
			return leaf;
		}

		/**
		 * Compares word by word. A word with a partial overlap returns INVALID at once.
		 */
		public int testSet(TaxaMask tm) {
			boolean nonZero = false;
			boolean masked = false;
			boolean tmMasked = false;
			for (int i = 0; i < mask.length; i++) {
				final long result = tm.mask[i] & mask[i];
				if (result == 0 && this.mask[i] != 0)
					masked = true;
				if (result == 0 && tm.mask[i] != 0)
					tmMasked = true;
				if (result != 0) {
					if (tm.mask[i] == this.mask[i])
						nonZero = true;
					else if (result == this.mask[i]) {
						nonZero = true;
						tmMasked = true;
					} else if (result == tm.mask[i]) {
						nonZero = true;
						masked = true;
					} else
						return INVALID;
				}
			}
			if (!nonZero)
				return EMPTY;
			if (nonZero && masked && tmMasked)
				return INVALID;
			if (nonZero && masked)
				return SUBSET;
			if (nonZero && tmMasked)
				return SUPERSET;
			return INVALID;
		}

		/**
		 * Orders by counter only, highest first, so it disagrees with equals: different masks with
		 * the same count compare as 0.
		 */
		public int compareTo(Object other) {
			final TaxaMask tm = (TaxaMask) other;
			if (tm.counter > counter)
				return 1;
			if (tm.counter < counter)
				return -1;
			return 0;
		}

		/**
		 * Equality and hash depend only on the bits, not on counter or children.
		 */
		public boolean equals(Object obj) {
			final TaxaMask tm = (TaxaMask) obj;
			for (int i = 0; i < mask.length; i++) {
				if (tm.mask[i] != mask[i])
					return false;
			}
			return true;
		}

		public int hashCode() {
			return (int) HashFunctions.hashLong(mask);
		}

		public void increment() {
			counter++;
		}

		public int getCounter() {
			return counter;
		}

		public void addChild(TaxaMask tm) {
			if (children == null)
				children = new ArrayList();
			if (tm == this)
				throw new RuntimeException("TaxaMask Cannot be own child");
			children.add(tm);
			// A mask with children is no longer treated as a leaf.
			leaf = false;
			id = -1;
		}

		/**
		 * Returns null until the first child is added, and callers check for it.
		 */
		public ListIterator childIterator() {
			if (children == null)
				return null;
			return children.listIterator();
		}

		public int getId() {
			return id;
		}

		public String toString() {
			if (leaf)
				return "leaf:" + id + " | " + counter;
			else {
				String out = "mask:";
				for (int i = 0; i < mask.length; i++)
					out += Long.toBinaryString(mask[i]) + "|" + counter;
				return out;
			}
		}

		public String toTreeString() {
			if (leaf)
				return "leaf_" + id + "|" + counter;
			else {
				String out = "[";
				Iterator iter = childIterator();
				while (iter != null && iter.hasNext()) {
					final TaxaMask tm = (TaxaMask) iter.next();
					out += tm.toTreeString();
					if (iter.hasNext())
						out += ",";
				}
				out = out + "]" + ":" + counter + "|" + Long.toBinaryString(mask[0]);
				return out;
			}
		}

		public void clearChildrenShallow() {
			if (children == null)
				return;
			children.clear();
		}

	}

	/**
	 * returns the tree data used in this consensus gnerator
	 * 
	 * @return the tree data used in this consensus gnerator
	 */
	public TreeData getTreeData() {
		return this.treeData;
	}

}
