package beldetia.clustering.jklustor.boundary;

/**
 * This is a marker interface.
 * The descriptor serves the Clustering core.
 * The implementation must be available only in the edge implementation layer.
 *   Code in the edge implementation may check whether the interface passed back from core is
 *   provided by the edge, therfore doesn't need runtime cast (but in factory).
 *   Or adapt the foreign interface into a new implementation layer, in the factory.<br>
 */
public interface CDescriptor {

}
