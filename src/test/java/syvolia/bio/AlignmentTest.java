/*
 * Checks alignment reading and the bridges to PAL on one small three-sequence nucleotide alignment
 * that every alignment test rebuilds through read(). The alignment's names, the stripping of
 * sites, the per-leaf sequence probabilities, tree conversion both ways and a serialized copy of
 * the wrapper are checked. Other tests check that the nucleotide, amino acid and structure pair
 * rate matrices give transition probability rows summing to one, and that Patterns groups
 * identical sites.
 */
package syvolia.bio;

import static org.junit.Assert.*;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

import pal.datatype.AminoAcids;
import pal.datatype.Nucleotides;
import pal.substmodel.AbstractRateMatrix;
import pal.substmodel.SubstitutionModel;
import syvolia.bio.io.SimpleAlignmentReader;
import syvolia.bio.io.TreeReader;
import syvolia.util.Util;

public class AlignmentTest {

	/**
	 * Three six-site sequences, written with a space, a colon plus a trailing ';' and a tab after
	 * the name, with a blank line between them, so the assertions rely on each of those forms
	 * being read.
	 */
	private static HashMapAlignment read() throws Exception {
		return SimpleAlignmentReader.readAlignmnet(new LineNumberReader(new StringReader(
			"seq1 ACGTAC\nseq2: AC-TNC;\n\nseq3\tACGXAC\n")), Nucleotides.DEFAULT_INSTANCE);
	}

	@Test
	public void readAndStripUnknownSites() throws Exception {
		HashMapAlignment a = read();
		assertEquals(3, a.getSequenceCount());
		assertEquals("ACGXAC", a.getAlignedSequenceString(2));
		assertEquals(1, a.whichIdNumber("seq2"));
		assertEquals(-1, a.whichIdNumber("none"));
		// Columns 3 (X in seq3) and 4 (N in seq2) go, but column 2, where seq2 has its gap, stays,
		// so seq1 keeps A, C, G, C and seq2 becomes AC-C.
		HashMapAlignment stripped = a.stripGapsAndUnknows();
		assertEquals("ACGC", stripped.getAlignedSequenceString(0));
		assertEquals("AC-C", stripped.getAlignedSequenceString(1));
		assertEquals("seq3", stripped.getIdentifier(2).getName());
	}

	@Test
	public void palLeavesAndSequenceData() throws Exception {
		PalUtil.AlignmentWraper w = PalUtil.getAlignmentWraper(read());
		// Wrapping an object that is already a wrapper must hand back that same object.
		assertSame(w, PalUtil.getAlignmentWraper(w));
		List leaves = PalUtil.getleafNodes(w);
		assertEquals(3, leaves.size());
		Leaf seq2 = (Leaf) leaves.get(1);
		assertEquals("seq2", seq2.getName());
		// Indexed [state][pattern] over the 4 nucleotide states; a column sums to 1 for a known
		// base or to 4 when all states are 1, and seq2's gap and N fall in two different patterns.
		double[][] p = seq2.getSequenceProbabilities();
		int patterns = w.getSitePattern().getNumberOfPatterns();
		assertEquals(4, p.length);
		assertEquals(patterns, p[0].length);
		int unknown = 0;
		for (int j = 0; j < patterns; j++) {
			double column = p[0][j] + p[1][j] + p[2][j] + p[3][j];
			assertTrue(column == 1 || column == 4);
			if (column == 4)
				unknown++;
		}
		assertEquals(2, unknown);
		assertArrayEquals(p, PalUtil.getSequenceData(w.getSitePattern(), "seq2"));
		// The serialized copy must keep both the sequences and the pattern count.
		PalUtil.AlignmentWraper clone = (PalUtil.AlignmentWraper) Util.deepCloneIO(w);
		assertEquals("AC-TNC", clone.getAlignedSequenceString(1));
		assertEquals(patterns, clone.getSitePattern().getNumberOfPatterns());
	}

	@Test
	public void palTreesConvertBothWays() throws Exception {
		TreeNode tree = TreeReader.parseTree("((seq1:1,seq2:2):0.5,seq3:3);");
		PalUtil.AlignmentWraper w = PalUtil.getAlignmentWraper(read());
		TreeNode back = PalUtil.convertFromPal(PalUtil.getPalTree(tree), w);
		assertEquals(tree.toString(), back.toString());
		// Parsing puts the lowest node, seq3, at 0, so the root sits 3 above it, with seq1 at 1.5
		// and seq2 at 0.5.
		assertEquals(3.0, back.getHeight(), 1e-12);
		// Leaves made from the PAL tree carry the probabilities of the alignment sequence with the
		// same name.
		Leaf seq3 = TreeNode.Utils.getLeaves(back).get(2);
		assertArrayEquals(PalUtil.getSequenceData(w.getSitePattern(), "seq3"), seq3.getSequenceProbabilities());
	}

	/**
	 * Rows of a transition probability matrix at distance 0.5 must each sum to 1 within 1e-6,
	 * whatever the rates.
	 */
	private static void assertRowsSumToOne(AbstractRateMatrix m) {
		int n = m.getDimension();
		double[][] p = new double[n][n];
		SubstitutionModel.Utils.createSubstitutionModel(m).getTransitionProbabilities(0.5, 0, p);
		for (int i = 0; i < n; i++)
			assertEquals(1.0, Util.sum(p[i]), 1e-6);
	}

	@Test
	public void rateMatrices() {
		GeneralRateMatrix general = new GeneralRateMatrix(Nucleotides.DEFAULT_INSTANCE);
		// One rate per unordered pair of the 4 bases, 4 * 3 / 2 = 6, named from A-->C to G-->T;
		// parameter 1 is set to 4.0 so the rates are not all equal.
		assertEquals(6, general.getNumParameters());
		assertEquals("A-->C", general.getParameterName(0));
		assertEquals("G-->T", general.getParameterName(5));
		general.setParameter(4.0, 1);
		assertRowsSumToOne(general);
		GenralGTR amino = new GenralGTR(AminoAcids.DEFAULT_INSTANCE);
		// 20 amino acids give 20 * 19 / 2 = 190 pair rates.
		assertEquals(190, amino.getNumParameters());
		assertRowsSumToOne(amino);
		assertRowsSumToOne(new GenralGTR(Nucleotides.DEFAULT_INSTANCE, new double[] { 0.1, 0.2, 0.3, 0.4 }));
	}

	@Test
	public void structurePairMatrix() {
		StructurePairMatrix m = new StructurePairMatrix();
		// each of 18 states changes one of its two tri states (4 ways) or its pairing (1 way)
		assertEquals((18 * 4) / 2 + 9, m.getNumParameters());
		assertEquals("AA -->AG", m.getParameterName(0));
		// State 0 is tri pair (0,0) and state 4 is (1,1), so both tri states would change; 1 is
		// (0,1) unpaired, 9 is (0,0) paired, changing two things, while 10 is (0,1) paired,
		// changing only the pairing.
		assertFalse(m.isValidTranstion(0, 4));
		assertFalse(m.isValidTranstion(1, 9));
		assertTrue(m.isValidTranstion(1, 10));
		// PAL's eigen decomposition needs rates that are not all equal
		for (int i = 0; i < m.getNumParameters(); i++)
			m.setParameter(1 + i / 100.0, i);
		// With the rates set above they run 1.00, 1.01 and so on up to 1.44 over the 45
		// parameters.
		assertRowsSumToOne(m);
		StructureTriType tri = StructureTriType.DEFAULT_INSTANCE;
		assertEquals(1, tri.getState('g'));
		assertEquals('C', tri.getChar(2));
		assertTrue(tri.isUnknownChar('x'));
	}

	@Test
	public void patterns() {
		// Each row is one site, so three sites fall into two patterns and pattern 0 occurs twice.
		Patterns rows = new Patterns(new double[][] { { 1, 0 }, { 0, 1 }, { 1, 0 } });
		assertEquals(2, rows.getNumberPatterns());
		assertArrayEquals(new int[] { 0, 1, 0 }, rows.getSitePatternIndex());
		assertEquals(2, rows.getPatternCount(0));
		// Sites are the pairs (0,0), (0,0), (1,0), (1,1), (0,0), giving three patterns, the first
		// used three times.
		Patterns pairs = new Patterns(new int[] { 0, 0, 1, 1, 0 }, new int[] { 0, 0, 0, 1, 0 });
		assertEquals(3, pairs.getNumberPatterns());
		assertArrayEquals(new int[] { 0, 0, 1, 2, 0 }, pairs.getSitePatternIndex());
		assertEquals(3, pairs.getPatternCount(0));
		assertEquals(1, pairs.getSubPatternAA(1));
		assertEquals(1, pairs.getSubPatternBB(2));
		// Joining a Patterns with itself keeps each site's pattern index.
		Patterns combined = new Patterns(new Patterns[] { rows, rows });
		assertArrayEquals(new int[] { 0, 1, 0 }, combined.getSitePatternIndex());
	}
}
