package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Tika parser for PDF documents based on PDFBox: fills the metadata from the document information
 * and writes the text as XHTML through {@link PDF2XHTML}. Subclasses replace the text output by
 * overriding {@link #process}.
 */
public class PDFParser extends AbstractParser {

    private static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.application("pdf"));

    /**
     * Text extraction settings, passed to {@link #process}.
     */
    private static final boolean EXTRACT_ANNOTATION_TEXT = true;
    private static final boolean ENABLE_AUTO_SPACE = true;
    private static final boolean SUPPRESS_DUPLICATE_OVERLAPPING_TEXT = false;
    private static final boolean SORT_BY_POSITION = false;

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        PDDocument document = null;
        try {
            // PDFBox closes the stream it reads; the caller's stream must stay open.
            document = PDDocument.load(new CloseShieldInputStream(stream), true);
            if (document.isEncrypted()) {
                // A document with only an owner password opens with the empty user password, as in
                // Tika's own PDF parser; one that needs a user password stays unreadable.
                try {
                    document.decrypt("");
                } catch (CryptographyException e) {
                    // the content cannot be decrypted
                }
            }
            metadata.set(Metadata.CONTENT_TYPE, "application/pdf");
            extractMetadata(document, metadata);
            process(document, handler, metadata, EXTRACT_ANNOTATION_TEXT, ENABLE_AUTO_SPACE,
                    SUPPRESS_DUPLICATE_OVERLAPPING_TEXT, SORT_BY_POSITION, context);
        } finally {
            if (document != null) {
                document.close();
            }
        }
    }

    private static void extractMetadata(PDDocument document, Metadata metadata) {
        PDDocumentInformation info = document.getDocumentInformation();
        set(metadata, "title", info.getTitle());
        set(metadata, "Author", info.getAuthor());
        set(metadata, "creator", info.getCreator());
        set(metadata, "producer", info.getProducer());
        try {
            Calendar created = info.getCreationDate();
            if (created != null) {
                metadata.set(Metadata.CREATION_DATE, created);
            }
        } catch (IOException e) {
            // a malformed date is left out
        }
        metadata.set(Metadata.PAGE_COUNT, document.getNumberOfPages());
    }

    private static void set(Metadata metadata, String key, String value) {
        if (value != null) {
            metadata.set(key, value);
        }
    }

    /**
     * Writes the content of the loaded document into the handler as XHTML.
     */
    protected void process(PDDocument document, ContentHandler handler,
            Metadata metadata, boolean extractAnnotationText,
            boolean enableAutoSpace,
            boolean suppressDuplicateOverlappingText,
            boolean sortByPosition, ParseContext context)
            throws SAXException, TikaException {
        PDF2XHTML.process(document, handler, metadata, extractAnnotationText, enableAutoSpace,
                suppressDuplicateOverlappingText, sortByPosition);
    }
}
