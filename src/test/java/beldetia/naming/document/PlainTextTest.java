package beldetia.naming.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.ToXMLContentHandler;
import org.junit.Test;

/**
 * Names, SMILES and InChI strings in plain text, and the Extractor rules they rest on.
 */
public class PlainTextTest {

    private static String smiles(Molecule m) {
        return m.toFormat("smiles:u");
    }

    /** The unique SMILES of a SMILES, for comparing structures. */
    private static String unique(String smiles) throws IOException {
        return smiles(MolImporter.importMol(smiles, "smiles"));
    }

    @Test
    public void findsNamesSmilesAndInChIInText() throws IOException {
        String text = "The mixture of benzene with acetic acid and 2-methylpropan-1-ol was stirred.\n"
                + "Then CC(=O)Oc1ccccc1C(=O)O was added to InChI=1S/CH4O/c1-2/h2H,1H3 at room temperature.";
        ParseRun run = ParseRun.text(text, null);

        assertTrue(run.ended);
        assertEquals(Arrays.asList("benzene", "acetic acid", "2-methylpropan-1-ol",
                "CC(=O)Oc1ccccc1C(=O)O", "InChI=1S/CH4O/c1-2/h2H,1H3"), run.texts());
        String[] types = {"common", "systematic", "systematic", "smiles", "InChI"};
        String[] structures = {"c1ccccc1", "CC(=O)O", "CC(C)CO", "CC(=O)Oc1ccccc1C(=O)O", "CO"};
        for (int i = 0; i < types.length; i++) {
            Molecule m = run.molecules.get(i);
            assertEquals(types[i], m.properties().getObject("type"));
            assertEquals(unique(structures[i]), smiles(m));
            String name = (String) m.properties().getObject("text");
            // "character" counts from 1
            int character = (Integer) m.properties().getObject("character");
            assertEquals(name, text.substring(character - 1, character - 1 + name.length()));
            assertTrue((String) m.properties().getObject("context"),
                    ((String) m.properties().getObject("context")).contains(name));
        }
        assertEquals("The mixture of benzene with acetic acid and 2-methylpropan-1-ol",
                run.molecules.get(0).properties().getObject("context"));
    }

    /**
     * The text parser leaves the caller's stream open, also with a declared encoding, and hands a
     * handler that writes markup an attribute set.
     */
    @Test
    public void textParserLeavesTheStreamOpenAndGivesAttributes() throws Exception {
        final boolean[] closed = {false};
        InputStream in = new ByteArrayInputStream("We used benzene.".getBytes(IO.UTF8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Metadata metadata = new Metadata();
        metadata.set(Metadata.CONTENT_ENCODING, "UTF-8");
        assertEquals(Arrays.asList("benzene"), ParseRun.parse(in, metadata, "content-type=text/plain").texts());
        assertFalse(closed[0]);

        ToXMLContentHandler xml = new ToXMLContentHandler();
        new D2STextParser().parse(new ByteArrayInputStream("benzene".getBytes(IO.UTF8)), xml,
                new Metadata(), new ParseContext());
        assertTrue(xml.toString(), xml.toString().contains("<body>benzene</body>"));
    }

    @Test
    public void pluralsHyphenatedLineEndsAndSemicolonLists() throws IOException {
        ParseRun run = ParseRun.text("Both toluenes were dried. We added 2-chloro-\npropane. "
                + "acetone; ethanol; benzene were used.", null);
        assertEquals(Arrays.asList("toluenes", "2-chloro- propane", "acetone", "ethanol", "benzene"), run.texts());
        assertEquals(unique("Cc1ccccc1"), smiles(run.molecules.get(0)));
        assertEquals(unique("CC(C)Cl"), smiles(run.molecules.get(1)));
    }

    @Test
    public void blacklistIgnoreListAndAcronyms() {
        // "Format" and "gold" are common words; "lead" only starts a name, and "lead compound" is none
        assertEquals(Arrays.asList("methanol"),
                ParseRun.text("Format of methanol. The lead compound is gold.", null).texts());
        // ignore= drops the words it lists, in any case
        assertEquals(Arrays.asList("benzene"),
                ParseRun.text("acetone, ethanol and benzene", "ignore=Acetone;ETHANOL").texts());
        // three capitals are acronyms unless true names (COA); "acronyms" lets them through
        String text = "We used TMS with COA here.";
        assertEquals(Arrays.asList("COA"), ParseRun.text(text, "groups").texts());
        assertEquals(Arrays.asList("TMS", "COA"), ParseRun.text(text, "groups,acronyms").texts());
    }

    @Test
    public void readsOneNameAndStopsWhereTheReadingStops() throws IOException {
        // an English word is not run into the name before it ("ethanol at" is no ethanolate)
        ParseRun run = ParseRun.text("Ethanol at reflux was used.", null);
        assertEquals(Arrays.asList("Ethanol"), run.texts());
        assertEquals(unique("CCO"), smiles(run.molecules.get(0)));
        // names side by side are as many hits; a salt stays one name
        assertEquals(Arrays.asList("Ethanol", "acetone", "toluene", "sodium chloride"),
                ParseRun.text("Ethanol acetone toluene were the solvents with sodium chloride.", null).texts());
        // a salt whose name starts with two element words is read to its end
        run = ParseRun.text("Lithium aluminium hydride reduced the ester.", null);
        assertEquals(Arrays.asList("Lithium aluminium hydride"), run.texts());
        assertEquals(unique("[AlH4-].[Li+]"), smiles(run.molecules.get(0)));
        // the name is taken where the reading stops, before "reductase" further on can drop it
        assertEquals(Arrays.asList("Pyridine"), ParseRun.text("Pyridine was dried over sieves for a day. "
                + "Later the enzyme tyrosine reductase was added.", null).texts());
        // with "discover", the start that was read of a name that is not read to its end
        run = ParseRun.text("We made 2-(4-isobutylphenyl)propanoylfooquux today;", "discover");
        assertEquals(Arrays.asList("2-(4-isobutylphenyl)propanoyl"), run.texts());
        assertEquals("candidate", run.molecules.get(0).properties().getObject("type"));
    }

    @Test
    public void missingTermDictionaryIsWarnedAboutAndNamesAreStillRead() {
        final List<String> warnings = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(beldetia.naming.n2s.TermDictionaryConverter.class.getName());
        logger.addHandler(handler);
        String missing = new File("target", "no-such-dictionary.txt").getAbsolutePath();
        try {
            assertEquals(Arrays.asList("benzene"), ParseRun.text("We used benzene.", "dict=" + missing).texts());
        } finally {
            logger.removeHandler(handler);
        }
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains(missing));
    }
}
