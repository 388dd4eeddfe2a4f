/*
 * Creates D2S document importers, passing the input stream and the raw, unparsed option string
 * straight to the D2S constructor.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.D2SFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;

import java.io.InputStream;

/**
 * Factory for creating instances of {@link D2S}
 */
public class D2SImporterFactory implements D2SFactory {

    public MoleculeImporterIface createD2SImporter(InputStream stream, String options) {
        return new D2S(stream, options);
    }
}
