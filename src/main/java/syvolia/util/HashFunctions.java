package syvolia.util;

import java.util.Arrays;

/**
 * Hash codes of arrays, equal for arrays with equal elements.
 */
public final class HashFunctions {

	public static long hashLong(long[] a) {
		return Arrays.hashCode(a);
	}

	/**
	 * Combines the elements' own hash codes in order.
	 */
	public static int arrayHashCode(Object[] a) {
		return Arrays.hashCode(a);
	}
}
