/*
 * Describes one entity property: type, name, bit count and index.
 */
package beldetia.clustering.jklustor.backend;

public interface EPropDesc {

    PropertyTypes getType();

    String getName();

    int getBitSetBitCount();

    int getPropertyIndex();
}
