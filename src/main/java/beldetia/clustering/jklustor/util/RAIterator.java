package beldetia.clustering.jklustor.util;

import java.util.Iterator;

/**
 * Random Access Iterator Interface
 * @param <E> An element type.
 */
public interface RAIterator<E> extends Iterator<E>,RandomAccess<E> {
	/**
	 * Rewinds to the first element without creating a new iterator.
	 */
	public void reset();
}
