package beldetia.clustering.jklustor.util;

/**
 * Abstrakt random hozzáférési interfész.
 * @param <E> típusa az elemeknek
 */
public interface RandomAccess<E> {
	
	/** Vissszaadja a hhozzáférhető elemek számát.
	 * @return a hozzáférhető elemek száma
	 */
	public int size();
	
	/**Visszadja az adott helyen található elemet.
	 * @param index a keresett elem helye O(1) időben.
	 * @return az i. elem.
	 */
	public E get(int index);
	
	/**
	 * Visszadja ami első előfordulása az elemnek itt.
	 * @param e keresett elem
	 * @return első előfordulás, vagy -1
	 */
	public int indexOf(E e);

	/** Módosítás-számláló, a párhuzamos módosítás észlelésére.
	 * @return a módosítás-számláló értéke.
	 */
	public int getCC();	
	
	/** Megmondja, hogy a get O(1) e.
	 * @return igaz, ha a get O(1) idejű, egyéb esetben false.
	 */
	public boolean isGetSupported();
}
