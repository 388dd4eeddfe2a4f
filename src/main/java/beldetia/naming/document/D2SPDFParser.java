/*
 * Replaces the PDF parser's processing step so that the D2S.Options carried in the ParseContext
 * reach D2SPDF2XHTML, which then extracts text and images.
 */
package beldetia.naming.document;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class D2SPDFParser extends PDFParser {

    @Override
    protected void process(PDDocument document, ContentHandler handler,
            Metadata metadata, boolean extractAnnotationText,
            boolean enableAutoSpace,
            boolean suppressDuplicateOverlappingText,
            boolean sortByPosition, ParseContext context)
            throws SAXException, TikaException {
        // The caller must register a D2S.Options in the context under this class key, because the
        // stripper's constructor reads its fields directly.
        D2S.Options options = context.get(D2S.Options.class);
        D2SPDF2XHTML.process(document, handler, metadata, extractAnnotationText, enableAutoSpace, suppressDuplicateOverlappingText, sortByPosition, options);
    }
}
