/*
 * Holds entities by index together with a schema of named properties split by type: int, double,
 * string, object and bit set. Properties are added in batches, one name array per type, and
 * lookups map names to indices or types, singly or for arrays.
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.RAIterator;

public interface EntityStore<E extends Entity> extends Iterable<E> {

    void clearEntities();

    int size();

    Entity getEntity(int index);

    int indexOf(Entity entity);

    int getSSCC();

    int getSCC();

    int getCC();

    @Override
    RAIterator<E> iterator();

    int getPropertyIndex(String property);

    /**
     * Array form of getPropertyIndex.
     */
    int[] getPropertyIndex(String[] properties);

    PropertyTypes getPropertyType(String prop);

    String getIntPropertyName(int propIndex);

    String[] getIntPropertyNames();

    String getDoublePropertyName(int propIndex);

    String[] getDoublePropertyNames();

    String getStringPropertyName(int propIndex);

    String[] getStringPropertyNames();

    String getObjectPropertyName(int propIndex);

    String[] getObjectPropertyNames();

    String getBitSetPropertyName(int propIndex);

    String[] getBitSetPropertyNames();

    int getIntPropertyCount();

    int getDoublePropertyCount();

    int getStringPropertyCount();

    int getObjectPropertyCount();

    int getBitSetPropertyCount();

    int getBitSetPropertyBitCount(int propIndex);

    int[] getBitSetPropertyBitCounts();

    int[] addIntProperties(String[] propNames);

    int[] addDoubleProperties(String[] propNames);

    /**
     * propBitCount gives the bit count for each name in propNames.
     */
    int[] addBitSetProperties(String[] propNames, int[] propBitCount);

    int[] addStringProperties(String[] propNames);

    int[] addObjectProperties(String[] propNames);

    Events.StoreEventHandler getStoreEventHandler();

    StoreProperties properties();
}
