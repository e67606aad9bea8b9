/*
 * Tests the static helpers in Util: deep cloning by two routes, array casting, binary search with
 * a comparator, widening sums and unboxing of lists of numbers.
 */
package syvolia.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;

public class UtilTest {

	private static final Comparator order = new Comparator() {
		public int compare(Object a, Object b) {
			return ((Integer) a).compareTo((Integer) b);
		}
	};

	/**
	 * The class has both a no-argument constructor that sets 0 and a final field. A clone that
	 * still holds 7 therefore shows that the field value was carried over.
	 */
	private static class Final {
		private final int value;

		Final() {
			value = 0;
		}

		Final(int value) {
			this.value = value;
		}
	}

	@Test
	public void deepClones() {
		// The array holds itself, so the clone must point its first slot back at the copy rather
		// than at the source.
		Object[] cycle = new Object[2];
		cycle[0] = cycle;
		cycle[1] = new LinkedList(Arrays.asList("x"));
		Object[] copy = (Object[]) Util.deepClone(cycle);
		assertNotSame(cycle, copy);
		assertSame(copy, copy[0]);
		assertNotSame(cycle[1], copy[1]);
		assertEquals(cycle[1], copy[1]);

		HashMap map = new HashMap();
		map.put("k", new int[] { 1, 2 });
		HashMap mapCopy = (HashMap) Util.deepClone(map);
		assertNotSame(map.get("k"), mapCopy.get("k"));
		assertArrayEquals((int[]) map.get("k"), (int[]) mapCopy.get("k"));

		// final instance fields are copied too
		assertEquals(7, ((Final) Util.deepClone(new Final(7))).value);

		// The second cloning route is checked only for equal content.
		HashMap io = (HashMap) Util.deepCloneIO(map);
		assertArrayEquals((int[]) map.get("k"), (int[]) io.get("k"));
	}

	@Test
	public void castArrays() {
		// The result is expected to be a String[], typed by its elements, and an empty input still
		// casts to Object[].
		String[] s = (String[]) Util.castArray(new Object[] { "a", "b" });
		assertEquals("b", s[1]);
		assertEquals(0, ((Object[]) Util.castArray(new Object[0])).length);
	}

	@Test
	public void binarySearch() {
		Integer[] a = { 1, 3, 5, 7 };
		assertEquals(2, Util.binarySearch(a, 5, order));
		assertEquals(0, Util.binarySearch(a, 1, order));
		assertEquals(3, Util.binarySearch(a, 7, order));
		// A missing key returns -(insertion point)-1: 4 would go at index 1, giving -2, and 0 at
		// index 0, giving -1.
		assertEquals(-2, Util.binarySearch(a, 4, order));
		assertEquals(-1, Util.binarySearch(a, 0, order));
		assertEquals(0, Util.binarySearch(new Integer[] { 5 }, 5, order));
	}

	@Test
	public void sumsAndUnboxing() {
		// The int sum is returned as a long, so 2 * 2147483647 = 4294967294 does not overflow.
		assertEquals(4294967294L, Util.sum(new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE }));
		assertEquals(10L, Util.sum(new long[][] { { 1, 2 }, { 3, 4 } }));
		assertEquals(1.5, Util.sum(new double[][] { { 0.5 }, { 1.0 } }), 0);
		assertArrayEquals(new double[] { 1, 2.5 }, Util.unboxToDouble(Arrays.asList(1, 2.5)), 0);
		// 1.9 is truncated to 1 and 2L is narrowed to 2.
		assertArrayEquals(new int[] { 1, 2 }, Util.unboxToInteger(Arrays.asList(1.9, 2L)));
	}
}
