package syvolia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Contains some common utility methods.
 * deepClone does a reflection based deep cloning of objects.
 * castArray allows a object array to be converted into a more specific object array
 */
public final class Util {
	/**
	 * The one random source of the simulations; seed it to repeat a run.
	 */
	public static Random random = new Random();

	/**
	 * These bits are ORed into every mask, so static fields, static final ones among them, are
	 * always skipped, whatever the caller passes; final instance fields are copied.
	 */
	private static final int MininalInaccesableModifers = Modifier.STATIC;

	/**
	 * Deep clones an object. It uses java reflection to clone any objects it
	 * encounters. It can handle cycles in the object graph and skips static
	 * fields.
	 * 
	 * The inaccesableModifers designate what types of Fields not to be cloned.
	 */
	public static Object deepClone(Object o, int inaccesableModifers) {
		// Keys are compared by reference, so equal but distinct objects get separate clones, and a
		// cycle resolves to the clone already made.
		Map map = new IdentityHashMap();
		try {
			return deepReflectClone(o, map, MininalInaccesableModifers
				| inaccesableModifers);
		} catch (RuntimeException e) {
			// Lists the classes of the objects entered so far; the identity map iterates in no set
			// order.
			Iterator iterator = map.keySet().iterator();
			System.err.println("Current Object Stack:");
			while (iterator.hasNext()) {
				System.err.println(iterator.next().getClass().getName());
			}
			throw e;
		}
	}

	public static Object deepClone(Object o) {
		return deepClone(o, MininalInaccesableModifers);
	}

	/**
	 * This Uses a IO based deep clone. This assumes all object are serializable.
	 * Transient state is treated as serialization defines it.
	 */
	public static Object deepCloneIO(Object o) {
		Object clone = null;
		try {
			PipedOutputStream pos = new PipedOutputStream();
			PipedInputStream pis = new PipedInputStream(pos);
			// The output stream must exist before the input stream, because the ObjectInputStream
			// constructor blocks until it reads the header written here.
			ObjectOutputStream oos = new ObjectOutputStream(pos);
			ObjectInputStream ois = new ObjectInputStream(pis);
			CloneReader cr = new CloneReader(ois);
			// The reader runs on its own thread so writeObject cannot block once the pipe buffer
			// fills.
			cr.start();
			try {
				oos.writeObject(o);
				oos.flush();
			} finally {
				// Closing the pipe also ends the reader when writing fails.
				oos.close();
				cr.join();
				ois.close();
			}
			// This is null if the reader thread failed; it printed the error itself.
			clone = cr.getClone();
		} catch (IOException e) {
			e.printStackTrace(System.out);
			throw new RuntimeException(
				"Deep Clones need Seriazable Objects to work:"
					+ o.getClass());
		} catch (InterruptedException ie) {
			ie.printStackTrace(System.out);
		}
		return clone;
	}

	private static final Object deepReflectClone(Object o, Map done,
		int inaccesableModifers) {
		try {
			if (o == null) {
				return null;
			}
			if (done.containsKey(o)) {
				return done.get(o);
			}
			// Arrays are checked before the identity map entry is made, since deepArrayClone
			// registers them itself.
			Class baseClass = o.getClass();
			if (baseClass.isArray()) {
				return deepArrayClone(o, done, inaccesableModifers);
			}
			Object newObject = cloneSpecials(baseClass, o);
			if (newObject != null) {
				done.put(o, newObject);
				return newObject;
			}
			Field[] fields = baseClass.getDeclaredFields();
			ArrayList al = new ArrayList();
			copyInto(al, fields);
			for (Class superClass = baseClass.getSuperclass(); superClass != null; superClass = superClass
				.getSuperclass()) {
				fields = superClass.getDeclaredFields();
				copyInto(al, fields);
			}

			fields = (Field[]) al.toArray(new Field[0]);
			AccessibleObject.setAccessible(fields, true);
			newObject = newInstance(baseClass, o);
			// The clone is registered before its fields are copied, so fields that point back to o
			// resolve to newObject.
			done.put(o, newObject);
			if (newObject == null) {
				// no usable constructor, fall back to serialization
				newObject = deepCloneIO(o);
				// This replaces the null that was put into the map above.
				done.put(o, newObject);
				return newObject;
			}
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				if ((field.getModifiers() & inaccesableModifers) == 0) {
					Object value = field.get(o);
					// A null field keeps whatever value the new instance's constructor gave it.
					if (value == null) {
						continue;
					} else {
						if (!field.getType().isPrimitive()) {
							value = deepReflectClone(value, done,
								inaccesableModifers);
						}
						field.set(newObject, value);
					}
				}
			}
			return newObject;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A non-null result means the type was handled here. Entries go through deepClone with a fresh
	 * identity map, so objects shared between entries, or with the outer graph, are copied
	 * separately. A subclass of HashMap comes back as a plain HashMap.
	 */
	private static final Object cloneSpecials(Class base, Object instance) {
		if (instance instanceof String) {
			return new String((String) instance);
		}
		if (instance instanceof HashMap) {
			HashMap map = new HashMap();
			HashMap source = (HashMap) instance;
			for (Iterator iterator = source.keySet().iterator(); iterator
				.hasNext();) {
				Object key = iterator.next();
				map.put(deepClone(key), deepClone(source.get(key)));
			}
			return map;
		}
		if (instance instanceof LinkedList) {
			try {
				List listToCopy = (List) instance;
				// The LinkedList's own class is instantiated, so a subclass without an accessible
				// no-arg constructor falls through to the null return below.
				List copy = (List) base.newInstance();
				for (Iterator listIterator = listToCopy.iterator(); listIterator
					.hasNext();) {
					copy.add(deepClone(listIterator.next()));

				}
				return copy;
			} catch (Exception e) {
				System.out
					.println("Sorry there was a problem deep copying a List:"
						+ e);
				return null;
			}
		}
		return null;

	}

	/**
	 * Tries a no-arg constructor, then a constructor taking the same class, then a no-arg
	 * deepClone method. Whatever it returns still has its fields overwritten by the caller. It
	 * returns null only if all three fail.
	 */
	private static final Object newInstance(Class baseClass, Object instance) {
		Constructor constructor = null;
		try {
			constructor = baseClass.getDeclaredConstructor(new Class[0]);
			constructor.setAccessible(true);
			return constructor.newInstance(new Object[0]);
		} catch (Exception e) {
			try {
				constructor = baseClass
					.getDeclaredConstructor(new Class[] { baseClass });
				constructor.setAccessible(true);
				return constructor.newInstance(new Object[] { instance });
			} catch (Exception e1) {
				try {
					Method method = baseClass.getDeclaredMethod("deepClone",
						new Class[0]);
					method.setAccessible(true);
					return method.invoke(instance, new Object[0]);
				} catch (Exception e2) {
					return null;
				}
			}
		}
	}

	private static final Object deepArrayClone(Object array, Map done,
		int inaccesableModifers) {
		if (done.containsKey(array)) {
			return done.get(array);
		}

		Class arrayClass = array.getClass();
		Class type = arrayClass.getComponentType();
		// Primitive arrays are copied shallowly, since their elements hold no references.
		if (type.isPrimitive()) {
			Object newArray = null;
			if (type == Integer.TYPE) {
				newArray = ((int[]) array).clone();
			}
			if (type == Double.TYPE) {
				newArray = ((double[]) array).clone();
			}
			if (type == Float.TYPE) {
				newArray = ((float[]) array).clone();
			}
			if (type == Long.TYPE) {
				newArray = ((long[]) array).clone();
			}
			if (type == Short.TYPE) {
				newArray = ((short[]) array).clone();
			}
			if (type == Character.TYPE) {
				newArray = ((char[]) array).clone();
			}
			if (type == Byte.TYPE) {
				newArray = ((byte[]) array).clone();
			}
			if (type == Boolean.TYPE) {
				newArray = ((boolean[]) array).clone();
			}
			done.put(array, newArray);
			return newArray;
		}
		Object[] castArray = (Object[]) array;
		int length = castArray.length;
		Object newArray = Array.newInstance(type, length);
		// The array is registered before its elements are cloned, so an array that contains itself
		// resolves to the copy.
		done.put(array, newArray);
		for (int i = 0; i < length; i++) {
			Object value = castArray[i];
			if (value == null) {
				continue;
			}
			value = deepReflectClone(value, done, inaccesableModifers);
			Array.set(newArray, i, value);
		}
		return newArray;
	}

	private static class CloneReader extends Thread {

		private Object clone;

		private ObjectInputStream ois;

		public CloneReader(ObjectInputStream is) {
			ois = is;
		}

		public Object getClone() {
			return clone;
		}

		public void run() {
			try {
				clone = ois.readObject();
			} catch (IOException e) {
				e.printStackTrace(System.out);
			} catch (ClassNotFoundException ce) {
				ce.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Converts one object array into another. The length of the array remains
	 * the same, only the type of the array changes. Cast array does no checking
	 * of the array items to make sure they would be valid for the new array type.
	 * This variant uses the class of the first element as the new type.
	 * 
	 * @param array the array
	 */
	public static final Object castArray(Object[] array) {
		// An empty input has no element to take a type from. A null first element throws, and a
		// later element of another class makes Array.set throw.
		if (array.length == 0) {
			return new Object[0];
		}
		Class elementClass = array[0].getClass();
		return castArray(array, elementClass);

	}

	public static final Object castArray(Object[] array, Class type) {
		Object newArray = Array.newInstance(type, array.length);
		for (int i = 0; i < array.length; i++) {
			Array.set(newArray, i, array[i]);
		}
		return newArray;
	}

	public static final void copyInto(Collection c, Object[] o) {
		for (int i = 0; i < o.length; i++) {
			c.add(o[i]);
		}
	}

	/**
	 * A binary search get around the lack in defterence in Java among Arrays,
	 * Collections, and Vectors. This method will perform a binary search on any
	 * object array providing a Comparator is given to compare the elements and
	 * the key. It fails if the key is not within the bounds of the array. The
	 * index of the array and key is returned on match, otherwise the negated
	 * last midpoint less one is returned.
	 */
	public static final int binarySearch(Object[] a, Object key, Comparator c) {
		return binarySearch(a, 0, a.length, key, c);
	}

	/**
	 * The array must be sorted by c. Example: with {1,3,5,7} and key 4, the search ends with
	 * start=1, mid=1 and end=2 and returns -2. With key 5 it returns 2.
	 */
	public static final int binarySearch(Object[] a, int from, int to,
		Object key, Comparator c) {
		int start = from;
		int end = to;
		int mid = (to + from) / 2;
		while (end != mid && start != mid) {
			Object midObject = a[mid];
			int comp = c.compare(midObject, key);
			if (comp < 0) {
				start = mid;
				mid = (end + start) / 2;
			} else if (comp > 0) {
				end = mid;
				mid = (end + start) / 2;
			} else {
				return mid;
			}
		}
		if ((end != mid) && (end < to) && (c.compare(a[end], key) == 0)) {
			return end;
		}
		if (c.compare(a[start], key) == 0) {
			return start;
		}
		return -mid - 1;
	}

	public static final double sum(double[] a) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i];
		}
		return s;
	}

	public static final double sum(double[][] a) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			s += sum(a[i]);
		}
		return s;
	}

	public static final long sum(long[] a) {
		long s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i];
		}
		return s;
	}

	public static final long sum(long[][] a) {
		long s = 0;
		for (int i = 0; i < a.length; i++) {
			s += sum(a[i]);
		}
		return s;
	}
	

	public static final long sum(int[] a) {
		// Summing into a long means int totals don't wrap. For example, two values of
		// Integer.MAX_VALUE give 4294967294.
		long s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i];
		}
		return s;
	}

	public static final long sum(int[][] a) {
		long s = 0;
		for (int i = 0; i < a.length; i++) {
			s += sum(a[i]);
		}
		return s;
	}

	public static void main(String[] args) {
	}

	/**
	 * Returns the unboxed double array from a list of boxed Number objects
	 */
	public static double[] unboxToDouble(Collection events){
		// The array is sized once from size(). Every element must be a non-null Number, or the
		// cast or the call throws.
		double[] array = new double[events.size()];
		Iterator iterator = events.iterator();
		int count = 0;
		while (iterator.hasNext()){
			array[count] = ((Number)iterator.next()).doubleValue();
			count++;
		}
		return array;		
	}

	/**
	 * Returns the unboxed int array from a list of boxed Number objects
	 */
	public static int[] unboxToInteger(Collection events){
		int[] array = new int[events.size()];
		Iterator iterator = events.iterator();
		int count = 0;
		while (iterator.hasNext()){
			array[count] = ((Number)iterator.next()).intValue();
			count++;
		}
		return array;		
	}	
}
