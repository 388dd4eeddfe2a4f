/*
 * Stand-in for the toolkit's molecule reader interface (outside code, replaced here).
 */
package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

public interface MoleculeImporterIface {

    /** The next molecule, or null at the end. */
    Molecule read() throws IOException;

    void close();
}
