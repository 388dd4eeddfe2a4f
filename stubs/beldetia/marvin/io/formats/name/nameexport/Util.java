/*
 * Stand-in for the outside naming engine's name export helpers (outside code, replaced here; the
 * engine is handed on to OPSIN).
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;

public class Util {

    /** The unique SMILES of the molecule, or null if it cannot be written. */
    public static String getDictionarySmiles(Molecule molecule) {
        try {
            return MolExporter.exportToFormat(molecule, "smiles:u");
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isDigit(char ch) {
        return '0' <= ch && ch <= '9';
    }
}
