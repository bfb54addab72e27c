/*
 * An indexed, iterable, random-access set of entities supporting add, remove, membership tests and
 * release, with per-property aggregates chosen by property index, its own properties and an
 * optional hierarchic view. ClustorImpl stores group representants in properties().
 */
package beldetia.clustering.jklustor.backend;

import beldetia.clustering.jklustor.util.RAIterator;
import beldetia.clustering.jklustor.util.RandomAccess;

public interface EntityGroup extends Iterable<Entity>, RandomAccess<Entity> {

    int getIndex();

    void add(Entity entity);
    
    boolean remove(Entity entity);

    boolean contains(Entity entity);

    Events.GroupEventHandler getEventHandler();

    void releaseEntityGroup();

    boolean isReleased();

    IntPropertyGroup getIntPropertyGroup(int propIndex);

    DoublePropertyGroup getDoublePropertyGroup(int propIndex);

    BitSetPropertyGroup getBitSetPropertyGroup(int propIndex);

    ObjectPropertyGroup getObjectPropertyGroup(int propIndex);

    EntityProperties properties();


    @Override
    RAIterator<Entity> iterator();

    boolean isHierarchic();

    HierarchicEntityGroup getHierarchic();
}
