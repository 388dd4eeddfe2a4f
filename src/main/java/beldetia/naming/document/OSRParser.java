/*
 * Runs OSR on PNG, JPEG and TIFF images and emits the result as one sdf element with type "OSR".
 * Options come from the parse context. Input is read from the file path in the resource-name
 * metadata, not from the stream. No output is written if OSR is disabled, no resource name is set,
 * or OSR returns null.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class OSRParser extends AbstractParser {
	
	private static final Set<MediaType> SUPPORTED_TYPES = new HashSet<>(Arrays.asList(MediaType.image("png"), MediaType.image("jpeg"), MediaType.image("tiff")));

	@Override
	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}
	
	@Override
	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
		XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
		D2S.Options options = context.get(D2S.Options.class);
		if (!OSR.isOSREnabled(options)) {
			return;
		}
		String resourceName = metadata.get(Metadata.RESOURCE_NAME_KEY);
		if (resourceName == null) {
			return;
		}
		// For example, "scan.png{3}" becomes "scan.png", and this path is then handed to
		// OSR.process.
		if (resourceName.endsWith("}")) {
			// Strip the trailing "{...}" suffix to get the file path
			resourceName = resourceName.substring(0, resourceName.lastIndexOf('{'));
		}
		File imageFile = new File(resourceName);
		String osrResult;
		try {
			osrResult = OSR.process(imageFile, options);
		}
		catch (InterruptedException e) {
			// An interrupted OSR run is raised as D2S.StopD2SException instead of being returned
			// as empty output.
			throw new D2S.StopD2SException(e);
		}
		
		if (osrResult == null) { // no OSR result
			return;
		}
		
		// This writes <sdf type="OSR"> with the OSR text as its content. SAX failures are rethrown
		// as IOException.
		try {
			xhtml.startElement("sdf", "type", "OSR");
			xhtml.characters(osrResult);
			xhtml.endElement("sdf");
		}
		catch (SAXException sae) {
			throw new IOException(sae);
		}
	}

}
