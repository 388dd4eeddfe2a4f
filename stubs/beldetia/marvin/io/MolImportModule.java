/*
 * Stand-in for the toolkit's import module (outside code, replaced here): turns one record into
 * a molecule.
 */
package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.io.IOException;

public abstract class MolImportModule {

    /**
     * @param defaultName the name of the input file, or null
     */
    public abstract void initMolImport(MRecord record, String defaultName) throws MolFormatException, IOException;

    /** Fills the molecule from the current record; false when there is none. */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /** The molecule that readMol fills. */
    public Molecule createMol() {
        return new Molecule();
    }
}
