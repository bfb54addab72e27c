package beldetia.clustering.jklustor.util;

public interface IterateAccess<E> {
	/** Módosítás-számláló, a párhuzamos módosítás észlelésére.
	 * @return a módosítás-számláló értéke.
	 */
	public int getCC();

	/**
	 * Returns the next element; callers treat null as the end.
	 */
	public E fetchNext();

	public void reset();
}
