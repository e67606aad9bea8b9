package syvolia.bio;

import java.io.Serializable;

/**
 * A named location of a population model and its demographic model, which may be null.
 */
public class Location implements Serializable {

	private String label;

	private DemoModel demoModel;

	public Location(String label, DemoModel model) {
		this.label = label;
		this.demoModel = model;
	}

	public String getLocationLabel() {
		return label;
	}

	public DemoModel getDemoModel() {
		return demoModel;
	}

	public String toString() {
		return label;
	}
}
