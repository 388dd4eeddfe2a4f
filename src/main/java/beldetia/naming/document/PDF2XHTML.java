package beldetia.naming.document;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes the text of a PDF document as XHTML into a content handler: one
 * {@code <div class="page">} per page, one {@code <p>} per paragraph. Whatever the stripper writes
 * to its Writer is not used.
 */
public class PDF2XHTML extends DownstreamPDFTextStripper {

    /**
     * All output goes here; SAX errors are passed up wrapped in IOException.
     */
    protected final XHTMLContentHandler handler;
    private final boolean extractAnnotationText;
    /**
     * PDFTextStripper keeps its own flag private, so paragraph state is tracked here.
     */
    private boolean inParagraph = false;

    public static void process(PDDocument document,
            ContentHandler handler, Metadata metadata,
            boolean extractAnnotationText, boolean enableAutoSpace,
            boolean suppressDuplicateOverlappingText,
            boolean sortByPosition)
            throws SAXException, TikaException {
        try {
            // writeText requires a Writer; the content handler is the only output.
            PDF2XHTML strip = new PDF2XHTML(handler, metadata, extractAnnotationText,
                    enableAutoSpace, suppressDuplicateOverlappingText, sortByPosition);
            strip.writeText(document, new StringWriter());
        } catch (IOException ex) {
            if (ex.getCause() instanceof SAXException) {
                throw (SAXException) ex.getCause();
            }
            throw new TikaException("Unable to extract PDF content", ex);
        }
    }

    protected PDF2XHTML(ContentHandler handler, Metadata metadata,
            boolean extractAnnotationText, boolean enableAutoSpace,
            boolean suppressDuplicateOverlappingText, boolean sortByPosition) throws IOException {
        this.handler = new XHTMLContentHandler(handler, metadata);
        this.extractAnnotationText = extractAnnotationText;
        setForceParsing(true);
        setSortByPosition(sortByPosition);
        setSuppressDuplicateOverlappingText(suppressDuplicateOverlappingText);
        setShouldSeparateByBeads(true);
        // Without auto space, words are separated only by the spaces the document itself holds.
        setWordSeparator(enableAutoSpace ? " " : "");
        setLineSeparator("\n");
    }

    @Override
    protected void startDocument(PDDocument pdf) throws IOException {
        try {
            handler.startDocument();
        } catch (SAXException e) {
            throw new IOException("Unable to start a document", e);
        }
    }

    @Override
    protected void endDocument(PDDocument pdf) throws IOException {
        try {
            handler.endDocument();
        } catch (SAXException e) {
            throw new IOException("Unable to end a document", e);
        }
    }

    @Override
    protected void startPage(PDPage page) throws IOException {
        try {
            handler.startElement("div", "class", "page");
        } catch (SAXException e) {
            throw new IOException("Unable to start a page", e);
        }
    }

    /**
     * Closes an open paragraph, writes the annotation texts, one paragraph each, and closes the
     * page.
     */
    @Override
    protected void endPage(PDPage page) throws IOException {
        if (inParagraph) {
            writeParagraphEnd();
        }
        try {
            if (extractAnnotationText) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    String contents = annotation.getContents();
                    if (contents != null && contents.length() > 0) {
                        handler.startElement("p");
                        handler.characters(contents);
                        handler.endElement("p");
                    }
                }
            }
            handler.endElement("div");
        } catch (SAXException e) {
            throw new IOException("Unable to end a page", e);
        }
    }

    /**
     * Closes the open paragraph first, if any.
     */
    @Override
    protected void writeParagraphStart() throws IOException {
        if (inParagraph) {
            writeParagraphEnd();
        }
        inParagraph = true;
        try {
            handler.startElement("p");
        } catch (SAXException e) {
            throw new IOException("Unable to start a paragraph", e);
        }
    }

    /**
     * Opens a paragraph first if none is open, so start and end tags always pair.
     */
    @Override
    protected void writeParagraphEnd() throws IOException {
        if (!inParagraph) {
            writeParagraphStart();
        }
        inParagraph = false;
        try {
            handler.endElement("p");
        } catch (SAXException e) {
            throw new IOException("Unable to end a paragraph", e);
        }
    }

    @Override
    protected void writeString(String text) throws IOException {
        try {
            handler.characters(text);
        } catch (SAXException e) {
            throw new IOException("Unable to write a string: " + text, e);
        }
    }

    @Override
    protected void writeWordSeparator() throws IOException {
        writeString(getWordSeparator());
    }

    @Override
    protected void writeLineSeparator() throws IOException {
        writeString(getLineSeparator());
    }
}
