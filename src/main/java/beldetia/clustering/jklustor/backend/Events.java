/*
 * Defines the listener and handler types through which entity stores and groups report changes,
 * and default handlers that fan each event out to a Vector of listeners. A store or group creates
 * its handler, callers register listeners on it, and the owner calls the handler's event methods,
 * which deliver to a snapshot of the listener list.
 */
package beldetia.clustering.jklustor.backend;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Change notification of stores and groups. A handler belongs to one store or group and passes
 * each event on to every listener registered with it.
 */
public class Events {

    /**
     * Shared by the handlers to trace detail events; the isTraceEnabled checks keep the messages
     * from being built when tracing is off.
     */
    static final Log log = LogFactory.getLog(Events.class);

    private Events() {
    }

    /**
     * Hears the three nested change counters of a store: a structural change (a property added)
     * also changes the store, and a store change (entities added or cleared) is also a change.
     */
    public static interface ChangeCountListener {

        void storeStructureChanged();

        void storeChanged();

        void changed();
    }

    /**
     * Registration point for the listeners of one store.
     */
    public static interface StoreEventHandler {

        void addChangeCountListener(ChangeCountListener l);

        void removeChangeCountListener(ChangeCountListener l);
    }

    /**
     * Passes the counter events of its store on to every listener. The detailed events
     * (entityAdded, propertyAdded, propertyChanged) each come together with a counter event, which
     * is what the listeners hear; the details are only logged.
     */
    public static class DefaultStoreEventHandler implements StoreEventHandler, ChangeCountListener {

        private final EntityStore<?> store;
        /**
         * Duplicates are allowed: a listener added twice hears each event twice, and each remove
         * drops one registration.
         */
        private final Vector<ChangeCountListener> listeners = new Vector<ChangeCountListener>();

        public DefaultStoreEventHandler(EntityStore<?> store) {
            // Used only to name the store in trace messages.
            this.store = store;
        }

        public void addChangeCountListener(ChangeCountListener l) {
            listeners.add(l);
        }

        public void removeChangeCountListener(ChangeCountListener l) {
            listeners.remove(l);
        }

        public void storeStructureChanged() {
            // Iterates a copy of the list, so a listener may add or remove listeners while being
            // notified; iterating the Vector itself would fail fast with
            // ConcurrentModificationException.
            for (ChangeCountListener l : listeners.toArray(new ChangeCountListener[0])) {
                l.storeStructureChanged();
            }
        }

        public void storeChanged() {
            // Same snapshot delivery as storeStructureChanged.
            for (ChangeCountListener l : listeners.toArray(new ChangeCountListener[0])) {
                l.storeChanged();
            }
        }

        public void changed() {
            // Same snapshot delivery; this runs on every property write, so listeners here hear
            // the most events.
            for (ChangeCountListener l : listeners.toArray(new ChangeCountListener[0])) {
                l.changed();
            }
        }

        public void entityAdded(EntityStore<?> s, int index) {
            if (log.isTraceEnabled()) log.trace("Entity " + index + " added to " + store);
        }

        public void propertyAdded(EntityStore<?> s, PropertyTypes type, int propIndex, String name) {
            if (log.isTraceEnabled()) log.trace("Property " + type + " " + propIndex + " " + name + " added to " + store);
        }

        public void propertyChanged(EntityStore<?> s, int index, PropertyTypes type, int propIndex) {
            if (log.isTraceEnabled()) log.trace("Property " + type + " " + propIndex + " of entity " + index + " changed in " + store);
        }
    }

    /**
     * Hears membership changes of a group. g is the group where the change happened, which may lie
     * deeper in the hierarchy than the group the listener registered with.
     */
    public static interface EntityGroupChangeListener {

        void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added);

        /**
         * A whole group (part) was attached to or detached from g.
         */
        void entityAddedOrRemoved(EntityGroup g, EntityGroup part, boolean added);

        void entityGroupReleased(EntityGroup g);
    }

    /**
     * Registration point for the listeners of one group. A group may have several listeners, for
     * example its level group and its parent group, and each of them hears every change.
     */
    public static interface GroupEventHandler {

        void addGroupChangedListener(EntityGroupChangeListener l);

        void removeGroupChangedListener(EntityGroupChangeListener l);
    }

    /**
     * Passes the events of its group on to every registered listener, in registration order. The
     * group hands in where each event happened, so the handler keeps no reference to it.
     */
    public static class DefaultGroupEventHandler implements GroupEventHandler {

        /**
         * Held in registration order; the snapshots taken in the event methods keep that order and
         * allow changes during delivery.
         */
        private final Vector<EntityGroupChangeListener> listeners = new Vector<EntityGroupChangeListener>();

        public DefaultGroupEventHandler(EntityGroup group) {
        }

        public void addGroupChangedListener(EntityGroupChangeListener l) {
            listeners.add(l);
        }

        public void removeGroupChangedListener(EntityGroupChangeListener l) {
            listeners.remove(l);
        }

        public void entityAddedOrRemoved(EntityGroup g, Entity e, boolean added) {
            // A snapshot, so a listener may unregister itself while hearing the event.
            for (EntityGroupChangeListener l : listeners.toArray(new EntityGroupChangeListener[0])) {
                l.entityAddedOrRemoved(g, e, added);
            }
        }

        public void entityAddedOrRemoved(EntityGroup g, EntityGroup part, boolean added) {
            for (EntityGroupChangeListener l : listeners.toArray(new EntityGroupChangeListener[0])) {
                l.entityAddedOrRemoved(g, part, added);
            }
        }

        public void entityGroupReleased(EntityGroup g) {
            for (EntityGroupChangeListener l : listeners.toArray(new EntityGroupChangeListener[0])) {
                // Listeners hear the release while still registered; the group then calls
                // releaseHandler to drop them, as PhantomEntityGroup does.
                l.entityGroupReleased(g);
            }
        }

        /**
         * Drops every listener; the group is going away.
         */
        public void releaseHandler() {
            // Events sent after this reach no one until listeners are added again.
            listeners.clear();
        }
    }
}
