package syvolia.bio;

/**
 * An inner node. A weight other than 0, such as a support count, is written as its Newick label.
 */
public class SimpleNode extends TreeNode {

	private int weight;

	public SimpleNode(TreeData td) {
		super(td);
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	protected String getLabel() {
		return weight == 0 ? "" : String.valueOf(weight);
	}
}
