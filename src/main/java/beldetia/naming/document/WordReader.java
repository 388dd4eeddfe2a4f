package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a text into whitespace-delimited words, keeping track of the line and the character
 * position of each word.
 */
public class WordReader {

    /**
     * Returned by {@link #readWord()} between sentences. Callers compare it by identity, so a word
     * of the text with the same characters is never taken for it.
     */
    public static final String newSentenceMarker = new String("<<NEWSENTENCE>>");

    /**
     * Set by subclasses when a sentence break was read; readWord reports it before the next word.
     */
    protected boolean newSentence = false;

    private final Reader in;
    /** Characters read so far. */
    private int position = 0;
    /** Line of the character last read, counted from 1. */
    private int line = 1;
    private boolean lastWasCR = false;
    private int wordLine = 0;
    private int wordStart = 0;
    /** The first character of a word held back while the sentence marker is returned. */
    private int pending = -1;
    private boolean hasPending = false;

    public WordReader(Reader in) {
        this.in = in;
    }

    /**
     * Reads the next character, or -1 at the end, counting lines and characters.
     * "\n", "\r\n" and "\r" each end one line.
     */
    int read() throws IOException {
        int c = in.read();
        if (c == -1) {
            return c;
        }
        position++;
        if (c == '\r') {
            line++;
        } else if (c == '\n' && !lastWasCR) {
            line++;
        }
        lastWasCR = (c == '\r');
        return c;
    }

    private static boolean isWhitespace(int c) {
        return Character.isWhitespace(c) || c == '\u00a0';
    }

    /**
     * Returns the next word, {@link #newSentenceMarker} once when a sentence break comes before
     * it, or null at the end of the text.
     */
    public String readWord() throws IOException {
        int c;
        if (hasPending) {
            hasPending = false;
            c = pending;
        } else {
            do {
                c = read();
            } while (c != -1 && isWhitespace(c));
            wordLine = line;
            wordStart = position;
            // The flag is checked after the whitespace before the word, so a break read there
            // (e.g. a block tag) separates this word from the previous one.
            if (newSentence) {
                newSentence = false;
                if (c != -1) {
                    pending = c;
                    hasPending = true;
                }
                return newSentenceMarker;
            }
        }
        if (c == -1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        do {
            sb.append((char) c);
            c = read();
        } while (c != -1 && !isWhitespace(c));
        return sb.toString();
    }

    /**
     * @return the line (counted from 1) on which the last word started
     */
    public int getLine() {
        return wordLine;
    }

    /**
     * @return the position of the last word's first character in the text, counted from 1
     *         (the first character of the text is 1)
     */
    public int getWordStart() {
        return wordStart;
    }

    /**
     * @return the number of characters read so far
     */
    public int getCharacterPosition() {
        return position;
    }
}
