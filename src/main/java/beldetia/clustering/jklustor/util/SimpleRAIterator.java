package beldetia.clustering.jklustor.util;

import java.util.ConcurrentModificationException;

/**
 * Egyszerű random accessel rendelkező iterátor. Van igazi index alapú
 * hozzáférés, azonban O(n) idejű elemek felsorolása.
 * @param <E> Az elemek típusa.
 */
public class SimpleRAIterator<E> implements RAIterator<E> {

    int ccexp;
    int nextToReturn;
    RandomAccess<E> base;

    /**
     * Snapshot of base's modification counter; checked calls throw once base changes.
     */
    public SimpleRAIterator(RandomAccess<E> base) {
        ccexp = base.getCC();
        this.base = base;
        nextToReturn = 0;
    }

    void checkCC() {
        if (ccexp != base.getCC()) {
            throw new ConcurrentModificationException();
        }
    }

    public void reset() {
        checkCC();
        nextToReturn = 0;
    }

    public boolean hasNext() {
        checkCC();
        return nextToReturn < base.size();
    }

    /**
     * Returns null at the end instead of throwing.
     */
    public E next() {
        if (hasNext()) {
            return base.get(nextToReturn++);
        }
        return null;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int size() {
        checkCC();
        return base.size();
    }

    public E get(int index) {
        return base.get(index);
    }

    public int getCC() {
        return base.getCC();
    }

    public int indexOf(E e) {
        return base.indexOf(e);
    }

    /**
     * This method is a "brute force" indexOf method to be used by classes which
     * implements RandomAccess but does not supports indexOf.
     */
    public static <E> int naiveIndexOf(RandomAccess<E> base, E e) {
        // Matches by reference identity, and throws IndexOutOfBoundsException instead of returning
        // -1 when e is absent.
        for (int i = 0; i < base.size(); i++) {
            if (base.get(i) == e) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public boolean isGetSupported() {
        return true;
    }
}
