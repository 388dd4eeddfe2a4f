package beldetia.naming.document;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts the chemical names, SMILES and InChI strings of a plain text to structures.
 */
public class TextToStructure {

    /**
     * The molecules that D2S finds in the text with the given option string.
     */
    public static List<Molecule> extract(String text, String options) throws IOException {
        D2S d2s = new D2S(text, D2SOptionParser.parseOptions(options));
        try {
            List<Molecule> molecules = new ArrayList<Molecule>();
            for (Molecule m; (m = d2s.read()) != null; ) {
                molecules.add(m);
            }
            return molecules;
        } finally {
            d2s.close();
        }
    }
}
