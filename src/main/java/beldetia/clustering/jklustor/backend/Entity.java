/*
 * One indexed item in a store, with access to its properties.
 */
package beldetia.clustering.jklustor.backend;

public interface Entity {

    EntityStore<?> getStore();

    int getIndex();

    void releaseEntity();
    
    EntityProperties properties();
    
    FlatProperties flatProperties();
}
