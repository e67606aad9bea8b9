package syvolia.bio.io;

import syvolia.bio.Leaf;
import syvolia.bio.SimpleNode;
import syvolia.bio.TreeData;
import syvolia.bio.TreeNode;

/**
 * Reads Newick trees.
 */
public class TreeReader {

	/**
	 * Reads a tree into a new TreeData: a Leaf per name and a SimpleNode per inner node. Heights
	 * come from the branch lengths with the lowest node at 0. A missing length counts as 0, and
	 * inner labels, a trailing ';' and whitespace between tokens are skipped.
	 */
	public static TreeNode parseTree(String newick) {
		int[] pos = new int[1];
		TreeNode root = readNode(newick.trim(), pos, new TreeData());
		TreeNode.Utils.moveTree(root, TreeNode.Utils.getTreeHeight(root));
		return root;
	}

	/**
	 * Reads the subtree at pos with its own node at height 0.
	 */
	private static TreeNode readNode(String s, int[] pos, TreeData td) {
		while (Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
		if (s.charAt(pos[0]) != '(')
			return new Leaf(td, readToken(s, pos));
		TreeNode node = new SimpleNode(td);
		do {
			pos[0]++;
			TreeNode child = readNode(s, pos, td);
			double length = 0;
			if (pos[0] < s.length() && s.charAt(pos[0]) == ':') {
				pos[0]++;
				length = Double.parseDouble(readToken(s, pos));
			}
			TreeNode.Utils.moveTree(child, -length);
			node.addChild(child);
		} while (s.charAt(pos[0]) == ',');
		pos[0]++;
		readToken(s, pos);
		return node;
	}

	private static String readToken(String s, int[] pos) {
		int start = pos[0];
		while (pos[0] < s.length() && "(),:;".indexOf(s.charAt(pos[0])) < 0)
			pos[0]++;
		return s.substring(start, pos[0]).trim();
	}
}
