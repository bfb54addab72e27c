package beldetia.clustering.jklustor.util;

/**
 * Only answers whether the first argument is strictly greater; there is no separate equality
 * result.
 */
public interface Comparator<T> {

    /**
     * Összehasonlítja az első és a második tagot egymáshoz valamilyen konkrét elv
     * mentén és eldönti, hogy az első nagyobb-e mint a második.
     *
     * @param t1 Az összehasonlítandó e1.
     * @param t2 Az összehasonlítandó e2.
     * @return A visszatérési érték igaz, ha az első nagyobb a második lesz.
     */
    public boolean isGreater(T t1,T t2);

}
