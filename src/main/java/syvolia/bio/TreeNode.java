package syvolia.bio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import syvolia.util.Util;

/**
 * A node of a rooted tree. Heights grow towards the root, so a child's branch length is its
 * parent's height minus its own.
 */
public abstract class TreeNode {

	private TreeData treeData;

	private TreeNode parent;

	private List children = new ArrayList();

	private double height;

	private int locationId;

	protected TreeNode(TreeData td) {
		treeData = td;
	}

	/**
	 * Sets the height without going through setHeight, which subclasses may override.
	 */
	protected TreeNode(TreeData td, double height) {
		this(td);
		this.height = height;
	}

	public TreeData getTreeData() {
		return treeData;
	}

	public TreeNode getParent() {
		return parent;
	}

	public int getNumberChildren() {
		return children.size();
	}

	public TreeNode getChild(int i) {
		return (TreeNode) children.get(i);
	}

	/**
	 * Appends child and makes this node its parent.
	 */
	public void addChild(TreeNode child) {
		children.add(child);
		child.parent = this;
	}

	public void removeChild(TreeNode child) {
		if (children.remove(child))
			child.parent = null;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	/**
	 * The label written after this node's subtree in Newick.
	 */
	protected String getLabel() {
		return "";
	}

	/**
	 * The subtree in Newick, with full branch lengths and no length for this node itself.
	 */
	public String toString() {
		return toStringBuilder(-1).toString();
	}

	/**
	 * The subtree in Newick with branch lengths written to the given number of decimals, or in
	 * full when decimals is negative.
	 */
	public StringBuilder toStringBuilder(int decimals) {
		StringBuilder sb = new StringBuilder();
		write(sb, decimals);
		return sb;
	}

	private void write(StringBuilder sb, int decimals) {
		if (!children.isEmpty()) {
			sb.append('(');
			for (int i = 0; i < children.size(); i++) {
				if (i > 0)
					sb.append(',');
				TreeNode child = getChild(i);
				child.write(sb, decimals);
				double length = getHeight() - child.getHeight();
				sb.append(':').append(decimals < 0 ? String.valueOf(length) : String.format(Locale.ROOT, "%." + decimals + "f", length));
			}
			sb.append(')');
		}
		sb.append(getLabel());
	}

	/**
	 * Static methods over whole trees.
	 */
	public static final class Utils {

		private static final Comparator heightOrder = new Comparator() {
			public int compare(Object o1, Object o2) {
				return Double.compare(((TreeNode) o1).getHeight(), ((TreeNode) o2).getHeight());
			}
		};

		public static boolean isLeaf(TreeNode node) {
			return node.getNumberChildren() == 0;
		}

		public static boolean isRoot(TreeNode node) {
			return node.getParent() == null;
		}

		/**
		 * The Leaf nodes below root, left to right.
		 */
		public static List<Leaf> getLeaves(TreeNode root) {
			List<Leaf> leaves = new ArrayList<Leaf>();
			List nodes = getNodeList(root);
			for (int i = 0; i < nodes.size(); i++)
				if (nodes.get(i) instanceof Leaf)
					leaves.add((Leaf) nodes.get(i));
			return leaves;
		}

		public static int getNumberOfLeaves(TreeNode root) {
			return getLeaves(root).size();
		}

		/**
		 * All nodes of the subtree, each before its children.
		 */
		public static List getNodeList(TreeNode root) {
			List list = new ArrayList();
			addNodes(root, list, true);
			return list;
		}

		private static void addNodes(TreeNode node, List list, boolean parentFirst) {
			if (parentFirst)
				list.add(node);
			for (int i = 0; i < node.getNumberChildren(); i++)
				addNodes(node.getChild(i), list, parentFirst);
			if (!parentFirst)
				list.add(node);
		}

		/**
		 * All nodes by rising height. The sort is stable over a children-first list, so at equal
		 * heights each node comes after its children.
		 */
		public static List getTimeOrderedNodeList(TreeNode root) {
			List list = new ArrayList();
			addNodes(root, list, false);
			Collections.sort(list, heightOrder);
			return list;
		}

		/**
		 * The root's height minus the lowest node's height.
		 */
		public static double getTreeHeight(TreeNode root) {
			double lowest = root.getHeight();
			List nodes = getNodeList(root);
			for (int i = 0; i < nodes.size(); i++)
				lowest = Math.min(lowest, ((TreeNode) nodes.get(i)).getHeight());
			return root.getHeight() - lowest;
		}

		/**
		 * Adds d to the height of every node of the subtree.
		 */
		public static void moveTree(TreeNode root, double d) {
			List nodes = getNodeList(root);
			for (int i = 0; i < nodes.size(); i++) {
				TreeNode node = (TreeNode) nodes.get(i);
				node.setHeight(node.getHeight() + d);
			}
		}

		/**
		 * Removes leaf; a parent left with one child is replaced by that child, so the tree stays
		 * binary. The root is never replaced: it takes over its remaining child's children and
		 * height instead.
		 */
		public static void removeLeaf(Leaf leaf) {
			TreeNode parent = leaf.getParent();
			parent.removeChild(leaf);
			if (parent.getNumberChildren() != 1)
				return;
			TreeNode other = parent.getChild(0);
			TreeNode grandParent = parent.getParent();
			if (grandParent != null) {
				grandParent.children.set(grandParent.children.indexOf(parent), other);
				other.parent = grandParent;
				parent.parent = null;
			} else if (!isLeaf(other)) {
				parent.removeChild(other);
				parent.setHeight(other.getHeight());
				while (other.getNumberChildren() > 0) {
					TreeNode child = other.getChild(0);
					other.removeChild(child);
					parent.addChild(child);
				}
			}
		}

		/**
		 * A new tree over just the given leaves of one tree, heights kept and one-child nodes
		 * dropped.
		 */
		public static TreeNode createSubTree(List leaves) {
			TreeNode root = (TreeNode) leaves.get(0);
			while (root.getParent() != null)
				root = root.getParent();
			return copyOver(root, leaves);
		}

		private static TreeNode copyOver(TreeNode node, List leaves) {
			TreeNode copy;
			if (node instanceof Leaf) {
				if (!leaves.contains(node))
					return null;
				copy = new Leaf((Leaf) node);
			} else {
				List kept = new ArrayList();
				for (int i = 0; i < node.getNumberChildren(); i++) {
					TreeNode child = copyOver(node.getChild(i), leaves);
					if (child != null)
						kept.add(child);
				}
				if (kept.size() < 2)
					return kept.isEmpty() ? null : (TreeNode) kept.get(0);
				copy = new SimpleNode(node.getTreeData());
				for (int i = 0; i < kept.size(); i++)
					copy.addChild((TreeNode) kept.get(i));
			}
			copy.setHeight(node.getHeight());
			return copy;
		}

		/**
		 * A random binary tree of SimpleNodes over the given leaves, made by joining random pairs,
		 * each join one unit above the last.
		 */
		public static TreeNode createRandomTree(Leaf[] leaves) {
			List list = new ArrayList();
			double height = -Double.MAX_VALUE;
			for (int i = 0; i < leaves.length; i++) {
				list.add(leaves[i]);
				height = Math.max(height, leaves[i].getHeight());
			}
			while (list.size() > 1) {
				TreeNode a = (TreeNode) list.remove(Util.random.nextInt(list.size()));
				TreeNode b = (TreeNode) list.remove(Util.random.nextInt(list.size()));
				TreeNode node = new SimpleNode(a.getTreeData());
				node.setHeight(++height);
				node.addChild(a);
				node.addChild(b);
				list.add(node);
			}
			return (TreeNode) list.get(0);
		}

		/**
		 * True when every child points back to its parent and stands no higher than it.
		 */
		public static boolean isTreeValid(TreeNode root) {
			for (int i = 0; i < root.getNumberChildren(); i++) {
				TreeNode child = root.getChild(i);
				if (child.getParent() != root || child.getHeight() > root.getHeight() || !isTreeValid(child))
					return false;
			}
			return true;
		}
	}
}
