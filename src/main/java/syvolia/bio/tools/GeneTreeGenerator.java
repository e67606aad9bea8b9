/*
 * Reads a species tree from the first line of a file and writes the requested number of gene
 * trees, simulated over it with the given theta, one per line ending in ';'.
 */
package syvolia.bio.tools;

import syvolia.bio.GeneTreeStreeSim;
import syvolia.bio.Leaf;
import syvolia.bio.TreeNode;
import syvolia.bio.io.TreeReader;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;

public class GeneTreeGenerator {
	public static void main(String[] args) {
		try {
			double theta = Double.parseDouble(args[0]);
			int numberOfTrees = Integer.parseInt(args[1]);
			String sTreeFileName = args[2];
			String outFileName = args[3];
			LineNumberReader lnr = new LineNumberReader(
				new FileReader(sTreeFileName));
			TreeNode sTree = TreeReader.parseTree(lnr.readLine());
			lnr.close();
			PrintStream ps = new PrintStream(new FileOutputStream(outFileName));
			// The leaves are gathered once and passed to every simulation.
			Leaf[] taxa =  TreeNode.Utils.getLeaves(sTree).toArray(new Leaf[0]);

			for (int i = 0; i < numberOfTrees; i++) {
				TreeNode gTree = GeneTreeStreeSim.simulatorGenesOverStree(sTree, taxa, theta);
				ps.println(gTree + ";");
			}

		}catch (Exception e){
			// Any failure, such as missing arguments or an unreadable file, prints the stack trace
			// and usage, then returns without an exit status.
			e.printStackTrace();
			System.out.println(
				"Usage:\n" +
					" (JAVA CMD) syvolia.bio.tools.GeneTreeGenerator theta numberOfTrees SpeciesTreeFile outputFile");
		}		
	}
}
