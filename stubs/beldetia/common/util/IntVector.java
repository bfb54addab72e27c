// Stand-in for the maker's growable list of primitive ints.
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {

    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        data = new int[Math.max(1, capacity)];
    }

    public void add(int v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = v;
    }

    /** Inserts v at position i, shifting the later elements up. */
    public void add(int i, int v) {
        add(v);
        System.arraycopy(data, i, data, i + 1, size - 1 - i);
        data[i] = v;
    }

    public int get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public void set(int i, int v) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        data[i] = v;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
