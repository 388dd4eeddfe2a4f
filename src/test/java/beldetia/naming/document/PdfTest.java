package beldetia.naming.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.tika.metadata.Metadata;
import org.junit.Test;

/**
 * PDF documents without OSR: the text of each page with its page number, the page range
 * options, PDFBox character positions, and OCR of a scanned page.
 */
public class PdfTest {

    private static final String PAGE1 = "The solvent was ethanol here.";
    private static final String PAGE2 = "Then benzene was added.";

    /** One page per text, each written in Helvetica. */
    public static PDDocument textPdf(String... texts) throws Exception {
        PDDocument doc = new PDDocument();
        for (String text : texts) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 12);
            cs.moveTextPositionByAmount(72, 700);
            cs.drawString(text);
            cs.endText();
            cs.close();
        }
        return doc;
    }

    /** Adds a page that holds nothing but a picture of the printed text, over the whole page. */
    private static void addScannedPage(PDDocument doc, String text) throws Exception {
        BufferedImage img = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SERIF, Font.PLAIN, 40));
        g.drawString(text, 80, 200);
        g.dispose();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPixelMap picture = new PDPixelMap(doc, img);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        cs.drawXObject(picture, 0, 0, 612, 792);
        cs.close();
    }

    public static byte[] save(PDDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    private static ParseRun parse(byte[] pdf, String options) {
        ParseRun run = ParseRun.parse(new ByteArrayInputStream(pdf), new Metadata(), options);
        assertEquals(true, run.ended);
        return run;
    }

    private static List<Object> property(ParseRun run, String key) {
        List<Object> values = new ArrayList<Object>();
        for (Molecule m : run.molecules) {
            values.add(m.properties().getObject(key));
        }
        return values;
    }

    /** As D2S reads a file: no content type, so Tika detects the PDF, protected or not. */
    @Test
    public void namesOfEachPageCarryThePageNumber() throws Exception {
        byte[] pdf = save(textPdf(PAGE1, PAGE2));

        ParseRun all = parse(pdf, "");
        assertEquals(Arrays.asList("ethanol", "benzene"), all.texts());
        assertEquals(Arrays.<Object>asList(1, 2), property(all, "page"));

        ParseRun second = parse(pdf, "page=2");
        assertEquals(Arrays.asList("benzene"), second.texts());
        assertEquals(Arrays.<Object>asList(2), property(second, "page"));

        // an owner password alone, with an empty user password, as publishers ship them
        PDDocument doc = textPdf(PAGE1, PAGE2);
        doc.protect(new StandardProtectionPolicy("secret", "", new AccessPermission()));
        ParseRun protectedRun = parse(save(doc), "");
        assertEquals(all.texts(), protectedRun.texts());
        assertEquals(property(all, "page"), property(protectedRun, "page"));
    }

    /**
     * startpage= and endpage= each bound one side of the range; PDF text has character positions
     * only with pdfboxcharpos, and then counts them as running text does.
     */
    @Test
    public void pageBoundsAndCharacterPositions() throws Exception {
        byte[] pdf = save(textPdf(PAGE1, PAGE2));

        assertEquals(Arrays.asList("benzene"), parse(pdf, "content-type=application/pdf,startpage=2").texts());
        assertEquals(Arrays.asList("ethanol"), parse(pdf, "content-type=application/pdf,endpage=1").texts());

        assertEquals(Arrays.<Object>asList(null, null),
                property(parse(pdf, "content-type=application/pdf"), "character"));
        List<Object> expected = property(ParseRun.text(PAGE1 + PAGE2, null), "character");
        assertEquals(Arrays.<Object>asList(17, 35), expected);
        assertEquals(expected, property(parse(pdf, "content-type=application/pdf,pdfboxcharpos"), "character"));
    }

    /** A superscript that ends a line is closed there, so the next line starts with its own word. */
    @Test
    public void superscriptAtTheEndOfALine() throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream cs = new PDPageContentStream(doc, page);
        String[] texts = {"The flask held water", "1", "toluene was added."};
        float[][] at = {{12, 72, 700}, {7, 190, 706}, {12, 72, 680}}; // size, x, y: the "1" is raised
        for (int i = 0; i < texts.length; i++) {
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, at[i][0]);
            cs.moveTextPositionByAmount(at[i][1], at[i][2]);
            cs.drawString(texts[i]);
            cs.endText();
        }
        cs.close();
        assertEquals(Arrays.asList("toluene"), parse(save(doc), "").texts());
    }

    /**
     * A page of typed text, then a scanned page: "ocr" takes only the recognised text, "-ocr" only
     * the typed text, the default both; a PDF that a capture program made is not read again.
     */
    @Test
    public void ocrOfAScannedPage() throws Exception {
        PDDocument doc = textPdf(PAGE2);
        addScannedPage(doc, "The solvent was ethanol.");
        byte[] pdf = save(doc);

        ParseRun ocr = parse(pdf, "ocr,-osr");
        assertEquals(Arrays.asList("ethanol"), ocr.texts());
        assertEquals(Arrays.<Object>asList(2), property(ocr, "page"));
        assertEquals(Arrays.asList("benzene"), parse(pdf, "-ocr,-osr").texts());
        assertEquals(Arrays.asList("benzene", "ethanol"), parse(pdf, "-osr").texts());

        doc = PDDocument.load(new ByteArrayInputStream(pdf));
        doc.getDocumentInformation().setProducer("Adobe Acrobat 9.0 Paper Capture Plug-in");
        assertEquals(Collections.emptyList(), parse(save(doc), "ocr,-osr").texts());
    }
}
