/*
 * Stand-in for the toolkit's low-level molecule importer (outside code, replaced here). A
 * "d2s[:options]" spec goes to the D2SFactory named beldetia.naming.document.D2SImporterFactory,
 * loaded by class name; any other spec to MolImporter.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

public class MoleculeImporter implements MoleculeImporterIface {

    static final String D2S_FACTORY = "beldetia.naming.document.D2SImporterFactory";

    private final MoleculeImporterIface importer;

    public MoleculeImporter(InputStream in, String spec, String encoding) throws IOException {
        if (spec.equals("d2s") || spec.startsWith("d2s:")) {
            String options = spec.length() > 4 ? spec.substring(4) : null;
            D2SFactory factory;
            try {
                factory = (D2SFactory) Class.forName(D2S_FACTORY).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot load " + D2S_FACTORY, e);
            }
            importer = factory.createD2SImporter(new MolInputStream(in, "d2s", encoding, null), options);
        } else {
            importer = new MolImporter(in, spec, encoding);
        }
    }

    public Molecule read() throws IOException {
        return importer.read();
    }

    public void close() {
        importer.close();
    }
}
