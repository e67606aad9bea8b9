/*
 * Runs the command-line tools end to end: the coalescent and gene tree generators, the random line
 * sampler and the NEXUS matrix printer. Output is captured in one of two ways. Some tests swap
 * System.out or System.in for the length of one call and restore it in a finally block. Others
 * write into files in a per-test temporary folder. The results are then parsed back with
 * TreeReader and checked by leaf-name sets, line counts, order and heights. One test starts a
 * separate JVM on the current class path so that the exit status of a usage error can be read.
 */
package syvolia.bio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import syvolia.bio.io.HackNexus;
import syvolia.bio.io.TreeReader;
import syvolia.bio.tools.CoalescentTreeGenerator;
import syvolia.bio.tools.GeneTreeGenerator;

public class ProgramsTest {

	/**
	 * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so
	 * output files of different tests never collide.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sorting the names lets the tests compare label sets no matter how the generated topology
	 * orders its leaves.
	 */
	private static String[] leafNames(TreeNode root) {
		List<Leaf> leaves = TreeNode.Utils.getLeaves(root);
		String[] names = new String[leaves.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = leaves.get(i).getName();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void coalescentTreeGeneratorPrintsTrees() {
		// The original stream is kept so the finally block can restore it even if main throws;
		// otherwise later output would vanish into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			// The test expects exactly 3 trees, each over the 5 taxa Taxon_0 to Taxon_4.
			CoalescentTreeGenerator.main(new String[] { "5", "0.1", "3" });
		} finally {
			System.setOut(out);
		}
		String[] lines = bytes.toString().trim().split("\n");
		assertEquals(3, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i].endsWith(";"));
			assertArrayEquals(new String[] { "Taxon_0", "Taxon_1", "Taxon_2", "Taxon_3", "Taxon_4" },
				leafNames(TreeReader.parseTree(lines[i])));
		}
	}

	@Test
	public void coalescentTreeGeneratorUsageExitsWithOne() throws Exception {
		// A child process is needed because the expected exit status of 1 can only be observed
		// from outside the JVM that ends.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), CoalescentTreeGenerator.class.getName(), "5").start();
		// Stdout is read to the end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out.startsWith("Usage:"));
	}

	@Test
	public void geneTreeGeneratorWritesTreesOverTheSpecies() throws Exception {
		File species = folder.newFile("species.tre");
		File out = new File(folder.getRoot(), "out.tre");
		// Every leaf sits 2 below the root: A and B give 1+1, and C and D give 1.5+0.5.
		Files.writeString(species.toPath(), "((A:1, B:1):1, (C:1.5, D:1.5):0.5);\n");
		GeneTreeGenerator.main(new String[] { "0.1", "5", species.getPath(), out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(5, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			TreeNode gene = TreeReader.parseTree(lines.get(i));
			assertArrayEquals(new String[] { "A", "B", "C", "D" }, leafNames(gene));
			// all four lineages meet above the species root at 2
			assertTrue(gene.getHeight() > 2);
		}
	}

	@Test
	public void randomLineSamplerCopiesAndSamplesInFileOrder() throws Exception {
		File in = folder.newFile("in.txt");
		File copy = new File(folder.getRoot(), "copy.txt");
		File sample = new File(folder.getRoot(), "sample.txt");
		// Only l2 already ends with ';'.
		Files.writeString(in.toPath(), "l1\nl2;\nl3\nl4\n");
		RandomLineSampler.basicPipeline(new String[] { in.getPath(), copy.getPath() });
		// basicPipeline appends ';' to l1, l3 and l4 and leaves l2 as it is.
		assertEquals(Arrays.asList("l1;", "l2;", "l3;", "l4;"), Files.readAllLines(copy.toPath()));
		// Asking for 5 lines from a 4-line file still yields 5, so at least one line is repeated.
		RandomLineSampler.sampleFile(new String[] { "-n", "5", in.getPath(), sample.getPath() });
		List<String> lines = Files.readAllLines(sample.toPath());
		assertEquals(5, lines.size());
		// l1 to l4 sort lexically in file order, so a non-decreasing check shows that file order
		// is kept.
		for (int i = 1; i < lines.size(); i++)
			assertTrue(lines.get(i - 1).compareTo(lines.get(i)) <= 0);
		assertTrue(Files.readAllLines(copy.toPath()).containsAll(lines));
		InputStream stdin = System.in;
		System.setIn(new FileInputStream(in));
		try {
			// An input name of "-" makes the sampler read standard input.
			RandomLineSampler.sampleFile(new String[] { "-n", "3", "-", sample.getPath() });
		} finally {
			System.setIn(stdin);
		}
		assertEquals(3, Files.readAllLines(sample.toPath()).size());
	}

	@Test
	public void hackNexusPrintsTheMatrixWithoutComments() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		HackNexus.convertNexus(new LineNumberReader(new StringReader(
			"#NEXUS\nBEGIN DATA;\nMATRIX\na ACGT [note]\nb AC[x]GA\n[whole line]\nc A]C[open\nstill open\nshut] ;\nEND;\nafter\n")), new PrintStream(bytes));
		// Only the lines between MATRIX and END are printed, with bracketed text removed. The
		// comment opened by "[open" runs on to "shut]", which leaves an empty line and " ;". A
		// stray ']' outside a comment is kept. Removing '\r' makes the check independent of the
		// platform line separator.
		assertEquals("a ACGT \nb ACGA\n\nc A]C\n\n ;\n", bytes.toString().replace("\r", ""));
	}
}
