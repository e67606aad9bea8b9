package syvolia.bio;

import pal.datatype.SimpleDataType;

/**
 * A pair of StructureTriType states and a paired flag: 3 x 3 x 2 = 18 states. State s holds the
 * tri states (s % 9) / 3 and s % 3, and is paired from 9 up. States are written 'A' to 'R'; any
 * other character is unknown.
 */
public class StructurePair extends SimpleDataType {

	public static final StructurePair DEFAULT_INSTANCE = new StructurePair();

	private static final String STATE_CHARS = "ABCDEFGHIJKLMNOPQR";

	public int getNumStates() {
		return 18;
	}

	public int[] getStatePair(int state) {
		return new int[] { (state % 9) / 3, state % 3 };
	}

	public boolean isPaired(int state) {
		return state >= 9;
	}

	/**
	 * The two tri characters, with a '*' when paired, e.g. "AG" and "AG*".
	 */
	public String getPairString(int state) {
		int[] pair = getStatePair(state);
		StructureTriType tri = StructureTriType.DEFAULT_INSTANCE;
		return "" + tri.getChar(pair[0]) + tri.getChar(pair[1]) + (isPaired(state) ? "*" : "");
	}

	protected int getStateImpl(char c) {
		int state = STATE_CHARS.indexOf(Character.toUpperCase(c));
		return state < 0 ? getNumStates() : state;
	}

	protected char getCharImpl(int state) {
		return isUnknownStateImpl(state) ? '?' : STATE_CHARS.charAt(state);
	}

	public String getDescription() {
		return "Structure Pair";
	}

	public int getTypeID() {
		return 0x2B;
	}

	protected boolean isUnknownStateImpl(int state) {
		return state < 0 || state >= getNumStates();
	}
}
