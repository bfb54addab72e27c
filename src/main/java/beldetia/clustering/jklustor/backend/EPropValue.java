/*
 * Joins a property's description with its typed getters and setters.
 */
package beldetia.clustering.jklustor.backend;

public interface EPropValue extends EPropDesc, EPropValueG, EPropValueS {
}
