/*
 * Declaration order is the order in which the store handler lists properties.
 */
package beldetia.clustering.jklustor.backend;

/**
 * The kinds of value an entity property can hold. Each kind has its own index range in a store.
 */
public enum PropertyTypes {
    INTPROP, DOUBLEPROP, STRINGPROP, OBJECTPROP, BITSETPROP
}
