package syvolia.bio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pal.substmodel.SubstitutionModel;

/**
 * Consecutive height intervals, each with its population model, substitution model and kaye,
 * the factor that turns time into substitution distance. Interval i runs from boundary i-1 up to
 * boundary i; the first starts at -Double.MAX_VALUE and the last ends at Double.MAX_VALUE.
 */
public class Intervals implements Serializable {

	private List populationModels = new ArrayList();

	private List substitutionModels = new ArrayList();

	private List kayes = new ArrayList();

	private List boundaries = new ArrayList();

	/**
	 * One interval over all heights.
	 */
	public Intervals(PopulationModel pm, SubstitutionModel sm, double kaye) {
		populationModels.add(pm);
		substitutionModels.add(sm);
		kayes.add(new Double(kaye));
	}

	/**
	 * Closes the last interval at boundary and appends a new last interval above it.
	 */
	public void addInterval(double boundary, PopulationModel pm, SubstitutionModel sm, double kaye) {
		boundaries.add(new Double(boundary));
		populationModels.add(pm);
		substitutionModels.add(sm);
		kayes.add(new Double(kaye));
	}

	public int getNumberIntervals() {
		return populationModels.size();
	}

	public PopulationModel getPopulationModel(int i) {
		return (PopulationModel) populationModels.get(i);
	}

	public SubstitutionModel getSubstitutionModel(int i) {
		return (SubstitutionModel) substitutionModels.get(i);
	}

	public double getKaye(int i) {
		return ((Double) kayes.get(i)).doubleValue();
	}

	/**
	 * The upper boundary of interval i: -Double.MAX_VALUE for i = -1 and Double.MAX_VALUE for the
	 * last interval.
	 */
	public double getIntervalBoundry(int i) {
		if (i < 0)
			return -Double.MAX_VALUE;
		if (i >= boundaries.size())
			return Double.MAX_VALUE;
		return ((Double) boundaries.get(i)).doubleValue();
	}
}
