/*
 * Parses plain text for Tika. It decodes the stream with the declared or auto-detected charset and
 * emits the text as the character content of one body element, between startDocument and
 * endDocument. It also writes the charset it used back into the metadata as both the content type
 * and the content encoding.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.config.ServiceLoader;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class D2STextParser implements Parser {

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.singleton(MediaType.TEXT_PLAIN);

    /**
     * Supplies the charset detectors that AutoDetectReader uses when no encoding is declared.
     */
    private static final ServiceLoader LOADER =
            new ServiceLoader(D2STextParser.class.getClassLoader());

    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(
            InputStream stream, ContentHandler handler,
            Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        Reader reader = getReader(metadata, stream);
        try {
            handler.startDocument();

            handler.startElement(null, "body", "body", new AttributesImpl());
            // The buffer is sized from available() but kept between 64 and 4096 chars. For
            // example, 10 gives 64, 100,000 gives 4096, and 0 gives 64.
            char[] buffer = new char[Math.min(4096, Math.max(64, stream.available()))];
            for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                handler.characters(buffer, 0, n);
            }
            handler.endElement(null, "body", "body");

            handler.endDocument();
        } finally {
            // Closing the reader does not close the caller's stream, since every reader here wraps
            // it in a CloseShieldInputStream.
            reader.close();
        }
    }

    private Reader getReader(Metadata metadata, InputStream stream) throws IOException, TikaException {
        String contentEncoding = metadata.get(Metadata.CONTENT_ENCODING);
        Reader reader;
        Charset charset;
        // A declared CONTENT_ENCODING takes precedence over detection. Charset.forName throws if
        // the name is illegal or unsupported.
        if (contentEncoding != null) {
            charset = Charset.forName(contentEncoding);
            reader = new InputStreamReader(new CloseShieldInputStream(stream), charset);
        } else {
            AutoDetectReader detector = new AutoDetectReader(new CloseShieldInputStream(stream), metadata, LOADER);
            charset = detector.getCharset();
            reader = detector;
        }

        // The content type records the charset actually used, e.g. text/plain; charset=UTF-8.
        metadata.set(
                Metadata.CONTENT_TYPE,
                new MediaType(MediaType.TEXT_PLAIN, charset).toString());
        metadata.set(Metadata.CONTENT_ENCODING, charset.name());
        return reader;
    }
}
