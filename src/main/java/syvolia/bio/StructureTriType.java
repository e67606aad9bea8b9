/*
 * Three-state data type that codes A, G and C as 0, 1 and 2; '?' and any other character map to 3,
 * which isUnknownStateImpl reports as unknown, and getCharImpl turns any state outside 0 to 2 into
 * '?'.
 */
package syvolia.bio;

import pal.datatype.SimpleDataType;

public class StructureTriType extends SimpleDataType {
	
	private static final long serialVersionUID = -5498553412914450924L;
	
	public static final StructureTriType DEFAULT_INSTANCE = new StructureTriType();
		
	public int getNumStates() {
		return 3;
	}

	public int getStateImpl(char c) {
		switch (c) {
			case 'A':
			case 'a':
				return 0;
			case 'G':
			case 'g':
				return 1;
			case 'C':
			case 'c':
				return 2;
			case '?':
				return 3;
			
		}
		
		return 3;
	}

	public char getCharImpl(int state) {
		switch (state) {
			case 0:
				return 'A';
			case 1:
				return 'G';
			case 2:
				return 'C';
			case 3:
				return '?';
		}
		return '?';
	}

	public String getDescription() {
		return "2nary Structure";
	}

	public int getTypeID() {
		return 0x2A;
	}

	protected boolean isUnknownStateImpl(int state) {
		if(state>=0 && state < 3)
			return false;
		
		return true;
	}

}
