/*
 * Tests the "pdf" and "d2s" importer formats, format recognition and D2S.main on documents built
 * once for the whole class. makeDocuments runs the external obabel program to draw ethyl benzoate
 * as a PNG. It places that image under a caption on a PDFBox page and writes a short text file
 * beside it in one shared folder. The tests expect structures from the PDF and a LicenseException
 * from anything routed to the Document to Structure reader. Structures are compared as unique
 * SMILES, so differences in atom order do not matter.
 */
package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.license.LicenseHandler.LicenseException;
import beldetia.marvin.io.formats.d2s.D2SRecognizer;
import beldetia.naming.document.D2S;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The importer plug-ins ("d2s" and "pdf" formats, recognition) and D2S.main.
 */
public class PluginTest {

    /**
     * As a class rule, the folder exists before makeDocuments runs and is kept until every test
     * has finished, so all tests see the same files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String ESTER = "CCOC(=O)c1ccccc1";
    private static File folder;
    private static File pdf;

    /** A folder with a PDF page that holds a name and a drawing of ethyl benzoate, and a text. */
    @BeforeClass
    public static void makeDocuments() throws Exception {
        folder = tmp.newFolder("docs");
        File png = new File(tmp.getRoot(), "ester.png");
        // obabel must be on the path. Its merged output is drained before waitFor so that a full
        // pipe cannot stall the child process, and its exit code must be 0.
        Process p = new ProcessBuilder("obabel", "-:" + ESTER, "-O", png.getPath(), "-xp", "300")
                .redirectErrorStream(true).start();
        IO.readBytes(p.getInputStream());
        assertEquals(0, p.waitFor());
        BufferedImage image = ImageIO.read(png);

        PDDocument doc = new PDDocument();
        // The page is 320 by 320 points. The caption sits near the top at height 305, and the
        // 300-by-300 picture fills the space below it from the bottom edge.
        PDPage page = new PDPage(new PDRectangle(320, 320));
        doc.addPage(page);
        PDPixelMap picture = new PDPixelMap(doc, image);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 12);
        content.moveTextPositionByAmount(10, 305);
        content.drawString("Ethyl benzoate is drawn below.");
        content.endText();
        content.drawXObject(picture, 10, 0, 300, 300);
        content.close();
        pdf = new File(folder, "ester.pdf");
        doc.save(pdf.getPath());
        doc.close();

        // This second file lets the main test check that a folder entry refused at the licence
        // check is skipped rather than stopping the run.
        FileOutputStream text = new FileOutputStream(new File(folder, "notes.txt"));
        text.write("benzene is a solvent\n".getBytes("UTF-8"));
        text.close();
    }

    /**
     * Converting both sides through an import and a unique-SMILES export makes two SMILES strings
     * of the same molecule compare equal.
     */
    private static String unique(String smiles) throws Exception {
        return MolImporter.importMol(smiles, "smiles").toFormat("smiles:u");
    }

    @Test
    public void pdfFormatGivesTheDrawnStructure() throws Exception {
        MolImporter importer = new MolImporter(new FileInputStream(pdf), "pdf");
        // Exactly one molecule comes out of the page, although its caption also names the ester;
        // the second read returns null.
        Molecule m = importer.read();
        assertEquals(unique(ESTER), m.toFormat("smiles:u"));
        assertNull(importer.read());
        importer.close();
    }

    @Test
    public void mainConvertsEveryFileOfTheFolder() throws Exception {
        // D2S.main writes results to System.out, so the stream is captured as UTF-8 and restored
        // in the finally block even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            D2S.main(new String[] {"smiles", folder.getPath()});
        } finally {
            System.setOut(out);
        }
        // the text file is refused at the licence check and skipped
        String[] lines = bytes.toString("UTF-8").trim().split("\n");
        assertEquals(1, lines.length);
        assertEquals(unique(ESTER), unique(lines[0]));
    }

    @Test
    public void documentReaderRefusesAtTheLicenceCheck() throws Exception {
        try {
            // Both entry points refuse at the licence check, whether the input is plain text or
            // HTML.
            DocumentToStructure.process("benzene");
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Document to Structure"));
        }
        try {
            DocumentToStructure.createMoleculeImporter("<html><body>benzene</body></html>");
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Document to Structure"));
        }
        // a text file is recognised as "d2s", whose reader then refuses
        try {
            // Format recognition picks "d2s" for the text file, so the refusal comes from that
            // reader's constructor rather than from recognition.
            new MolImporter(new File(folder, "notes.txt").getPath());
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Document to Structure"));
        }
        // a binary file is not
        File binary = tmp.newFile("data.bin");
        FileOutputStream os = new FileOutputStream(binary);
        // The NUL and control bytes keep the file from being recognised, so the importer fails
        // with MolFormatException instead of reaching the licence check.
        os.write(new byte[] {'a', 'b', 'c', 0, 1, 2, ' ', 'd'});
        os.close();
        try {
            new MolImporter(binary.getPath());
            fail();
        } catch (MolFormatException e) {
            // not recognised
        }
    }

    @Test
    public void d2sRecognizerTakesOnlyProse() {
        // Rejected lines include those with a tab, lines of digits and spaces only, and one long
        // word without spaces.
        assertTrue(accepts("Benzene is a solvent that evaporates quickly."));
        assertFalse(accepts("line\twith a tab"));
        assertFalse(accepts("12345 67890 12345 67890 1234"));
        assertFalse(accepts("ThisTextHasManyLettersButNoSpaceAtAll"));
    }

    private static boolean accepts(String line) {
        // The list starts out holding "d2s", so a false result means that tryToRecognize removed
        // it.
        RecognizerList rl = new RecognizerList();
        rl.add("d2s");
        new D2SRecognizer("d2s").tryToRecognize(line, line.length(), rl);
        return rl.contains("d2s");
    }
}
