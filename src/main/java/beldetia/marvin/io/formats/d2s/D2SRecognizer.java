/*
 * Decides whether incoming text can stay a "d2s" candidate by tallying its characters. Counts
 * build up in fields across tryToRecognize calls, so the ratio tests cover all text seen so far. A
 * control character, or too few letters or whitespace, removes "d2s" from the recognizer list.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.ByteVector;
import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

import org.apache.tika.Tika;

public class D2SRecognizer extends Recognizer {

    private String formatName;
    ByteVector byteBuffer = new ByteVector();
    /**
     * Running totals shared by every tryToRecognize call on this instance.
     */
    int totalChars;
    int letterCount;
    int whitespaceCount;
    private boolean needMore;
    private static final Logger logger = LoggingUtil.getLogger(D2SRecognizer.class);

    public D2SRecognizer(String formatName) {
        this.formatName = formatName;
    }

    @Override
    public void tryToRecognize(String buf, int len, RecognizerList rl) {
        int i = buf.length();
        // Scans buf from its end; counts already added stay in place if a control character stops
        // the scan.
        while (--i >= 0) {
            char c = buf.charAt(i);
            // control characters mean the input is not plain text
            if (Character.getType(c) == Character.CONTROL) {
                rl.remove("d2s");
                return;
            }
            totalChars++;
            if (Character.isLetter(c)) {
                letterCount++;
            }
            if (Character.isWhitespace(c)) {
                whitespaceCount++;
            }
        }
        if (looksLikeNonText()) {
            rl.remove("d2s");
        }
    }

    // too few letters or whitespace characters for ordinary text
    private boolean looksLikeNonText() {
        // Integer division: 100 characters need at least 50 letters and 5 whitespace characters,
        // and below 20 characters the whitespace bound is 0, so that check cannot fail.
        if (letterCount < totalChars / 2) {
            return true;
        }
        if (whitespaceCount < totalChars / 20) {
            return true;
        }
        return false;
    }

    private Result detectMime() {
        String mimeType = new Tika().detect(byteBuffer.toArray());
        logger.fine("Currently recognized mime type: " + mimeType);
        // Any non-null Tika type yields NeedsMore, so this method never returns Recognized.
        if (mimeType == null) {
            return Result.Failed;
        } else {
            return Result.NeedsMore;
        }
    }

    private enum Result {
        Recognized,
        Failed,
        NeedsMore
    }

    public boolean needsMore() {
        return needMore;
    }
}
