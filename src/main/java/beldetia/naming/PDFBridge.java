/*
 * Parses a PDF with PDFBox, extracts its text with a marker written at the start of each page, and
 * wraps that text in a DocumentExtractor.
 */
package beldetia.naming;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;

class PDFBridge {

    static DocumentExtractor extractDocument(InputStream document) throws IOException {

        PDFParser parser = new PDFParser(document);
        parser.parse();
        PDDocument doc = parser.getPDDocument();

        PDFTextStripper pdfS = new PDFTextStripper() {
            protected void startPage(PDPage page) {
                try {
                    // The marker " <<PAGEn>> " records in the text where page n begins.
                    this.writeString(" <<PAGE" + getCurrentPageNo() + ">> ");
                } catch (IOException ioex) {
                    // startPage declares no checked exception here, so a write failure is rethrown
                    // unchecked.
                    throw new RuntimeException("Should not happen, the output is a StringWriter", ioex);
                }
            }
        };

        String text;
        try {
            text = pdfS.getText(doc);
        } finally {
            // The document is closed whether or not text extraction succeeds.
            doc.close();
        }
        return new DocumentExtractor(new StringReader(text));
    }
}
