/*
 * Migration event fixed at one interval boundary of the tree data: its height is reread from those
 * intervals on each call, so it follows them, and setHeight only prints a warning.
 */
package syvolia.bio;

public class TransitionMigration extends Migration {
	
	private int interval;

	public TransitionMigration(int interval, TreeData data){
		super(data.getInterval().getIntervalBoundry(interval),data);
		this.interval = interval;
	}
	
	
	public double getHeight() {
		return getTreeData().getInterval().getIntervalBoundry(interval);
	}

	public void setHeight(double t) {
		System.err.println("Error calling setHeight() on class "+ TransitionMigration.class.getName()+"\n\tcall ingnored");
	}

}
