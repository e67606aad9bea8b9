/*
 * Prints simulated coalescent trees to standard output, one per line ending in ';', over taxa
 * named Taxon_0 upward.
 */
package syvolia.bio.tools;

import syvolia.bio.Simulator;
import syvolia.bio.TreeData;
import syvolia.bio.TreeNode;

public class CoalescentTreeGenerator {

	public static void main(String[] args) {
		int noTaxa = 10;
		double theta = .1;
		int nTrees = 100;
		// All three arguments are needed: a missing or unparsable one prints the stack trace and
		// usage, then exits with status 1.
		try {
			 noTaxa = Integer.parseInt(args[0]);
			 theta = Double.parseDouble(args[1]);
			 nTrees = Integer.parseInt(args[2]);
		}catch (Exception e) {
			System.err.println("The following error message may inform you to correct usage. Otherwise please see the end lines for correct usage.");
			e.printStackTrace(System.err);
			System.err.flush();
			System.out.println("Usage: (java cmd) syvolia.bio.tools.CoalescentTreeGenerator numberTaxa theta numberTrees");
			System.exit(1);
		}
		// Form a taxa List
		TreeData data = new TreeData();
		// With 10 taxa this requests ids for Taxon_0 through Taxon_9 from the same data that every
		// simulation receives.
		for (int i = 0; i < noTaxa; i++) {
			data.getNameId("Taxon_" +i);			
		}
		
		for (int i = 0; i < nTrees; i++) {
			TreeNode n = Simulator.simulateCoalesentTree(theta, noTaxa, data);
			System.out.println(n + ";");
		}
	}
}
