/*
 * Rate matrix over the StructurePair states in which each allowed one-step change between two
 * states is a free rate parameter. initIndexsAndRate lists the allowed (row, col) pairs, and
 * rebuildRateMatrix writes parameter i to rate[rowIndex[i]][coloumIndex[i]]. The two index arrays
 * must therefore exist before parameters are counted, named or applied.
 */
package syvolia.bio;

import java.io.PrintWriter;
import java.util.ArrayList;

import pal.substmodel.AbstractRateMatrix;

public class StructurePairMatrix extends AbstractRateMatrix {
	
	private int[] rowIndex;
	
	private int[] coloumIndex;
		
	private StructurePair dataType = StructurePair.DEFAULT_INSTANCE;
	
	public StructurePairMatrix(){
		super(StructurePair.DEFAULT_INSTANCE.getNumStates());
		
		// Uniform frequencies: with k states, each gets 1/k.
		double[] freq = new double[dataType.getNumStates()];
		for (int i = 0; i < freq.length; i++) {
			freq[i] = 1.0/freq.length;			
		}
		
		setFrequencies(freq);
		setDataType(dataType);
		initIndexsAndRate();

		// Parameter 0 starts at its default of 1; every parameter is bounded by 0 and 1E8.
		setParameter(getDefaultValue(0), 0);
	}
	
	public StructurePairMatrix(double[] freq){
		this();
		setFrequencies(freq);
		initIndexsAndRate();
	}
	
	private void initIndexsAndRate(){
		int states = dataType.getNumStates();
		ArrayList rowIndexList = new ArrayList();
		ArrayList colIndexList = new ArrayList();
		for (int row = 0; row < states; row++) {
			// col starts at row, so each unordered pair is tested once and parameters follow
			// row-major order.
			for (int col = row; col < states; col++) {
				if(isValidTranstion(row,col)){
					rowIndexList.add(new Integer(row));
					colIndexList.add(new Integer(col));
 				}				
			}
		}
		
		
		rowIndex = new int[rowIndexList.size()];
		coloumIndex = new int[colIndexList.size()];
		
		for (int i = 0; i < rowIndexList.size(); i++) {
			rowIndex[i] =((Integer) rowIndexList.get(i)).intValue();
			coloumIndex[i] =((Integer) colIndexList.get(i)).intValue();
		}
	}
	
	/**
	 * Allows a change of exactly one component with the paired flag kept, or a change of the flag
	 * alone with both components kept. It rejects a change of both components, a flag change
	 * together with a component change, and no change at all.
	 */
	public boolean isValidTranstion (int from, int to){
		int[] rowStates = dataType.getStatePair(from);
		boolean rowPaired = dataType.isPaired(from);
		
		int[] colStates = dataType.getStatePair(to);
		boolean colPaired = dataType.isPaired(to);
		
		if(rowStates[0] != colStates[0] && rowStates[1] != colStates[1])
			return false;
		
		if(rowPaired != colPaired && (rowStates[0] != colStates[0] || rowStates[1] != colStates[1]))
			return false;
		
		if(rowPaired == colPaired && rowStates[0] == colStates[0] && rowStates[1] == colStates[1])
			return false;
		
		return true;
	}

	public int getModelID() {
		return -1;
	}

	public String getUniqueName() {
		return "The big sturture cahoole";
	}

	public String getParameterName(int i) {
		int from = getRowIndex(i);
		int to = getColoumIndex(i);
		return dataType.getPairString(from)+" -->"+dataType.getPairString(to); 
	}

	public void report(PrintWriter out) {
		out.println("Get matt to fix it");
	}

	public int getNumParameters() {
		return rowIndex.length;
	}

	public void setParameterSE(double paramSE, int n) {		
	}

	public double getLowerLimit(int n) {
		return 0;
	}

	public double getUpperLimit(int n) {
		return 1E8;
	}

	public double getDefaultValue(int n) {
		return 1;
	}
	
	private int getColoumIndex(int n){
		return coloumIndex[n];
	}
	
	private int getRowIndex(int n){
		return rowIndex[n];
	}
	
	/**
	 * Only the listed cells are written; all other cells keep whatever rate already holds.
	 */
	protected void rebuildRateMatrix(double[][] rate, double[] parameters) {
		for (int i = 0; i < parameters.length; i++){
			rate[getRowIndex(i)][getColoumIndex(i)] = parameters[i]; 
		}
	}

}
