/*
 * Stand-in for the toolkit's hook for the document reader (outside code, replaced here): the
 * toolkit loads the implementation by class name.
 */
package beldetia.marvin.io.formats;

import java.io.InputStream;

public interface D2SFactory {

    MoleculeImporterIface createD2SImporter(InputStream stream, String options);
}
