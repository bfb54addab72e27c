// Stand-in for the maker's MPropHandler: a molecule property's value as text.
package beldetia.marvin.io;

import beldetia.struc.Molecule;

public class MPropHandler {

    /** The value of the property, or null if the molecule has none under that key. */
    public static String getPropertyString(Molecule m, String key) {
        return m.properties().get(key);
    }
}
