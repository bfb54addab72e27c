package beldetia.clustering.jklustor.util;

import beldetia.calculations.clean.Optimization;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * Ähnlich mint a @see SimpleRAIterator, de úgy, hogy valójában itt nem
 * létezik random access, hanem annak szimulációja történik.
 * @param <E> Az elemek típusa.
 */
public class SimpleRAIterateAccess<E> implements RAIterator<E> {

	/**
	 * Streams from base while i is -1. After size() it serves from cache, and rc (elements
	 * returned so far) sets where the cached position resumes.
	 */
	IterateAccess<E> base;
	int ccexp;
	Vector<E> cache = null;
	E nextE = null;
	boolean lastReached = false;
	// i pozíció. Ha -1, akkor az azt jelenti, hogy még nem történt size, csak
	// iteráltunk végig.
	int i = -1;
	// return count
	int rc = 0;

	/**
	 * ccexp must be set before size(), which checks it. With a comparator, size() fills the cache
	 * and the cache is sorted with comp.
	 */
	public SimpleRAIterateAccess(IterateAccess<E> base, final Comparator<E> comp) {
		this.base = base;
		ccexp = base.getCC();

		if (comp != null && size() > 0) {
			final Vector<E> cf = cache;
			Optimization.quickSort(0, cf.size() - 1, new Optimization.Sortable() {

                                @Override
				public boolean isGreater(int i, int j) {
					return comp.isGreater(cf.get(i), cf.get(j));
				}

                                @Override
				public void swap(int i, int j) {
					E tmp = cf.get(i);
					cf.setElementAt(cf.get(j), i);
					cf.setElementAt(tmp, j);
				}
			});
		}
	}

	public SimpleRAIterateAccess(IterateAccess<E> base) {
		this(base, null);
	}

	void checkCC() {
		if (base.getCC() != ccexp) {
			throw new ConcurrentModificationException();
		}
	}

        @Override
	public void reset() {
		checkCC();
		// In cached mode only the position rewinds; in streaming mode base restarts and the
		// lookahead and the return count are dropped.
		if (i != -1) {
			i = 0;
		} else {
			base.reset();
			nextE = null;
			lastReached = false;
			rc = 0;
		}
	}

        @Override
	public boolean hasNext() {
		checkCC();
		if (i != -1) {
			return i < cache.size();
		} else {
			if (lastReached) {
				return false;
			}
			// One-element lookahead kept in nextE, so hasNext can be called repeatedly. A null
			// from base marks the end, so null elements cannot pass through.
			if (nextE == null) {
				nextE = base.fetchNext();
			}
			if (nextE == null) {
				lastReached = true;
			}
			return nextE != null;
		}
	}

        @Override
	public E next() {
		checkCC();
		if (!hasNext()) {
			throw new IndexOutOfBoundsException();
		}

		if (i != -1) {
			return cache.get(i++);
		} else {

			if (nextE == null) {
				throw new UnsupportedOperationException();
			}

			E ret = nextE;
			nextE = null;
			rc++;
			return ret;
		}

	}

        @Override
	public void remove() {
		throw new UnsupportedOperationException("Not supported.");
	}

        @Override
	public int size() {
		checkCC();
		if (i != -1) {
			return cache.size();
		}

		// create cache
		base.reset();
		cache = new Vector<E>();
		while (true) {
			E n = base.fetchNext();
			if (n == null) {
				break;
			}
			cache.add(n);
		}

		// Resumes the cached position after the elements already returned while streaming.
		i = rc;

		return cache.size();
	}

        @Override
	public E get(int index) {
		checkCC();
		if (index > size()) {
			throw new IndexOutOfBoundsException();
		}
		return cache.get(index);
	}

        @Override
	public int getCC() {
		checkCC();
		return base.getCC();
	}

        @Override
	public int indexOf(E e) {
		checkCC();
		int s = size();
		// slow but works this way
		for (int ii = 0; ii < s; ii++) {
			// Compares by reference identity, not equals.
			if (e == get(ii)) {
				return ii;
			}
		}
		throw new IndexOutOfBoundsException();
	}

        @Override
	public boolean isGetSupported() {
		return true;
	}
}
