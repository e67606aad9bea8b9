package syvolia.bio;

import java.util.ArrayList;
import java.util.List;

import syvolia.util.Util;

/**
 * has static methods for generating simulated evolutionary paths given models
 * and parameters.
 * 
 */
public class GeneTreeStreeSim {

	
	
	/**
	 * Generates a class independent Yule Tree by splitting random active
	 * nodes from the given time down to zero, the waiting time being
	 * exponential with rate lamda times the number of active nodes. The
	 * remaining active nodes become leaves, then random leaves are removed
	 * until at most maxNumberLeaves remain.
	 * 
	 * @param lamda
	 *            the split rate
	 * @param time
	 *            the height of the root
	 * @param maxNumberLeaves
	 *            the maximum number of leaves
	 * @return the new random Yule tree
	 */
	public static TreeNode generateYuleTreee(double lamda, double time,int maxNumberLeaves){
		double t=time;
		final ArrayList list = new ArrayList();
		
		TreeNode root = new SimpleNode(new TreeData());
		
		
		root.setHeight(t);
		TreeNode childA = new SimpleNode(root.getTreeData());
		TreeNode childB = new SimpleNode(root.getTreeData());
		root.addChild(childA);
		root.addChild(childB);
		
		list.add(childA);
		list.add(childB);
		
		while(t>0){
			// Exponential waiting time with rate lamda times the active nodes, e.g. lamda 1, 4
			// nodes and U = e^-1 give dt 0.25. Heights fall from the root toward zero.
			double dt= -Math.log(Util.random.nextDouble())/(lamda*list.size());
			t=t-dt;
			
			// A split that would fall below zero ends the process.
			if(t<0)
				break;
			TreeNode tn=(TreeNode)list.remove(Util.random.nextInt(list.size()));
			tn.setHeight(t);
			childA=new SimpleNode(root.getTreeData());
			childB=new SimpleNode(root.getTreeData());
			tn.addChild(childA);
			tn.addChild(childB);
			list.add(childA);
			list.add(childB);
			
		}
		// Active nodes are replaced by leaves in place, named by position. list.set keeps the list
		// pointing at the leaves for the pruning below.
		for(int i=0;i<list.size();i++){
			final TreeNode n=(TreeNode)list.get(i);
			final TreeNode parent=n.getParent();
			parent.removeChild(n);
			final Leaf leaf= new Leaf(n.getTreeData());
			leaf.setName("ID_"+i);
			parent.addChild(leaf);
			list.set(i,leaf);
		}
		// Never prunes below 3 leaves, whatever maxNumberLeaves is.
		while(list.size()>maxNumberLeaves&&list.size()>3){
			final Leaf l=(Leaf)list.remove(Util.random.nextInt(list.size()));
			TreeNode.Utils.removeLeaf(l);
			
		}
		
		
		
		return root;
		
		
		
	}
	
	/**
	 * Generates a class independent Yule Tree by repeatedly joining two random
	 * active nodes under a new node, the waiting time being exponential with
	 * rate r times the number of active nodes.
	 * 
	 * @param treeData
	 *            the tree data of the leaves
	 * @param n
	 *            the number of leaves
	 * @param r
	 *            the rate
	 * @return the new random Yule tree
	 */
	public static TreeNode generateYuleTree(TreeData treeData, int n, double r) {
		// Heights grow from the leaves at zero. n leaves take n - 1 joins, and n below 2 returns
		// null.
		final ArrayList list = new ArrayList(n);
		for (int i = 0; i < n; i++)
			list.add(new Leaf(treeData, i));
		double h = 0;
		SimpleNode root = null;
		while (list.size() > 1) {
			final double dh = -Math.log(Util.random.nextDouble()) / (r * list.size());
			h = h + dh;
			int indexA = Util.random.nextInt(list.size());
			TreeNode a = (TreeNode) list.get(indexA);
			list.remove(indexA);
			int indexB = Util.random.nextInt(list.size());
			TreeNode b = (TreeNode) list.get(indexB);
			list.remove(indexB);
			final SimpleNode sn = new SimpleNode(treeData);
			sn.setHeight(h);
			sn.addChild(a);
			sn.addChild(b);
			list.add(sn);
			root = sn;
		}
		return root;
	}

	/**
	 * Simulator of genes over previously generated yule tree
	 * 
	 * @param root
	 *            the root of the Yule tree
	 * @param leafNodes
	 *            the leaf node of the tree
	 * @param theta
	 *            the theta of the population
	 * @return a tree of genes
	 */
	public static TreeNode simulatorGenesOverStree(TreeNode root, Leaf[] leafNodes, double theta) {
		// Lineages left at the root keep coalescing with no upper bound until one remains. At
		// least one leaf of the tree must be in leafNodes, or the list is empty.
		final List list = getCurrentGeneCopies(root, leafNodes, theta, root.getHeight());
		coaleseList(list, theta, root.getHeight(), Double.MAX_VALUE);
		return (TreeNode) list.get(0);
	}

	/**
	 * Simulator of genes over previously generated yule tree
	 * 
	 * @param root
	 *            the route of the Yule tree
	 * @param leafNodes
	 *            the leaf node of the tree
	 * @param theta
	 *            the theta of the population
	 * @param n
	 *            the number of genes to simulate
	 * @return a tree of genes
	 */
	public static TreeNode[] simulatorGenesOverStree(TreeNode root, Leaf[] leafNodes, double theta, int n) {
		final TreeNode[] gTrees = new TreeNode[n];
		for (int i = 0; i < gTrees.length; i++)
			gTrees[i] = simulatorGenesOverStree(root, leafNodes, theta);
		return gTrees;
	}

	/**
	 * Reads children 0 and 1 only, so the species tree must be binary. Leaves are matched by
	 * identity, so leafNodes must hold the tree's own instances; other leaves give no gene copy.
	 * Copies keep the gene tree from sharing nodes with the species tree.
	 */
	private static List getCurrentGeneCopies(TreeNode n, Leaf[] leafNodes, double theta, double height) {
		final ArrayList list = new ArrayList();
		if (TreeNode.Utils.isLeaf(n)) {
			final int index = find(leafNodes, n);
			if (index < 0)
				return list;
			final Leaf nl=new Leaf((Leaf)n);
			nl.setHeight(n.getHeight());
			list.add(nl);
		} else {
			final List leftList = getCurrentGeneCopies(n.getChild(0), leafNodes, theta, n.getHeight());
			final List rightList = getCurrentGeneCopies(n.getChild(1), leafNodes, theta, n.getHeight());
			list.addAll(leftList);
			list.addAll(rightList);
		}
		// Lineages in this branch coalesce from the node's height up to its parent's height.
		coaleseList(list, theta, n.getHeight(), height);
		return list;
	}

	private static void coaleseList(List list, double theta, double from, double height) {
		double currentHeight = from;

		while (currentHeight <= height && list.size() > 1) {
			final int k = list.size();
			final double nCr = k * (k - 1) * 0.5;
			// k lineages coalesce at rate C(k,2)/theta; e.g. k = 3 and theta 0.01 give a mean wait
			// of about 0.0033.
			final double delta = -Math.log(Util.random.nextDouble()) * theta / nCr;
			currentHeight += delta;
			// A draw past the branch end is dropped. The parent branch draws anew from its own
			// height, which the memorylessness of the exponential allows.
			if (currentHeight <= height) {
				int index = Util.random.nextInt(list.size());
				final TreeNode a = (TreeNode) list.get(index);
				list.remove(index);
				index = Util.random.nextInt(list.size());
				final TreeNode b = (TreeNode) list.get(index);
				list.remove(index);
				final TreeNode p = new SimpleNode(a.getTreeData());
				p.setHeight(currentHeight);
				p.addChild(a);
				p.addChild(b);
				list.add(p);
			}
		}
	}

	/**
	 * Compares by identity, not equals.
	 */
	private static int find(Object[] array, Object o) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == o)
				return i;
		}
		return -1;
	}

	/**
	 * Test method
	 * 
	 * @param args ...
	 */
	public static void main(String[] args) {
		final TreeData data = TreeData.createDeafaultTreeData(20);
		for (int i = 0; i < 1000; i++) {
			TreeNode root = generateYuleTree(data, 20, 0.75);

			final List l = TreeNode.Utils.getLeaves(root);
			int size = l.size();
			System.out.println(root);
			while (l.size() > 4) {
				l.remove(0);
			}
			if (size > 4) {
				root = TreeNode.Utils.createSubTree(l);

			}
			System.out.println(TreeNode.Utils.getNumberOfLeaves(root) + "\t" + TreeNode.Utils.isTreeValid(root) + "\t" + TreeNode.Utils.getTreeHeight(root) + "\n" + root);
		}
	}

}
