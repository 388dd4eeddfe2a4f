package beldetia.naming.document;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Reads XML as text and reports elements and text to the handler with the names as written. No DTD
 * is fetched and no namespaces are resolved. The XML declaration, the DOCTYPE, comments and
 * processing instructions are skipped, CDATA sections are reported as text, and the locator tells
 * the character position of every event.
 */
public class TrivialXMLParser implements Parser {

	private static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.APPLICATION_XML);

	private static final Pattern encodingPattern = Pattern.compile("\\A<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']");

	public Set<MediaType> getSupportedTypes(ParseContext context) {
		return SUPPORTED_TYPES;
	}

	public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
			throws IOException, SAXException, TikaException {
		if (!stream.markSupported())
			stream = new BufferedInputStream(stream);
		Charset charset = getCharset(stream, metadata);
		// The stream is left open for the caller.
		new Scanner(new InputStreamReader(stream, charset), handler).scan();
	}

	/**
	 * The charset from the metadata, else from a byte order mark or the XML declaration, else UTF-8.
	 */
	private static Charset getCharset(InputStream stream, Metadata metadata) throws IOException {
		String contentEncoding = metadata.get(Metadata.CONTENT_ENCODING);
		if (contentEncoding != null)
			return Charset.forName(contentEncoding);
		byte[] head = new byte[256];
		stream.mark(head.length);
		int n = 0;
		int r;
		while (n < head.length && (r = stream.read(head, n, head.length - n)) != -1)
			n += r;
		stream.reset();
		if (n >= 2 && head[0] == (byte) 0xFE && head[1] == (byte) 0xFF)
			return StandardCharsets.UTF_16BE;
		if (n >= 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xFE)
			return StandardCharsets.UTF_16LE;
		Matcher m = encodingPattern.matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
		if (m.find())
			return Charset.forName(m.group(1));
		return StandardCharsets.UTF_8;
	}

	/**
	 * Reads the characters once. The locator tells the position of the next unread character, so
	 * at each event it points just after the text or markup of that event.
	 */
	private static class Scanner implements ExtendedLocator {
		/** longest entity reference that is decoded */
		private static final int MAX_REFERENCE = 32;

		private final Reader reader;
		private final ContentHandler handler;
		private final char[] buffer = new char[8192];
		private int pos = 0;
		private int limit = 0;
		/** characters read so far */
		private int offset = 0;
		private int line = 1;
		private int column = 1;
		/** open elements; text outside the root element is not reported */
		private int depth = 0;
		private final StringBuilder text = new StringBuilder();

		Scanner(Reader reader, ContentHandler handler) {
			this.reader = reader;
			this.handler = handler;
		}

		public String getPublicId() {
			return null;
		}

		public String getSystemId() {
			return null;
		}

		public int getLineNumber() {
			return line;
		}

		public int getColumnNumber() {
			return column;
		}

		public int getCharacterOffsetEnd() {
			return offset + 1;
		}

		void scan() throws IOException, SAXException {
			handler.setDocumentLocator(this);
			handler.startDocument();
			// a byte order mark is not counted as a character
			if (available(1) && buffer[pos] == '\uFEFF')
				pos++;
			while (available(1)) {
				if (buffer[pos] == '<') {
					flushText();
					markup();
				} else if (buffer[pos] == '&') {
					reference();
				} else {
					text.append(next());
				}
			}
			flushText();
			handler.endDocument();
		}

		private void markup() throws IOException, SAXException {
			if (lookingAt("<!--")) {
				skipPast("-->");
			} else if (lookingAt("<![CDATA[")) {
				skip(9);
				while (available(1) && !lookingAt("]]>"))
					text.append(next());
				flushText();
				skipPast("]]>");
			} else if (lookingAt("<!")) {
				skipDoctype();
			} else if (lookingAt("<?")) {
				skipPast("?>");
			} else {
				tag();
			}
		}

		private void tag() throws IOException, SAXException {
			String tag = readTag();
			if (tag.startsWith("</")) {
				String name = name(tag, 2);
				if (depth > 0)
					depth--;
				handler.endElement("", name, name);
			} else {
				String name = name(tag, 1);
				depth++;
				handler.startElement("", name, name, new LazyAttributes(tag));
				if (tag.endsWith("/>")) {
					depth--;
					handler.endElement("", name, name);
				}
			}
		}

		/**
		 * Reads from '<' to the '>' that is not inside a quoted attribute value.
		 */
		private String readTag() throws IOException {
			StringBuilder tag = new StringBuilder();
			char quote = 0;
			while (available(1)) {
				char c = next();
				tag.append(c);
				if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '"' || c == '\'') {
					quote = c;
				} else if (c == '>') {
					break;
				}
			}
			return tag.toString();
		}

		private static String name(String tag, int start) {
			int i = start;
			while (i < tag.length()) {
				char c = tag.charAt(i);
				if (Character.isWhitespace(c) || c == '/' || c == '>')
					break;
				i++;
			}
			return tag.substring(start, i);
		}

		/**
		 * Skips a DOCTYPE with its internal subset, in which quoted strings and comments may hold
		 * brackets.
		 */
		private void skipDoctype() throws IOException {
			int brackets = 0;
			char quote = 0;
			skip(2);
			while (available(1)) {
				if (quote == 0 && brackets > 0 && lookingAt("<!--")) {
					skipPast("-->");
					continue;
				}
				char c = next();
				if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '"' || c == '\'') {
					quote = c;
				} else if (c == '[') {
					brackets++;
				} else if (c == ']') {
					brackets--;
				} else if (c == '>' && brackets <= 0) {
					return;
				}
			}
		}

		/**
		 * Decodes a character reference or one of the five XML entities. Other entities (declared in
		 * a DTD) and a '&' that starts no reference stay in the text as written.
		 */
		private void reference() throws IOException {
			available(MAX_REFERENCE);
			int end = pos + 1;
			while (end < limit && end - pos < MAX_REFERENCE && isReferenceChar(buffer[end]))
				end++;
			if (end < limit && end > pos + 1 && buffer[end] == ';') {
				String decoded = decode(new String(buffer, pos + 1, end - pos - 1));
				if (decoded != null) {
					skip(end + 1 - pos);
					text.append(decoded);
					return;
				}
			}
			text.append(next());
		}

		private static boolean isReferenceChar(char c) {
			return Character.isLetterOrDigit(c) || c == '#' || c == '_' || c == '-' || c == '.' || c == ':';
		}

		private static String decode(String name) {
			if (name.charAt(0) == '#') {
				try {
					int codePoint;
					if (name.startsWith("#x"))
						codePoint = Integer.parseInt(name.substring(2), 16);
					else
						codePoint = Integer.parseInt(name.substring(1));
					return new String(Character.toChars(codePoint));
				} catch (IllegalArgumentException e) {
					return null;
				}
			}
			if (name.equals("amp"))
				return "&";
			if (name.equals("lt"))
				return "<";
			if (name.equals("gt"))
				return ">";
			if (name.equals("quot"))
				return "\"";
			if (name.equals("apos"))
				return "'";
			return null;
		}

		private void flushText() throws SAXException {
			if (depth > 0 && text.length() > 0) {
				// a new array for each call, since handlers may change it
				char[] ch = new char[text.length()];
				text.getChars(0, ch.length, ch, 0);
				handler.characters(ch, 0, ch.length);
			}
			text.setLength(0);
		}

		/**
		 * Makes n characters available from pos, or as many as there are left.
		 *
		 * @return whether n characters are available
		 */
		private boolean available(int n) throws IOException {
			if (limit - pos >= n)
				return true;
			System.arraycopy(buffer, pos, buffer, 0, limit - pos);
			limit -= pos;
			pos = 0;
			while (limit < n) {
				int r = reader.read(buffer, limit, buffer.length - limit);
				if (r == -1)
					return false;
				limit += r;
			}
			return true;
		}

		private boolean lookingAt(String s) throws IOException {
			if (!available(s.length()))
				return false;
			for (int i = 0; i < s.length(); i++) {
				if (buffer[pos + i] != s.charAt(i))
					return false;
			}
			return true;
		}

		private char next() throws IOException {
			char c = buffer[pos++];
			offset++;
			if (c == '\n' || c == '\r' && !(available(1) && buffer[pos] == '\n')) {
				line++;
				column = 1;
			} else {
				column++;
			}
			return c;
		}

		private void skip(int n) throws IOException {
			for (int i = 0; i < n && available(1); i++)
				next();
		}

		private void skipPast(String end) throws IOException {
			while (available(1) && !lookingAt(end))
				next();
			skip(end.length());
		}
	}
}
