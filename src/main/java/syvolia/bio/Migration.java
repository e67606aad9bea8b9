package syvolia.bio;

/**
 * A move of one lineage between locations. Back in time the lineage below, in the child location,
 * moves to the parent location, which is this node's location id.
 */
public class Migration extends TreeNode {

	private int childLocationId;

	public Migration(int parentLocationId, int childLocationId, TreeNode child, double height, TreeData td) {
		this(height, td);
		setLocationId(parentLocationId);
		this.childLocationId = childLocationId;
		addChild(child);
	}

	/**
	 * Sets the height without calling setHeight.
	 */
	public Migration(double height, TreeData td) {
		super(td, height);
	}

	public int getParentLocationId() {
		return getLocationId();
	}

	public int getChildLocationId() {
		return childLocationId;
	}
}
