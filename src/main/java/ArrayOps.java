import java.util.Random;

/**
 * Static helpers over int lists and plain arrays. A list is an int[][]: [0][0] holds the size and
 * [1] the elements, so a list can grow in place while callers keep the same reference.
 */
public final class ArrayOps {

	private ArrayOps() {
	}

	public static int[][] newList() {
		// The size slot starts at 0 and there is room for 16 elements before ensureCapacity has to
		// grow the backing array.
		return new int[][] { new int[1], new int[16] };
	}

	/** A list of count zeros, e.g. a hand whose cards are not known. */
	public static int[][] blankList(int count) {
		int[][] list = newList();
		setSize(list, count);
		return list;
	}

	public static int size(int[][] list) {
		return list[0][0];
	}

	/** The backing array; only the first size(list) entries are in use. */
	public static int[] elements(int[][] list) {
		return list[1];
	}

	/** A copy of the elements, exactly size(list) long. */
	public static int[] listCodes(int[][] list) {
		int[] codes = new int[list[0][0]];
		System.arraycopy(list[1], 0, codes, 0, codes.length);
		return codes;
	}

	private static void ensureCapacity(int[][] list, int capacity) {
		if (list[1].length < capacity) {
			// Grows to whichever is larger, the capacity asked for or twice the old length. A full
			// list of 16 that takes one more element gets 32 slots. Only the first size entries
			// are copied.
			int[] grown = new int[Math.max(capacity, list[1].length << 1)];
			System.arraycopy(list[1], 0, grown, 0, list[0][0]);
			list[1] = grown;
		}
	}

	/** Sets the size; new entries are 0. */
	public static void setSize(int[][] list, int size) {
		ensureCapacity(list, size);
		// Entries between the old and new size are zeroed, because a list that shrank and grows
		// again would otherwise show its old values. Shrinking keeps the backing array as it is.
		for (int i = list[0][0]; i < size; i++) {
			list[1][i] = 0;
		}
		list[0][0] = size;
	}

	public static void clear(int[][] list) {
		list[0][0] = 0;
	}

	// A negative index counts from the end: -1 is the last element.
	private static int position(int[][] list, int index) {
		// With size 5, index -1 gives 4 and -5 gives 0. An index below -size stays negative, so
		// the array access throws.
		return index < 0 ? list[0][0] + index : index;
	}

	public static int get(int[][] list, int index) {
		return list[1][position(list, index)];
	}

	public static void set(int[][] list, int index, int value) {
		list[1][position(list, index)] = value;
	}

	public static void add(int[][] list, int value) {
		ensureCapacity(list, list[0][0] + 1);
		list[1][list[0][0]++] = value;
	}

	public static void insert(int[][] list, int index, int value) {
		// Here index counts only from the front, because position is not applied. It must lie
		// between 0 and size.
		int size = list[0][0];
		ensureCapacity(list, size + 1);
		System.arraycopy(list[1], index, list[1], index + 1, size - index);
		list[1][index] = value;
		list[0][0] = size + 1;
	}

	/** Removes the element at index and returns it. */
	public static int removeAt(int[][] list, int index) {
		int pos = position(list, index);
		int value = list[1][pos];
		// Shifts the tail down by one. The old last value stays in the backing array, beyond the
		// new size.
		System.arraycopy(list[1], pos + 1, list[1], pos, list[0][0] - pos - 1);
		list[0][0]--;
		return value;
	}

	/** Removes the first element equal to value; nothing happens when there is none. */
	public static void remove(int[][] list, int value) {
		int index = indexOf(list, 0, value);
		if (index >= 0) {
			removeAt(list, index);
		}
	}

	/** Removes a random element and returns it. */
	public static int pick(int[][] list) {
		// Masking clears the sign bit, so the remainder is never negative. An empty list divides
		// by zero and throws ArithmeticException.
		return removeAt(list, (DealTemplate.random.nextInt() & 0x7fffffff) % list[0][0]);
	}

	public static int indexOf(int[][] list, int from, int value) {
		// A mask of -1 keeps every bit, which makes this a plain equality test.
		return indexOfMasked(list, from, value, -1);
	}

	/** The first index at or after from whose element masked with mask equals value, or -1. */
	public static int indexOfMasked(int[][] list, int from, int value, int mask) {
		int size = list[0][0];
		int[] data = list[1];
		for (int i = from; i < size; i++) {
			if ((data[i] & mask) == value) {
				return i;
			}
		}
		return -1;
	}

	/** How many elements masked with mask equal value. */
	public static int countIn(int[][] list, int value, int mask) {
		int count = 0;
		int size = list[0][0];
		for (int i = 0; i < size; i++) {
			if ((list[1][i] & mask) == value) {
				count++;
			}
		}
		return count;
	}

	/** Moves every element of from whose masked value equals value to the end of to. */
	public static void assign(int[][] from, int[][] to, int value, int mask) {
		int i = 0;
		// The size is read again each round because removeAt shrinks it. i does not advance after
		// a removal, since the next element has moved into slot i.
		while (i < from[0][0]) {
			if ((from[1][i] & mask) == value) {
				add(to, removeAt(from, i));
			} else {
				i++;
			}
		}
	}

	/** Copies the list source into the list target. */
	public static void copy(int[][] source, int[][] target) {
		int size = source[0][0];
		ensureCapacity(target, size);
		System.arraycopy(source[1], 0, target[1], 0, size);
		target[0][0] = size;
	}

	/** Makes the list target hold the values. */
	public static void copy(int[][] target, int[] values) {
		ensureCapacity(target, values.length);
		System.arraycopy(values, 0, target[1], 0, values.length);
		target[0][0] = values.length;
	}

	public static void fill(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static void fill(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static void fill(boolean[] array, boolean value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int sum(int[] array) {
		int total = 0;
		for (int i = 0; i < array.length; i++) {
			total += array[i];
		}
		return total;
	}

	/** The index of the largest value, the first one on a tie. */
	public static int indexOfMax(int[] array) {
		// An empty array also gives 0.
		int best = 0;
		for (int i = 1; i < array.length; i++) {
			if (array[i] > array[best]) {
				best = i;
			}
		}
		return best;
	}

	/** Brings value into 0 to range - 1, wrapping round in both directions. */
	public static int wrap(int value, int range) {
		if (range <= 0) {
			return 0;
		}
		// value -1 with range 5 gives -1 % 5 = -1, and adding 5 gives 4. A range of 0 or less
		// gives 0 without dividing.
		int result = value % range;
		return result < 0 ? result + range : result;
	}

	/** The decimal characters of value, with a leading '-' when negative, or '+' when positive and signed. */
	public static char[] digits(int value, boolean signed) {
		String text = Integer.toString(value);
		if (signed && value > 0) {
			text = "+" + text;
		}
		return text.toCharArray();
	}

	/** Whole pixels to 19.13 fixed point. */
	public static int toFixed(int value) {
		// The low 13 bits hold the fraction, so 1 pixel is 8192 and 3 pixels are 24576.
		return value << 13;
	}

	/** 19.13 fixed point to whole pixels, rounding down. */
	public static int fromFixed(int value) {
		// The arithmetic shift rounds towards minus infinity, so -1 (just below zero) gives -1,
		// not 0.
		return value >> 13;
	}

	/** Shuffles array[from] to array[to - 1]. */
	public static void shuffle(int[] array, Random random, int from, int to) {
		// For each i from the top, j is drawn from from to i inclusive. A range shorter than two
		// elements is left unchanged.
		for (int i = to - 1; i > from; i--) {
			int j = from + (random.nextInt() & 0x7fffffff) % (i - from + 1);
			int t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}

	/** Sorts array[low] to array[high] ascending; both bounds are inclusive. */
	public static void sort(int[] array, int low, int high) {
		// Insertion sort, which is stable. When high <= low nothing moves.
		for (int i = low + 1; i <= high; i++) {
			int value = array[i];
			int j = i - 1;
			while (j >= low && array[j] > value) {
				array[j + 1] = array[j];
				j--;
			}
			array[j + 1] = value;
		}
	}

	/**
	 * Sorts keys[low] to keys[high] ascending (bounds inclusive) and moves the entries of indices
	 * along with them. Equal keys keep their order.
	 */
	public static void sortWithIndices(int[] keys, int[] indices, int low, int high) {
		for (int i = low + 1; i <= high; i++) {
			int key = keys[i];
			int index = indices[i];
			int j = i - 1;
			while (j >= low && keys[j] > key) {
				keys[j + 1] = keys[j];
				indices[j + 1] = indices[j];
				j--;
			}
			keys[j + 1] = key;
			indices[j + 1] = index;
		}
	}
}
