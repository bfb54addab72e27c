package beldetia.clustering.jklustor.backend;

/**
 * View of one object property over the members of a group, the object counterpart of
 * IntPropertyGroup and DoublePropertyGroup. No group offers it yet: their getObjectPropertyGroup
 * throws UnsupportedOperationException.
 */
public interface ObjectPropertyGroup {
}
