package beldetia.naming.document.osr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.ParseRun;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.tika.metadata.Metadata;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pictures of structures: OSR of an image file and of the pictures of a PDF, and
 * the rules by which OSR.looksBad drops a result. The picture is drawn by Open Babel; the engines
 * are osra and the stand-ins of CLiDE and Imago (set by IMAGO and CLIDE), which hand on to osra.
 */
public class OsrTest {

    /** Salicylic acid, which osra reads back exactly from Open Babel's drawing. */
    private static final String SMILES = "OC(=O)c1ccccc1O";
    private static final String INCHI = "InChI=1S/C7H6O3/c8-6-4-2-1-3-5(6)7(9)10/h1-4,8H,(H,9,10)";

    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static File png;

    @BeforeClass
    public static void draw() throws Exception {
        png = new File(tmp.getRoot(), "drawn.png");
        Process p = new ProcessBuilder("obabel", "-:" + SMILES, "-O", png.getPath(), "-xp", "300")
                .redirectErrorStream(true).start();
        IO.readBytes(p.getInputStream());
        assertEquals(0, p.waitFor());
    }

    private static List<Molecule> parse(File file, String contentType, String options) throws Exception {
        Metadata metadata = new Metadata();
        metadata.set(Metadata.RESOURCE_NAME_KEY, file.getPath());
        InputStream in = new FileInputStream(file);
        try {
            return ParseRun.parse(in, metadata, "content-type=" + contentType + "," + options).molecules;
        } finally {
            in.close();
        }
    }

    private static List<Molecule> image(String options) throws Exception {
        return parse(png, "image/png", options);
    }

    private static void assertDrawn(List<Molecule> found) {
        assertEquals(1, found.size());
        assertEquals("OSR", found.get(0).properties().getObject("type"));
        assertEquals(INCHI, found.get(0).toFormat("inchi"));
    }

    @Test
    public void imageGivesTheDrawnStructure() throws Exception {
        assertDrawn(image(""));
    }

    /**
     * Only OSRA is run with -p, so only its result carries a confidence (2.08 for this picture):
     * confidence=3 drops a result exactly when OSRA made it. An engine that fails is not followed
     * by the next one.
     */
    @Test
    public void firstEngineThatIsOnRuns() throws Exception {
        assertDrawn(image("confidence=3")); // CLiDE before OSRA
        List<Molecule> osra = image("-clide,-imago");
        assertDrawn(osra);
        assertEquals("2.07696", osra.get(0).properties().getObject("confidence"));
        assertEquals(0, image("-clide,-imago,confidence=3").size());
        assertEquals(0, image("-clide,confidence=3").size()); // OSRA before Imago
        assertDrawn(image("-osra,-clide,confidence=3")); // Imago
        assertEquals(0, image("-osr").size());
        // each engine gets its own time limit; none leaves no time
        assertEquals(0, image("clidetimeout=0").size());
        assertEquals(0, image("-clide,osratimeout=0").size());
        assertEquals(0, image("-osra,-clide,imagotimeout=0").size());
        assertDrawn(image("-osra,-clide,osratimeout=0"));
    }

    /** A truncated picture gives nothing and leaves its folder as it was. */
    @Test
    public void failedPictureLeavesNoOutputBesideIt() throws Exception {
        File folder = tmp.newFolder();
        File bad = new File(folder, "bad.png");
        FileOutputStream out = new FileOutputStream(bad);
        out.write(IO.readBytes(new FileInputStream(png)), 0, 100);
        out.close();
        assertEquals(0, parse(bad, "image/png", "").size());
        assertEquals(Arrays.asList("bad.png"), Arrays.asList(folder.list()));
    }

    /** The pictures that the parser has left in the temporary folder. */
    private static Set<String> temporaryImages() {
        return new HashSet<String>(Arrays.asList(new File(System.getProperty("java.io.tmpdir"))
                .list((folder, name) -> name.startsWith("BeldeTia-image"))));
    }

    /**
     * Page 1 holds the picture at 65 pt, under 1% of the page, which OSR of embedded images skips;
     * page 2 holds it at 216 pt. With osrrendered only rendered pages are read, and each is
     * deleted once read.
     */
    @Test
    public void pdfPictures() throws Exception {
        File pdf = new File(tmp.getRoot(), "pictures.pdf");
        PDDocument doc = new PDDocument();
        try {
            PDPixelMap picture = new PDPixelMap(doc, ImageIO.read(png));
            for (int size : new int[] {65, 216}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                PDPageContentStream content = new PDPageContentStream(doc, page);
                content.drawXObject(picture, 100, 400, size, size);
                content.close();
            }
            doc.save(pdf);
        } finally {
            doc.close();
        }
        List<Molecule> found = parse(pdf, "application/pdf", "");
        assertDrawn(found);
        assertEquals(2, found.get(0).properties().getObject("page"));

        Set<String> images = temporaryImages();
        found = parse(pdf, "application/pdf", "osrrendered,endpage=1");
        assertDrawn(found);
        assertEquals(1, found.get(0).properties().getObject("page"));
        assertEquals(images, temporaryImages()); // the rendered page is deleted
    }

    /** Carbon atoms at the given x, y pairs, each bonded to the next. */
    private static Molecule chain(double... xy) {
        Molecule m = new Molecule();
        MolAtom previous = null;
        for (int i = 0; i < xy.length; i += 2) {
            MolAtom atom = new MolAtom(6, xy[i], xy[i + 1]);
            m.add(atom);
            if (previous != null) {
                m.add(new MolBond(previous, atom, 1));
            }
            previous = atom;
        }
        m.setDim(2);
        return m;
    }

    /** Six atoms, bonds of length 1 at 120°, the last bond scaled by f. */
    private static Molecule zigzag(double f) {
        return chain(0, 0, 0.866, 0.5, 1.732, 0, 2.598, 0.5, 3.464, 0, 3.464 + 0.866 * f, 0.5 * f);
    }

    private static boolean looksBad(Molecule m, String options) {
        return OSR.looksBad(m, D2SOptionParser.parseOptions(options));
    }

    private static Molecule withConfidence(String value) {
        Molecule m = zigzag(1);
        m.properties().setObject("Confidence_estimate", value);
        return m;
    }

    @Test
    public void confidenceRule() {
        assertTrue(looksBad(withConfidence("0.2"), "")); // under the default 0.3
        assertTrue(looksBad(withConfidence("0.2"), "-filterosr"));
        assertTrue(looksBad(withConfidence("0.5"), "confidence=0.6"));
        assertTrue(looksBad(withConfidence("n/a"), ""));
        Molecule m = withConfidence("0.5");
        assertFalse(looksBad(m, ""));
        assertEquals("0.5", m.properties().getObject("confidence"));
        assertNull(m.properties().getObject("Confidence_estimate"));
        assertFalse(looksBad(zigzag(1), "confidence=0.6")); // none given
    }

    @Test
    public void atomCountAndSgroupShare() {
        Molecule five = chain(0, 0, 0.866, 0.5, 1.732, 0, 2.598, 0.5, 3.464, 0);
        assertTrue(looksBad(five, ""));
        assertFalse(looksBad(five, "-filterosr"));
        for (int inGroup = 3; inGroup <= 4; inGroup++) {
            Molecule m = zigzag(1);
            Sgroup sgroup = new Sgroup("SUP");
            for (int i = 0; i < inGroup; i++) {
                sgroup.add(m.getAtom(i));
            }
            m.addSgroup(sgroup);
            assertEquals("S-group of " + inGroup + " in 6", inGroup == 4, looksBad(m, ""));
        }
    }

    @Test
    public void bondLengthsAndAngles() {
        assertFalse(looksBad(zigzag(0.55), "")); // shortest over half the longest
        assertTrue(looksBad(zigzag(0.45), ""));
        // a straight angle (over 165°) at one atom of five bonds is allowed, at two it is not
        assertFalse(looksBad(chain(0, 0, 1, 0, 2, 0, 2.866, 0.5, 3.732, 0, 4.598, 0.5), ""));
        Molecule straight = chain(0, 0, 1, 0, 2, 0, 3, 0, 3.866, 0.5, 4.732, 0);
        assertTrue(looksBad(straight, ""));
        straight.setDim(0); // angles are judged in 2D only
        assertFalse(looksBad(straight, ""));
    }
}
