/*
 * Iterable property values of one entity, looked up by descriptor, name, or type with index.
 */
package beldetia.clustering.jklustor.backend;

public interface EntityProperties extends Iterable<EPropValue> {

    int indexOfEntity();

    EPropValue getProperty(EPropDesc pd);

    EPropValue getProperty(String pname);

    EPropValue getProperty(PropertyTypes type, int indexOfProperty);

    StoreProperties getMetaProperties();
}
