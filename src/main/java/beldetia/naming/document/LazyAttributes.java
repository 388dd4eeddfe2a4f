/*
 * Holds a raw tag string and parses its attributes only when an Attributes method is first called.
 * The result is cached in the attributes field, so later calls reuse it. Every Attributes method
 * delegates through getAttributes, and the unparsed text stays available from getSourceString.
 */
package beldetia.naming.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Lazily parses XML tag attributes from XML string representations
 */
public class LazyAttributes implements Attributes {

	private String content;
	private Attributes attributes;
	/**
	 * Names must be ASCII letters only (any case), and values must be single- or double-quoted.
	 * Unquoted values and names with digits, hyphens or colons match nothing and are silently
	 * skipped.
	 */
	private static final Pattern attrPattern = Pattern.compile("([a-z]+)\\s*=\\s*('[^']*'|\"[^\"]*\")", Pattern.CASE_INSENSITIVE);
	
	LazyAttributes(String content) {
		this.content = content;
	}
	
	public String getSourceString() {
		return content;
	}
	
	/**
	 * A string with no matches still caches a non-null empty AttributesImpl, so parse runs at most
	 * once per instance.
	 */
	Attributes getAttributes() {
		if (attributes == null) {
			attributes = parse(content);
		}
		return attributes;
	}
	
	private static Attributes parse(String content) {
		AttributesImpl attrs = new AttributesImpl();
		Matcher m = attrPattern.matcher(content);
		while (m.find()) {
			String name = m.group(1);
			String quotedValue = m.group(2);
			// For example, the group "\"a.png\"" becomes a.png. Entities such as &amp; are kept as
			// written.
			String value = quotedValue.substring(1, quotedValue.length() - 1); // trims quotes
			// The URI and type are empty, and the local and qualified names are the same. A
			// repeated name is added again instead of being replaced.
			attrs.addAttribute("", name, name, "", value);
		}
		return attrs;
	}

	// Delegates
	public int getLength() {
		return getAttributes().getLength();
	}

	public String getURI(int index) {
		return getAttributes().getURI(index);
	}

	public String getLocalName(int index) {
		return getAttributes().getLocalName(index);
	}

	public String getQName(int index) {
		return getAttributes().getQName(index);
	}

	public String getType(int index) {
		return getAttributes().getType(index);
	}

	public String getValue(int index) {
		return getAttributes().getValue(index);
	}

	public int getIndex(String uri, String localName) {
		return getAttributes().getIndex(uri, localName);
	}

	public int getIndex(String qName) {
		return getAttributes().getIndex(qName);
	}

	public String getType(String uri, String localName) {
		return getAttributes().getType(uri, localName);
	}

	public String getType(String qName) {
		return getAttributes().getType(qName);
	}

	public String getValue(String uri, String localName) {
		return getAttributes().getValue(uri, localName);
	}

	public String getValue(String qName) {
		return getAttributes().getValue(qName);
	}
}
