package syvolia.bio;

/**
 * A named tip of a tree. Its id is the name's id in the TreeData.
 */
public class Leaf extends TreeNode {

	private int id = -1;

	private String name;

	private double time;

	/**
	 * Indexed [state][site], as Simulator and PalUtil fill it.
	 */
	private double[][] sequenceProbabilities;

	public Leaf(TreeData td) {
		super(td);
	}

	public Leaf(TreeData td, int id) {
		super(td);
		this.id = id;
		this.name = td.getName(id);
	}

	public Leaf(TreeData td, String name) {
		super(td);
		setName(name);
	}

	/**
	 * A copy with the same TreeData, id and name, without parent or height.
	 */
	public Leaf(Leaf leaf) {
		super(leaf.getTreeData());
		this.id = leaf.id;
		this.name = leaf.name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Registers the name in the TreeData, which gives the id.
	 */
	public void setName(String name) {
		this.name = name;
		this.id = getTreeData().getNameId(name);
	}

	public void setTime(double time) {
		this.time = time;
	}

	public double[][] getSequenceProbabilities() {
		return sequenceProbabilities;
	}

	public void setSequenceProbabilities(double[][] sequenceProbabilities) {
		this.sequenceProbabilities = sequenceProbabilities;
	}

	protected String getLabel() {
		return name;
	}
}
