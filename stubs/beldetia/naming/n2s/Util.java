/*
 * Stand-in for the outside naming engine's helpers (outside code, replaced here; the engine is
 * handed on to OPSIN).
 */
package beldetia.naming.n2s;

import beldetia.struc.Molecule;

public class Util {

    /** The property as a string, or null when the molecule does not have it. */
    public static String getProperty(Molecule molecule, String key) {
        Object value = molecule.properties().getObject(key);
        return value == null ? null : value.toString();
    }
}
