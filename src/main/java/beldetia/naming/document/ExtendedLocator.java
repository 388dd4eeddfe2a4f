package beldetia.naming.document;

import org.xml.sax.Locator;

/**
 * A Locator that also tells the character position in the document.
 */
public interface ExtendedLocator extends Locator {

	/**
	 * Position of the first character after the text and markup of the current event, counting the
	 * characters of the document as written (entity references included) from 1, as the plain text
	 * positions do. For text without entity references, getCharacterOffsetEnd() - text.length() is
	 * the position of the text's first character.
	 */
	int getCharacterOffsetEnd();
}
