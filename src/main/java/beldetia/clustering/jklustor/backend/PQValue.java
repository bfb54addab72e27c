package beldetia.clustering.jklustor.backend;

/**
 * A property query: the descriptor of the property to look at, together with the value looked
 * for. It can be passed wherever a descriptor is expected, e.g. to EntityProperties.getProperty.
 */
public interface PQValue extends EPropDesc {

    /**
     * @param value the value of the described property on some entity, may be null
     * @return true if it holds the value looked for
     */
    boolean match(EPropValue value);
}
