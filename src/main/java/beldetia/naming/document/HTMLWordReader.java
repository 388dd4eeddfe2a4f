/*
 * Reads characters like WordReader but filters out HTML tags. Each tag from '<' to '>' is replaced
 * by one space, and tags listed as block-level or as paragraph breakers set WordReader's
 * newSentence flag, so sentences do not run across such elements.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

public class HTMLWordReader extends WordReader {

    final static char breakChar = (char) 0x2008;

    public HTMLWordReader(Reader in) {
        super(in);
    }

    @Override
    int read() throws IOException {
        int in = super.read();

        // All text between the brackets, attributes and a leading slash included, becomes the tag
        // name. Only a bare name such as "li" or "DIV" matches the set.
        if (in == '<') {
            // Search until next token '>'
            String tag = "";
            int nextIn;
            while ((nextIn = super.read()) != '>') {
                // End of input inside an unterminated tag returns -1 and drops the partial tag.
                if(nextIn == -1) {
                    return nextIn;
                }
                tag += (char) nextIn;
            }

            // true makes P break sentences as well as the listed block tags.
            boolean breakSentence = breaksSentences(tag, true);
            if (breakSentence) {
                newSentence = true;
            }
            in = ' ';
        }
        return in;
    }

    /**
     * Built once at class load; names are upper case to match the upper-cased tag in
     * breaksSentences.
     */
    final static HashSet<String> sentenceBreakers = getSentenceBreakers();

    static HashSet<String> getSentenceBreakers() {
        HashSet<String> sentenceBreakers = new HashSet<String>();
        String breakers[] = {
            "ADDRESS",
            "BLOCKQUOTE",
            "CENTER",
            "DIR",
            "DIV",
            "DL",
            "FIELDSET",
            "FORM",
            "H1",
            "H2",
            "H3",
            "H4",
            "H5",
            "H6",
            "HR",
            "ISINDEX",
            "MENU",
            "NOFRAMES",
            "NOSCRIPT",
            "OL",
            "PRE",
            "TABLE",
            "UL",
            "DD",
            "DT",
            "FRAMESET",
            "LI",
            "TBODY",
            "TD",
            "TFOOT",
            "TH",
            "THEAD",
            "TR",
            "A",
            "ARTICLE",
            "ASIDE",
            "DETAILS",
            "SUMMARY",
            "FIGURE",
            "FIGCAPTION",
            "FOOTER",
            "HEADER",
            "HGROUP",
            "NAV",
            "SECTION"
        };
        sentenceBreakers.addAll(Arrays.asList(breakers));
        return sentenceBreakers;
    }

    /**
     * @param p breaks paragraphs also (default is sentences only)
     */
    static boolean breaksSentences(String tag, boolean p) {
        // Upper-casing makes the lookup case-insensitive, so "li" and "Li" both match "LI".
        tag = tag.toUpperCase();
        if (p && "P".equals(tag)) {
            return true;
        }
        return sentenceBreakers.contains(tag);
    }
}
