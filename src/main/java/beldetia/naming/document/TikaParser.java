package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.osr.OSR;
import beldetia.naming.n2s.Util;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlMapper;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TikaParser implements Runnable, ContentHandler {
	private static final Logger logger = LoggingUtil.getLogger(TikaParser.class);

	final EventHandler events;
	private final InputStream document;
	private final Metadata metadata;
	private ParseContext context = new ParseContext();
	private final Extractor extractor;
	private D2S.Options options;
	private boolean ignoreText = false;
	int page = 0;
	boolean insidePage = false;

	private Locator locator;		
	private ExtendedLocator extendedLocator;

	public static interface EventHandler {
		public void foundHit(Molecule hit);

		public void endOfDocument();

		public void abort(Throwable cause);
	}

	public TikaParser(InputStream document, Metadata metadata, EventHandler events, D2S.Options options) {
		this.document = document;
		this.metadata = metadata;
		this.events = events;
		this.options = options;
		extractor = new Extractor(false, true, options);
		if (options.getInsideTag() != null)
			ignoreText = true;

		if (options.enableOle)
			context.set(EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
		context.set(D2S.Options.class, options);
		context.set(HtmlMapper.class, new D2SHtmlMapper());
	}

	private static final Tika tika = getTika();

	static Tika getTika() {
		try {
			return new Tika(new TikaConfig(TikaParser.class.getResource("/beldetia/naming/document/d2s-tika-config.xml")));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to load custom tika config", e);
			return new Tika();
		}
	}

	@Override
	public void run() {
		try {
			parse();
			events.endOfDocument();
		} catch (Throwable e) {
			if (e instanceof D2S.StopD2SException)
				return;
			if (e.getCause() instanceof D2S.StopD2SException)
				return;
			if (e instanceof InterruptedException)
				return;
			try {
				events.abort(e);
			} catch (D2S.StopD2SException e1) {
				// aborting because of exception, ignore the second from the handler
			}
		}
	}

	private void parse() throws IOException, SAXException, TikaException {
		String contentType = metadata.get("Content-Type");
		Parser parser;
		if ("text/plain".equals(contentType))
			parser = new D2STextParser();
		else if ("application/xml".equals(contentType))
			parser = new TrivialXMLParser();
		else
			parser = tika.getParser();
		parser.parse(document, this, metadata, context);
	}

	private boolean inSpanEmptySoFar = false;
	private int zeroWidthSeparators = 0;

	// OLE containers

	private PatentCDXLoader patentCDXLoader = null;

	private static final ClassID symyxID = new ClassID(new byte[] { -9, -81, 4, 0, 0, 0, 0, 0, -64, 0, 0, 0, 0, 0, 0, 70 }, 0);
	private static final ClassID mrvID = new ClassID(new byte[] { 9, 67, -60, -23, -38, 55, -110, 72, -115, 85, 52, -107, 104, -31, 32, -118 }, 0);
	private static final ClassID chemdrawID = new ClassID(new byte[] { 33, 109, -70, 65, 46, -96, -50, 17, -113, -39, 0, 32, -81, -47, -14, 12 }, 0);

	private static boolean dumpAll = false;

	private final EmbeddedDocumentExtractor embeddedDocumentExtractor = new EmbeddedDocumentExtractor() {
		public boolean shouldParseEmbedded(Metadata metadata) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Embedded document: " + metadata);
			return true;
		}

		public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
				throws SAXException, IOException {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Parsing embedded document: " + metadata);
			if (stream instanceof TikaInputStream) {
				try {
					parseTikaInputStream((TikaInputStream) stream, metadata);
				} catch (IOException e) {
					logger.log(Level.WARNING, "Error while parsing embedded document", e);
				} catch (D2S.StopD2SException e) {
					throw e;
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Error while parsing embedded document", e);
				}
			} else if (stream instanceof CompressorInputStream) {
				try {
					tika.getParser().parse(stream, handler, metadata, context);
				} catch (TikaException e) {
					logger.log(Level.WARNING, "Document inside compressed stream could not be parsed", e);
				}
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("Unknown document: " + metadata.get("resourceName"));
			}
		}

		private void parseTikaInputStream(TikaInputStream stream, Metadata metadata) throws IOException {
			Object openContainer = stream.getOpenContainer();
			if (openContainer == null && POIFSFileSystem.hasPOIFSHeader(stream)) {
				parseDirectory(new POIFSFileSystem(stream).getRoot());
			} else if (openContainer instanceof DirectoryNode) {
				parseDirectory((DirectoryNode) openContainer);
			} else {
				String contentType = metadata.get("Content-Type");
				if (logger.isLoggable(Level.FINE))
					logger.fine("Non DirectoryNode container: " + openContainer + "\tContent-type: " + contentType);

				byte[] bytes = IO.readBytes(stream);
				if ("image/png".equals(contentType) || isPNG(bytes)) {
					parseImage(bytes);
				} else if (bytes.length > 7 && bytes[4] == 1 && bytes[5] == 3 && bytes[6] == 0 && bytes[7] == 4) {
					parseSymyx(bytes);
				} else {
					parseRaw(bytes, metadata.get("resourceName"));
				}
			}
		}

		private boolean isPNG(byte[] bytes) {
			return bytes.length > 8 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
					&& bytes[4] == 0xD && bytes[5] == 0xA && bytes[6] == 0x1A && bytes[7] == 0xA;
		}

		private void parseImage(byte[] bytes) throws IOException {
			if (!OSR.isOSREnabled(options))
				return;
			File file = File.createTempFile("BeldeTia-image", ".png");
			IO.writeBytes(bytes, file);
			String molfile;
			try {
				molfile = OSR.process(file, options);
			} catch (InterruptedException e) {
				throw new D2S.StopD2SException(e);
			} finally {
				file.delete();
			}
			if (molfile != null) {
				try {
					sdf(molfile, "OSR");
				} catch (SAXException e) {
					throw new IOException(e); // TODO handle properly
				}
			}
		}

		private void parseRaw(byte[] bytes, String name) throws IOException {
			if (dumpAll)
				debugDump(bytes, name);
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			try {
				MolImporter importer = new MolImporter(stream, null);
				Molecule molecule = importer.read();
				if (molecule != null) {
					molecule.setProperty("type", importer.getFormat());
					pushHit(molecule);
				}
			} catch (MolFormatException e) {
				logger.fine("Not a recognized format");
			}
		}

		private void parseDirectory(DirectoryNode directory) throws IOException {
			if (directory.getStorageClsid().equals(symyxID)) {
				parseSymyx(directory);
			} else if (directory.getStorageClsid().equals(mrvID)) {
				parseMrv(directory);
			} else if (directory.getStorageClsid().equals(chemdrawID)) {
				parseChemdraw(directory);
			} else if (logger.isLoggable(Level.FINE)) {
				logger.fine("Unknown document class: " + directory.getStorageClsid());
			}
		}

		private void parseSymyx(DirectoryNode directory) throws IOException {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Found embedded document: Symyx (" + directory.getName() + ")");
			DocumentEntry entry;
			if (directory.hasEntry("Contents"))
				entry = (DocumentEntry) directory.getEntry("Contents");
			else
				entry = (DocumentEntry) directory.getEntry("\u0001Ole10Native");
			byte[] bytes = read(entry);
			parseSymyx(bytes);
		}

		private void parseSymyx(byte[] bytes) throws IOException {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Read " + bytes.length + " bytes for Symyx");
			// optional 4-byte prefix, then a little-endian length header followed by the molfile
			int i;
			if (bytes.length > 1 && bytes[0] == 0 && bytes[1] == 0)
				i = 4;
			else
				i = 0;
			if (bytes.length < 4 + i)
				throw new IOException("Symyx data too short: " + bytes.length + " bytes");
			int len0 = bytes[0 + i] & 0xff;
			int len1 = bytes[1 + i] & 0xff;
			int len = len1 * 256 + len0;
			if (logger.isLoggable(Level.FINE))
				logger.fine("Length= " + len);
			if (len > bytes.length - 4 - i)
				throw new IOException("Symyx length " + len + " exceeds available data of " + (bytes.length - 4 - i) + " bytes");

			byte[] data = new byte[len];
			System.arraycopy(bytes, 4 + i, data, 0, len);

			if (dumpAll)
				debugDump(data, len + ".symyx");

			Molecule molecule = MolImporter.importMol(data);
			if (molecule != null) {
				molecule.setProperty("type", "symyx");
				pushHit(molecule);
			} else if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Could not import structure: " + new String(data));
			}
		}

		private void parseMrv(DirectoryNode directory) throws IOException {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Found embedded document: MRV (" + directory.getName() + ")");
			DocumentEntry entry = (DocumentEntry) directory.getEntry("Contents");
			byte[] bytes = read(entry);

			if (dumpAll)
				debugDump(bytes, directory.getName() + ".mrv.ole");

			if (logger.isLoggable(Level.FINE))
				logger.fine("Read " + bytes.length + " bytes");
			int i = 4;
			if (bytes.length < i + 2)
				throw new IOException("MRV data too short: " + bytes.length + " bytes");
			int len0 = bytes[i + 0] & 0xff;
			int len1 = bytes[i + 1] & 0xff;
			int len = len1 * 256 + len0;
			int off = 6;

			// 0xffff marks an extended 4-byte length
			if (len == 0xffff) {
				off += 4;
				if (bytes.length < i + 6)
					throw new IOException("MRV data too short: " + bytes.length + " bytes");
				int len0b = bytes[i + 2] & 0xff;
				int len1b = bytes[i + 3] & 0xff;
				int len2 = bytes[i + 4] & 0xff;
				int len3 = bytes[i + 5] & 0xff;
				len = len2 * 256 * 256 + len1b * 256 + len0b;
				if (logger.isLoggable(Level.FINE))
					logger.fine("Length= " + len + " (len0=" + len0b + ",len1=" + len1b + ",len2=" + len2 + ",len3=" + len3 + ")");
			} else {
				if (logger.isLoggable(Level.FINE))
					logger.fine("Length= " + len + " (len0=" + len0 + ",len1=" + len1 + ")");
			}

			if (len > 0 && (long) off + 2L * len - 1 > bytes.length)
				throw new IOException("MRV length " + len + " exceeds available data of " + bytes.length + " bytes");

			// two bytes per character, keep the first byte of each
			byte[] data = new byte[len];
			for (int j = 0; j < len; j++) {
				data[j] = bytes[off + j * 2];
			}
			if (dumpAll)
				debugDump(data, directory.getName() + ".mrv");
			Molecule molecule = MolImporter.importMol(data, "mrv", null);
			molecule.setProperty("type", "mrv");
			pushHit(molecule);

		}

		private void parseChemdraw(DirectoryNode directory) throws IOException {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Found embedded document: ChemDraw (" + directory.getName() + ")");
			DocumentEntry entry;
			try {
				entry = (DocumentEntry) directory.getEntry("CONTENTS");
			} catch (FileNotFoundException e) {
				logger.warning("ChemDraw embedded structure has no contents");
				return;
			}
			byte[] bytes = read(entry);
			if (logger.isLoggable(Level.FINE))
				logger.fine("Read " + bytes.length + " bytes");
			if (dumpAll)
				debugDump(bytes, directory.getName() + ".cdx");
			Molecule molecule = MolImporter.importMol(bytes, "cdx", null);
			molecule.setProperty("type", "cdx");
			pushHit(molecule);
		}

		private byte[] read(DocumentEntry entry) throws IOException {
			return IO.readBytes(new DocumentInputStream(entry));
		}

		private void debugDump(byte[] bytes, String name) throws IOException {
			File file = new File("/tmp/" + name);
			OutputStream os = new FileOutputStream(file);
			os.write(bytes);
			os.close();
		}
	};

	// XML

	private ExtendedLocator getXercesLocator(Locator locator) {
		return null;
	}

	private ExtendedLocator failedLocator(Exception e) {
		logger.log(Level.WARNING, "Failed to get Locator, character locations will not be reported", e);
		return null;
	}

	public void setDocumentLocator(Locator locator) {
		logger.finest("Document has Locator: " + locator.getClass());
		this.locator = locator;
		if (locator instanceof ExtendedLocator)
			extendedLocator = (ExtendedLocator) locator;
		else
			extendedLocator = getXercesLocator(locator);
	}

	public void startDocument() throws SAXException {
		logger.fine("Starting processing document as " + metadata.get("Content-Type"));
	}

	private void storeMetadata(Molecule molecule) {
		add(molecule, "title", "title");
		add(molecule, "Author", "author", "Last-Author", "last author");
		add(molecule, Metadata.CREATION_DATE, "creation date");
		// Patents
		add(molecule, "patent ID", "patent ID");
		add(molecule, "IPC", "IPC");
		add(molecule, "IPCR", "IPCR");
		add(molecule, "assignees", "assignees");
		add(molecule, "inventors", "inventors");
	}

	public void endDocument() throws SAXException {
		processAll();
		ignoreText = true;

		if (options.metadataMol) {
			Molecule molecule = new Molecule();
			molecule.setComment("Metadata for the containing document");
			storeMetadata(molecule);
			if (molecule.properties().size() > 0)
				pushHit(molecule);
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	private List<String> currentTagPath = new ArrayList<String>();
	private int charPosition = 1;

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentTagPath.add(qName);
		if (breaks(qName))
			processAll();
		// Paging
		if (isPageElement(qName, attributes)) {
			page++;
			insidePage = true;
			if (page >= options.startPage && page <= options.endPage) {
				ignoreText = false;
				logger.fine("Processing page " + page);
			} else {
				ignoreText = true;
			}
		}
		if ("sdf".equals(qName)) {
			inSDF = true;
			sdfType = attributes.getValue("type");
		}
		if ("d2s:ocr".equals(qName)) {
			inOCR = true;
		}
		if (ignoreText && qName.equalsIgnoreCase(options.getInsideTag())) {
			ignoreText = false;
		}
		// Subscript
		if ("sub".equals(qName))
			inSub = true;
		if ("span".equals(qName) && options.pdf2html) {
			String fontClass = attributes.getValue("class");
			if (fontClass != null) {
				if (fontClass.startsWith("_ ")) {
					inSpanEmptySoFar = true;
				} else if (fontClass.startsWith("ff")) {
					zeroWidthSeparators = 2;
				}
			}
		}
		if ("us-patent-grant".equals(qName) || "us-patent-application".equals(qName) || "patent-application-publication".equals(qName)) {
			isUSPatent = true;
		}

		if (isUSPatent) {
			if (tagPath("chemistry")) {
				String id = attributes.getValue("num");
				Molecule molecule = loadPatentCDX(id);
				if (molecule != null) {
					molecule.setName("");
					molecule.properties().setObject("type", molecule.getInputFormat());
					pushHit(molecule);
				}
			}
			if (tagPath("abstract") || tagPath("subdoc-abstract")) {
				section = "abstract";
			}
			if (tagPath("citation")) {
				section = "citation";
			}
			if (tagPath("description") || tagPath("subdoc-description")) {
				section = "description";
			}
			if (tagPath("claim")) {
				String claimNo = attributes.getValue("num");
				if (claimNo != null) {
					section = "claim " + prettifyClaimNumber(claimNo);
				}
				claimNo = attributes.getValue("id");
				if (claimNo != null) {
					section = "claim " + prettifyClaimNumber(claimNo);
				}
			}
		}
	}

	private boolean breaks(String qName) {
		return HTMLWordReader.breaksSentences(qName, !options.noParaBreak) || "sdf".equals(qName);
	}

	private String prettifyClaimNumber(String id) {
		int end = id.length();
		int i = end;
		while (i > 0 && id.charAt(i - 1) >= '0' && id.charAt(i - 1) <= '9') {
			i--;
			if (id.charAt(i) != '0')
				end = i;
		}
		return id.substring(end);

	}

	private Molecule loadPatentCDX(String id) {
		if (patentCDXLoader == null) {
			patentCDXLoader = new PatentCDXLoader(metadata.get("patent ID"), metadata.get("resourceName"));
		}

		try {
			return patentCDXLoader.loadCDX(id);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failure to load CDX file linked from patent", e);
		}
		return null;
	}

	private void processAll() {
		if (previousText != null) {
			pushReadyText(previousText, previousPos);
			previousText = null;
		}
		extractor.processAll();
		pushHits();
		clearContext();
	}

	private boolean isPageElement(String qName, Attributes attributes) {
		return "div".equals(qName) && "page".equals(attributes.getValue("class"));
	}

	// Patents etc..
	private boolean inSDF = false;
	private boolean inOCR = false;
	private String sdfType;
	private boolean inSub = false;
	private boolean isUSPatent = false;
	private String section = null;

	private void sdf(String molfile, String type) throws SAXException {
		inSDF = true;
		sdfType = type;
		characters(molfile.toCharArray(), 0, molfile.length());
		inSDF = false;
		sdfType = null;
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!currentTagPath.isEmpty())
			currentTagPath.remove(currentTagPath.size() - 1);
		if ("sdf".equals(qName)) {
			inSDF = false;
			sdfType = null;
		}
		if ("d2s:ocr".equals(qName)) {
			inOCR = false;
		}
		if ("sub".equals(qName)) {
			inSub = false;
		}
		if ("span".equals(qName)) {
			if (inSpanEmptySoFar) {
				zeroWidthSeparators = 1;
			}
			inSpanEmptySoFar = false;
		}
		if ("div".equals(qName)) {
			processAll();
			insidePage = false;
		}
		if (qName.equalsIgnoreCase(options.getInsideTag())) {
			ignoreText = true;
		}
		if (isUSPatent && (qName.equals("claim") || qName.equals("description") || qName.equals("abstract") || qName.equals("invention-title")
				|| qName.equals("title-of-invention") || qName.equals("citation"))) {
			processAll();
			section = null;
		}
	}

	private boolean tagPath(String... names) {
		if (names.length > currentTagPath.size())
			return false;
		int ofs = currentTagPath.size() - names.length;
		for (int i = names.length; --i >= 0;) {
			if (!names[i].equals(currentTagPath.get(ofs + i)))
				return false;
		}
		return true;
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		if (ignoreText || length == 0)
			return;
		if (!(inSDF || options.enableText))
			return;
		if (options.enableOCR == D2S.Options.OnOffDefault.On && !inOCR)
			return;
		String text = new String(ch, start, length);
		if (isUSPatent)
			handleUSPTOText(length, text);

		if (inSDF) {
			processSDF(text);
			return;
		}
		pushText(text);
		pushHits();
	}

	private boolean handleUSPTOText(int length, String text) {
		// Title, IPC, assignees, inventors
		if (tagPath("invention-title") || tagPath("title-of-invention")) {
			section = "title";
			metadata.set("title", text);
		}
		if (tagPath("publication-reference", "document-id", "country")) {
			metadata.set("patent ID", text);
		}
		if (tagPath("publication-reference", "document-id", "doc-number")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("publication-reference", "document-id", "kind")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("publication-reference", "document-id", "date")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}

		if (tagPath("subdoc-bibliographic-information", "document-id", "doc-number")) {
			metadata.set("patent ID", "US-" + text);
		}
		if (tagPath("subdoc-bibliographic-information", "document-id", "kind-code")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("subdoc-bibliographic-information", "document-id", "document-date")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}

		if (tagPath("classification-ipc", "classification-ipc-primary", "ipc")) {
			String ipc = metadata.get("IPC");
			if (ipc == null)
				ipc = "";
			else
				ipc += "\n";
			ipc += text;
			metadata.set("IPC", ipc);
		}
		if (tagPath("classification-ipc", "classification-ipc-secondary", "ipc")) {
			String ipc = metadata.get("IPC");
			if (ipc == null)
				ipc = "";
			else
				ipc += "\n";
			ipc += text;
			metadata.set("IPC", ipc);
		}
		if (tagPath("classification-ipcr", "section")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null)
				ipcr = "";
			else
				ipcr += "\n";
			ipcr += text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "class")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null)
				return true; // Dead tag?
			ipcr += text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "subclass")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null)
				return true; // Dead tag?
			ipcr += text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "main-group")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null)
				return true; // Dead tag?
			ipcr += " " + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "subgroup")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null)
				return true; // Dead tag?
			ipcr += "/" + text;
			metadata.set("IPCR", ipcr);
		}

		if (tagPath("assignees", "assignee", "addressbook", "orgname")) {
			String s = metadata.get("assignees");
			if (s == null)
				s = "";
			else
				s += "\n";
			s += text;
			metadata.set("assignees", s);
		}
		if (tagPath("assignees", "assignee", "addressbook", "address", "city")) {
			String s = metadata.get("assignees");
			if (s == null)
				return true; // Dead tag?
			s += " (" + text;
			metadata.set("assignees", s);
		}
		if (tagPath("assignees", "assignee", "addressbook", "address", "country")) {
			String s = metadata.get("assignees");
			if (s == null)
				return true; // Dead tag?
			s += ", " + text + ")";
			metadata.set("assignees", s);
		}
		if (tagPath("inventors", "first-named-inventor", "name", "given-name")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += "\n";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("inventors", "first-named-inventor", "name", "middle-name")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += " ";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("inventors", "first-named-inventor", "name", "family-name")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += " ";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "city")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += ", ";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "state")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += ", ";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "country-code")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += ", ";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("applicants", "applicant", "addressbook", "last-name")) {
			String s = metadata.get("inventors");
			if (s == null)
				s = "";
			else
				s += "\n";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("applicants", "applicant", "addressbook", "first-name")) {
			String s = metadata.get("inventors");
			if (s == null)
				return true; // Dead tag?
			s += ", ";
			s += text;
			metadata.set("inventors", s);
		}
		if (tagPath("applicants", "applicant", "addressbook", "address", "city")) {
			String s = metadata.get("inventors");
			if (s == null)
				return true; // Dead tag?
			s += " (" + text;
			metadata.set("inventors", s);
		}
		if (tagPath("applicants", "applicant", "addressbook", "address", "country")) {
			String s = metadata.get("inventors");
			if (s == null)
				return true; // Dead tag?
			s += ", " + text + ")";
			metadata.set("inventors", s);
		}
		// a short number in a table entry ends the current chunk
		if (tagPath("entry") && length <= 4 && TextUtils.isNumber(text)) {
			processAll();
			return true;
		}
		return false;
	}

	private void applySubscriptTag(char[] ch) {
		for (int i = 0; i < ch.length; i++) {
			char ch1 = ch[i];
			if (ch1 >= '0' && ch1 <= '9')
				ch1 = (char)('₀' + (ch1 - '0'));
			ch[i] = ch1;
		}
	}

	private void processSDF(String molfile) {
		ByteArrayInputStream stream = new ByteArrayInputStream(molfile.getBytes(IO.UTF8));
		try {
			MolImporter importer = new MolImporter(stream, "sdf", IO.UTF8.displayName());
			Molecule molecule;
			while ((molecule = importer.read()) != null) {
				molecule.properties().setString("type", sdfType);
				if (filterOut(molecule))
					continue;
				molecule.setName(null); // remove weird OSR names
				for (String key : OSR.propertiesToDelete) {
					molecule.properties().set(key, null);
				}
				pushHit(molecule);
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Error while importing data after OSR", e);
		}
	}

	private boolean filterOut(Molecule molecule) {
		if (OSR.looksBad(molecule, options)) {
			return true;
		}
		return false;
	}

	private boolean isPlainText() {
		return options.pdfboxCharPos || metadata.get("Content-Type").startsWith("text/plain");
	}

	private boolean isText() {
		return extendedLocator != null || isPlainText();
	}

	private void pushText(String text) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Got text: '" + text + "' at location " + display(locator));

		if (isPlainText()) {
			pushText(text, charPosition);
			charPosition += text.length();
		} else {
			if (locator != null) {
				if (extendedLocator != null) {
					int pos = extendedLocator.getCharacterOffsetEnd() - text.length();
					pushText(text, pos);
					return;
				} else if (locator.getLineNumber() == 0 && locator.getColumnNumber() > 0) {
					int pos = locator.getColumnNumber() - text.length();
					pushText(text, pos);
					return;
				}
			}
			pushText(text, charPosition);
			charPosition += text.length();
		}
	}

	private StringBuilder contextText = new StringBuilder();
	private int contextTextStart;
	private String previousText = null;
	private int previousPos = -1;


	private void pushText(String text, int pos) {
		int end = pos + text.length();
		if (previousText != null) {
			if (pos == previousPos + previousText.length() || zeroWidthSeparators > 0) {
				text = previousText + text;
				pos = previousPos;

			} else {
				pushReadyText(previousText, previousPos);
			}
			previousText = null;
		}
		zeroWidthSeparators--;
		// hold back the trailing partial word until the next chunk arrives
		int i = text.length();
		while (i > 0 && !Extractor.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		if (i < text.length()) {
			previousText = text.substring(i);
			text = text.substring(0, i);
			if (i == 0) {
				previousPos = pos + text.length();
				return;
			}
			previousPos = end - previousText.length();
		}
		pushReadyText(text, pos);
	}

	private void pushReadyText(String text, int pos) {
		for (int i = 0, l = contextTextStart + contextText.length(), ll = pos - l; i < ll; i++) {
			contextText.append(' ');
		}
		contextText.append(text);
		int max = text.length() + options.contextRadius * 2 + 1000;
		int toDeleteFirst = contextText.length() - max;
		if (toDeleteFirst > 0) {
			// trim size of the buffer
			contextText.delete(0, toDeleteFirst);
			contextTextStart += toDeleteFirst;
		}
		extractor.putChunk(text, pos);
	}

	private void clearContext() {
		contextTextStart += contextText.length();
		contextText.setLength(0);
	}

	private String display(Locator locator) {
		if (locator == null)
			return "<NULL>";
		String s;
		if (extendedLocator != null)
			s = "<char=" + extendedLocator.getCharacterOffsetEnd() + ", line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber()
					+ ">";
		else
			s = "<line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber() + ">";
		return s;
	}

	private void pushHits() {
		for (Extractor.Token m : extractor.hits) {
			pushHit(createHit((Extractor.Hit) m));
		}
		extractor.hits.clear();
	}

	private void pushHit(Molecule hit) {
		if (insidePage) {
			hit.setPropertyObject("page", Integer.valueOf(page));
		}
		if (section != null)
			hit.setPropertyObject("section", section);

		if (options.saveBytePosition) {
			long bytePos = getBytePos(hit);
			if (bytePos > 0)
				hit.setPropertyObject("byte", Long.valueOf(bytePos));
		}

		if (options.metadata)
			storeMetadata(hit);
		events.foundHit(hit);
	}

	private void add(Molecule molecule, Property key, String molprop) {
		Object obj;
		if (key.getPrimaryProperty().getValueType() == Property.ValueType.DATE) {
			obj = metadata.getDate(key);
		} else {
			obj = metadata.get(key);
		}
		if (obj != null)
			molecule.setPropertyObject(molprop, obj);
	}

	private void add(Molecule molecule, String key, String molprop) {
		String val = metadata.get(key);
		if (val != null) {
			molecule.setPropertyObject(molprop, val);
		}
	}

	private void add(Molecule molecule, String key, String molprop, String key2, String molprop2) {
		String val = metadata.get(key);
		if (val != null) {
			molecule.setPropertyObject(molprop, val);
		}
		String val2 = metadata.get(key2);
		if (val2 != null && !val2.equals(val)) {
			molecule.setPropertyObject(molprop2, val2);
		}
	}

	private Molecule createHit(Extractor.Hit hit) {
		Molecule hitStructure = hit.molecule;
		hitStructure.setProperty("text", hit.name);
		if (hit.value != null) {
			int pos = (Integer) hit.value;
			int i = hit.text.indexOf(hit.name);
			if (i > 0)
				pos += i;
			if (pos > 0) {
				if (isText()) {
					hitStructure.setPropertyObject("character", pos);
				}
			}
			String context = cleanupContext(pos, hit.text.length());
			if (context.length() > hit.name.length()) {
				hitStructure.setProperty("context", context);
				if (options.contextIndex)
					hitStructure.setPropertyObject("context index", Integer.valueOf(contextIndex(pos)));
			}
		}
		return hitStructure;
	}

	/**
	 * Snips and improves the readability of context at inclusive 0-indexed position.
	 *
	 * @param pos
	 *            assumed to be >= contextTextStart
	 */
	private String cleanupContext(int pos, int length) {
		int start = pos - options.contextRadius - 1 - contextTextStart;
		if (start < 0) {
			start = 0;
		} else {
			int i = contextText.toString().indexOf(' ', start);
			if (i != -1 && i < pos - contextTextStart)
				start = i;
		}
		int end = pos - contextTextStart + length + options.contextRadius + 1;
		if (end > contextText.length()) {
			end = contextText.length();
		} else {
			int i = contextText.toString().lastIndexOf(' ', end);
			if (i != -1 && i > pos - contextTextStart)
				end = i;

		}
		if (end < start)
			return "";
		contextStart = start;
		String context = contextText.substring(start, end).trim();
		context = whitespaces.matcher(context).replaceAll(" ");
		return context;
	}

	Pattern whitespaces = Pattern.compile("\\s+");

	/** Where in contextText the context that cleanupContext made last starts. */
	private int contextStart;

	/**
	 * The index of the text at pos in the context that cleanupContext made last: the length of the
	 * context's cleaned-up text before it.
	 */
	private int contextIndex(int pos) {
		int at = Math.max(pos - contextTextStart, contextStart);
		String before = contextText.substring(contextStart, at) + ".";
		return whitespaces.matcher(before.trim()).replaceAll(" ").length() - 1;
	}

	private long getBytePos(Molecule molecule) {
		Integer x = (Integer) molecule.properties().getObject("character");
		if (x != null)
			return x.longValue() + Util.getProperty(molecule, "text").length();
		if (document instanceof PositionedInputStream) {
			PositionedInputStream document = (PositionedInputStream) this.document;
			long fp = document.getFilePointer();
			try {
				long length = document.length();
				if (fp != length)
					return fp;
				else {
					// Poor man's approximation of the byte position
					int maxPages = getMaxPage();
					if (maxPages <= 0)
						return fp;
					return (length * page) / maxPages;
				}
			} catch (IOException e) {
				return fp;
			}
		} else {
			return 0;
		}
	}

	private int getMaxPage() {
		// Look for a page count entry
		String val = metadata.get(Metadata.PAGE_COUNT);
		if (val == null)
			val = metadata.get("xmpTPg:NPages");
		if (val != null) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// do nothing
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void skippedEntity(String name) throws SAXException {
	}

}
