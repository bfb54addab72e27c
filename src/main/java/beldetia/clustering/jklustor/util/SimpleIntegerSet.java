/*
 * Keeps an insertion-ordered list of ints in one array whose first two slots hold the element
 * count and a modification counter, with elements from slot 2 on. ensureCapacity allocates the
 * array lazily and is called before anything is stored; until then size is 0 and the counter reads
 * -1. Each change bumps the counter, and the iterator compares it to detect changes made outside
 * its own remove. Lookups and removals are linear scans or shifts, and add does not reject
 * duplicates.
 */
package beldetia.clustering.jklustor.util;

import beldetia.marvin.modelling.util.ArrayUtils;

import java.util.ConcurrentModificationException;

public class SimpleIntegerSet implements IntegerSet {

    /**
     * Slot IDX_SIZE holds the count and slot IDX_MODCC the counter; slots past the count may hold
     * leftover values from removals.
     */
    public int[] storage = null;
    private static final int IDX_SIZE = 0;
    private static final int IDX_MODCC = 1;
    private static final int IDX_FIRSTITEM = 2;

    public SimpleIntegerSet() {
    }

    /**
     * Preallocates through ensureCapacity so the first adds need not grow the array.
     */
    public SimpleIntegerSet(int initialSize, int initialRange) {
        this();
        ensureCapacity(initialSize, initialRange);
    }

    public int size() {
        if (storage == null) {
            return 0;
        }
        return storage[IDX_SIZE];
    }

    /**
     * Reads -1 before allocation, so an iterator made on a never-used set fails after the first
     * add, which leaves the counter at 1.
     */
    private int getCC() {
        if (storage == null) {
            return -1;
        }
        return storage[IDX_MODCC];
    }

    /**
     * Only reached after storage exists: every caller either allocates first or exits early when
     * the set is empty.
     */
    private int incCC() {
        if (storage == null) {
            throw new NullPointerException();
        }
        storage[IDX_MODCC]++;
        return storage[IDX_MODCC];
    }

    /**
     * Requesting room for one item guarantees a free slot; the value is appended even when already
     * present.
     */
    public void add(int value) {
        ensureCapacity(1, value);
        storage[IDX_FIRSTITEM + (storage[IDX_SIZE]++)] = value;
        incCC();
    }

    public int get(int index) {
        if (index >= 0 && index < size()) {
            return storage[index + IDX_FIRSTITEM];
        }
        throw new IndexOutOfBoundsException("" + index);
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Shifts the tail left by one to keep order; e.g. [4,7,9] with index 0 copies two items and
     * becomes [7,9].
     */
    public void removeElementAt(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(
                storage, index + IDX_FIRSTITEM + 1,
                storage, index + IDX_FIRSTITEM,
                size() - index - 1);
        storage[IDX_SIZE]--;
        incCC();
    }

    public boolean remove(int value) {
        int idx = indexOf(value);
        if (idx < 0) {
            return false;
        }
        removeElementAt(idx);
        return true;
    }

    /**
     * On an empty set get throws IndexOutOfBoundsException before anything is changed; removeLast
     * behaves the same.
     */
    public int removeFirst() {
        int ret = get(0);
        removeElementAt(0);
        return ret;
    }

    public int removeLast() {
        int ret = get(size() - 1);
        removeElementAt(size() - 1);
        return ret;
    }

    /**
     * The iterator captures the modification counter at creation and after its own remove.
     * nextInteger, hasNext and remove throw ConcurrentModificationException once the counter differs.
     */
    public IntegerIterator iterator() {
        // The iterator keeps a cursor, the index last returned for remove, and the counter value
        // it expects.
        return new IntegerIterator() {

            int lastRetIndex = -1;
            int nextToRet = 0;
            int cc = getCC();

            private void checkCC() {
                if (getCC() != cc) {
                    throw new ConcurrentModificationException();
                }
            }

            public int nextInteger() {
                checkCC();
                if (nextToRet >= size()) {
                    throw new IndexOutOfBoundsException();
                }
                lastRetIndex = nextToRet;
                return get(nextToRet++);
            }

            public boolean hasNext() {
                checkCC();
                return nextToRet < size();
            }

            public void remove() {
                checkCC();
                if (lastRetIndex == -1) {
                    throw new IndexOutOfBoundsException();
                }
                removeElementAt(lastRetIndex);
                // Re-reads the counter so this iterator's own removal does not count as an outside
                // change.
                cc = getCC();
                // The removal shifted later elements left; e.g. over [4,7,9], after 4 is returned
                // and removed the cursor goes back to 0 and the next call returns 7.
                nextToRet--;
                // Cleared so a second remove without a new next throws.
                lastRetIndex = -1;
            }

            public Integer next() {
                checkCC();
                return nextInteger();
            }
        };
    }

    public int indexOf(int value) {
        for (int i = 0; i < size(); i++) {
            if (storage[i + IDX_FIRSTITEM] == value) {
                return i;
            }
        }
        return -1;
    }

    public int[] toIntArray() {
        int[] ret = new int[size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = get(i);
        }
        return ret;
    }

    /**
     * Passes the whole backing array, header slots and unused capacity included, to
     * ArrayUtils.sel.
     */
    public String dump() {
        if (storage == null) {
            return "Storage: null";
        }
        return "Storage: " + ArrayUtils.sel(storage);
    }

    /**
     * Adds interval of integers. Interval bounds are both inclusive [low,high]
     * @throws UnsupportedOperationException - when set contains integers within the interval
     */
    public void addInterval(int lowest, int highest) {
        // A reversed interval throws before anything is reserved or changed.
        if (lowest > highest) {
            throw new IndexOutOfBoundsException();
        }

        // FIXME this is by linearity with size
        ensureCapacity(highest - lowest + 1, highest);
        incCC();
        // Any existing element inside the interval makes the call throw
        // UnsupportedOperationException before new values are appended.
        for (int i = 0; i < size(); i++) {
            int xi = get(i);
            if (xi >= lowest && xi <= highest) {
                throw new UnsupportedOperationException();
            }
        }

        // Appends ascending values after the existing ones; e.g. [1] with addInterval(3, 5)
        // becomes [1,3,4,5].
        for (int i = lowest; i <= highest; i++) {
            storage[IDX_FIRSTITEM + (storage[IDX_SIZE]++)] = i;
        }
    }

    public void ensureCapacity(int itemCount, int itemRange) {
        if (storage == null) {
            // A new int array is zero-filled, so the count and counter start at 0; at least five
            // item slots are reserved.
            storage = new int[Math.max(5, itemCount) + IDX_FIRSTITEM];
        }

        // Grows when the free slots do not exceed the request; e.g. length 7 holding 4 items and
        // asked for 1 gets length max(4+2+10, 7*1.1 = 7) = 16.
        if (storage.length - IDX_FIRSTITEM <= storage[IDX_SIZE] + itemCount) {
            // need more space
            int newItemCount = Math.max(10, itemCount);
            int newLengthC1 = (storage[IDX_SIZE] + IDX_FIRSTITEM) + newItemCount;
            int newLengthC2 = (int) (storage.length * 1.1);
            int newLength = Math.max(newLengthC1, newLengthC2);
            int[] news = new int[newLength];
            System.arraycopy(storage, 0, news, 0, storage.length);
            storage = news;
        }
    }

    public int max() {
        
        // An empty set reports 0, the same as a set whose largest element is 0.
        if (this.size() == 0) {
            return 0;
        }

        int ret = get(0);
        for (int i = 1; i < size(); i++) {
            if (get(i) > ret) {
                ret = get(i);
            }
        }
        return ret;
    }

    /**
     * Resets only the count, so capacity is kept; a never-allocated set returns without touching
     * the counter.
     */
    public void removeAll() {
        if (storage == null) {
            return;
        }
        incCC();
        storage[IDX_SIZE] = 0;
    }
}
