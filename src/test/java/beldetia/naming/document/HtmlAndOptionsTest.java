package beldetia.naming.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.tika.metadata.Metadata;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTML through Tika's HTML parser, and the reader options that hold real logic.
 */
public class HtmlAndOptionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String HEAD = "<html><head><title>Solvent survey</title>"
            + "<meta name=\"Author\" content=\"A. Chemist\"></head><body>";

    private static ParseRun html(String page, String options) {
        Metadata metadata = new Metadata();
        return ParseRun.parse(new ByteArrayInputStream(page.getBytes(IO.UTF8)), metadata,
                "content-type=text/html," + options);
    }

    private static Object prop(Molecule m, String key) {
        return m.properties().getObject(key);
    }

    @Test
    public void tableCellsAreSeparateNamesAndCarryTheTitle() {
        ParseRun run = html(HEAD + "<table><tr><td>benzene</td><td>toluene</td></tr></table>"
                + "<p>We distilled ethanol.</p></body></html>", "metadata");

        assertEquals(true, run.ended);
        // without the break at <td> the two cells run together into one name
        assertEquals(Arrays.asList("benzene", "toluene", "ethanol"), run.texts());
        for (Molecule m : run.molecules) {
            assertEquals("common", prop(m, "type"));
            assertEquals("Solvent survey", prop(m, "title"));
            assertEquals("A. Chemist", prop(m, "author"));
        }
        assertEquals("We distilled ethanol.", prop(run.molecules.get(2), "context"));
    }

    @Test
    public void insideTagTakesOnlyTheTextOfThatElement() {
        // Tika drops the upper-case SUB unless D2SHtmlMapper is the parser's HtmlMapper; the
        // option is lowercased and matched against the element name
        String page = HEAD + "<p>acetone over <SUB>benzene</SUB> then toluene</p>"
                + "<p>and <sub>ethanol</sub> with methanol</p></body></html>";
        assertEquals(Arrays.asList("benzene", "ethanol"), html(page, "insidetag=SUB").texts());
        assertEquals(Arrays.asList("acetone", "benzene", "toluene", "ethanol", "methanol"), html(page, "").texts());
    }

    @Test
    public void ignoreListFromFilesAndRepeatedOptions() throws IOException {
        // the path and the lines keep their case, the words match in any case; a missing file
        // is skipped; later ignore options add to the set
        File list = folder.newFile("Ignore.TXT");
        FileOutputStream out = new FileOutputStream(list);
        out.write("Benzene\n".getBytes(IO.UTF8));
        out.close();
        String missing = new File(folder.getRoot(), "Missing.txt").getPath();
        String text = "We mixed benzene, ethanol and toluene.";

        assertEquals(Arrays.asList("benzene", "ethanol", "toluene"), ParseRun.text(text, null).texts());
        assertEquals(Arrays.asList("toluene"), ParseRun.text(text,
                "ignore=@" + list.getPath() + ",ignore=@" + missing + ",ignore=Ethanol").texts());
    }

    @Test
    public void contextRadiusAndIndex() {
        String text = "First line here.\nWe mixed the benzene with more   benzene in a flask overnight.";
        ParseRun run = ParseRun.text(text, "contextradius=15,contextindex");
        String[] contexts = {"mixed the benzene with more", "with more benzene in a flask"};
        for (int i = 0; i < 2; i++) {
            assertEquals(contexts[i], prop(run.molecules.get(i), "context"));
            // the index of the name in the context
            assertEquals(10, prop(run.molecules.get(i), "context index"));
        }
    }

    @Test
    public void metadataMolIsOneMoleculeOfTheDocumentData() {
        ParseRun run = html(HEAD + "<p>We distilled ethanol.</p></body></html>", "metadatamol");
        assertEquals(2, run.molecules.size());
        // without "metadata" the hits carry no title
        assertEquals("ethanol", prop(run.molecules.get(0), "text"));
        assertNull(prop(run.molecules.get(0), "title"));
        Molecule meta = run.molecules.get(1);
        assertEquals(0, meta.getAtomCount());
        assertNull(prop(meta, "text"));
        assertEquals("Solvent survey", prop(meta, "title"));
        assertEquals("A. Chemist", prop(meta, "author"));

        // a document without any of those data gets no empty metadata molecule
        assertEquals(Arrays.asList("ethanol"),
                html("<html><body><p>ethanol</p></body></html>", "metadatamol").texts());
    }

    @Test
    public void discoverReportsLongNamesThatLoseTheirStructure() {
        // "reductase" drops the name before it unless "substrates" is on; with "discover" a
        // dropped name of more than 20 characters comes out as an empty "candidate"
        String text = "The 3,4-dihydroxyphenylalanine reductase and tyrosine reductase were active.";
        assertEquals(Collections.emptyList(), ParseRun.text(text, null).texts());

        ParseRun run = ParseRun.text(text, "discover");
        assertEquals(Arrays.asList("3,4-dihydroxyphenylalanine"), run.texts());
        assertEquals("candidate", prop(run.molecules.get(0), "type"));
        assertEquals(0, run.molecules.get(0).getAtomCount());

        run = ParseRun.text(text, "discover,substrates");
        assertEquals(Arrays.asList("3,4-dihydroxyphenylalanine", "tyrosine"), run.texts());
        assertEquals("systematic", prop(run.molecules.get(0), "type"));
    }
}
