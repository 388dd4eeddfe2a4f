/*
 * Stand-in for the outside naming engine's user term dictionary (outside code, replaced here; the
 * engine is handed on to OPSIN, and N2S consults this dictionary before it). A dictionary file has
 * one "term<TAB>SMILES" line for each term; lines starting with "#" and empty lines are skipped.
 * A file that cannot be read is warned about and holds no terms.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class TermDictionaryConverter {

    private static final Logger logger = LoggingUtil.getLogger(TermDictionaryConverter.class);

    private static final Map<String, TermDictionaryConverter> cache = new HashMap<String, TermDictionaryConverter>();

    private final String file;
    /** SMILES by lowercased term: a term matches in any case. */
    private final Map<String, String> terms = new HashMap<String, String>();

    private TermDictionaryConverter(String file) throws NameFormatException {
        this.file = file;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), IO.UTF8));
            try {
                String line;
                int lineNumber = 0;
                while ((line = r.readLine()) != null) {
                    lineNumber++;
                    if (line.startsWith("#") || line.trim().length() == 0) {
                        continue;
                    }
                    int tab = line.indexOf('\t');
                    if (tab <= 0) {
                        throw new NameFormatException("No term<TAB>SMILES in line " + lineNumber + " of " + file);
                    }
                    String term = line.substring(0, tab).trim();
                    String smiles = line.substring(tab + 1).trim();
                    terms.put(term.toLowerCase(Locale.ROOT), smiles);
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            if (e instanceof NameFormatException) {
                throw (NameFormatException) e;
            }
            logger.warning("Cannot read term dictionary " + file + ": " + e.getMessage());
        }
    }

    /** The dictionary of the file, read once and kept. */
    public static TermDictionaryConverter get(String file) throws NameFormatException {
        synchronized (cache) {
            TermDictionaryConverter converter = cache.get(file);
            if (converter == null) {
                converter = new TermDictionaryConverter(file);
                cache.put(file, converter);
            }
            return converter;
        }
    }

    /**
     * A new structure for the term, written in any case.
     *
     * @return null for a term that is not listed
     * @throws NameFormatException when the listed SMILES cannot be read
     */
    public Molecule convert(String term) throws NameFormatException {
        String smiles = terms.get(term.toLowerCase(Locale.ROOT));
        if (smiles == null) {
            return null;
        }
        try {
            return MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException e) {
            throw new NameFormatException("Bad SMILES for " + term + " in " + file + ": " + smiles, e);
        }
    }
}
