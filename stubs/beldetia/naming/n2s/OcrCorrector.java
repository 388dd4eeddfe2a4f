/*
 * Stand-in for the outside naming engine's correction of OCR errors in names (outside code,
 * replaced here; the engine is handed on to OPSIN). Stage 1 runs on every name; stages 2 and 3
 * run only when nothing converted, stage 3 after stage 2.
 */
package beldetia.naming.n2s;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrCorrector {

    /** Dashes that look like a hyphen. */
    private static final String dashes = "\u2010\u2011\u2012\u2013\u2014\u2015\u2212\ufe58\ufe63\uff0d";
    /** Quotes and accents that look like a prime. */
    private static final String quotes = "\u2018\u2019\u201b\u2032\u00b4`\uff07\u02b9\u02bc";

    /**
     * A locant set in which l, I or | may stand for 1 and O or o for 0: comma-separated locants,
     * each with optional primes, after the start, a hyphen, a space or an opening bracket, and
     * before a hyphen. "l,2" in "l,2-dichloroethane" and "l,l'" in "2,2'-dichloro-l,l'-biphenyl".
     */
    private static final Pattern locants = Pattern.compile(
            "(?:^|(?<=[-(\\[{ ]))([0-9lI|Oo]+'*(?:,[0-9lI|Oo]+'*)*)(?=-)");

    /**
     * Stage 1: look-alike dashes become "-", look-alike single quotes and primes "'", a double
     * prime "''" and a triple prime "'''".
     */
    public static String correctOCRerrors(String name) {
        StringBuilder sb = null;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            String replacement = null;
            if (dashes.indexOf(ch) != -1) {
                replacement = "-";
            } else if (quotes.indexOf(ch) != -1) {
                replacement = "'";
            } else if (ch == '\u2033') {
                replacement = "''";
            } else if (ch == '\u2034') {
                replacement = "'''";
            }
            if (replacement != null && sb == null) {
                sb = new StringBuilder(name.length() + 2);
                sb.append(name, 0, i);
            }
            if (sb != null) {
                if (replacement != null) {
                    sb.append(replacement);
                } else {
                    sb.append(ch);
                }
            }
        }
        return sb == null ? name : sb.toString();
    }

    /**
     * Stage 2: confusions that only a misread can explain. In a locant set of several locants, l,
     * I and | become 1 ("l,2-" to "1,2-", "l,l'-" to "1,1'-"); in a single locant with a digit too
     * ("1l-" to "11-"). O and o become 0 next to a digit ("1O-" to "10-"); a lone O stays, being
     * the oxygen locant of "O,O'-" or "N,O-".
     */
    public static String correctOCRerrorsStage2(String name) {
        return correctLocants(name, false);
    }

    /**
     * Stage 3: a lone locant made only of l, I or | becomes 1s ("l-chlorobutane" to
     * "1-chlorobutane", "butan-l-ol" to "butan-1-ol"). It comes last, since "l-" is also the
     * stereo prefix of "l-alanine".
     */
    public static String correctOCRerrorsStage3(String name) {
        return correctLocants(name, true);
    }

    private static String correctLocants(String name, boolean loneLocants) {
        Matcher m = locants.matcher(name);
        StringBuilder sb = null;
        int from = 0;
        while (m.find()) {
            String set = m.group(1);
            String[] parts = set.split(",");
            StringBuilder corrected = new StringBuilder(set.length());
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    corrected.append(',');
                }
                corrected.append(correctLocant(parts[i], parts.length > 1, loneLocants));
            }
            if (!corrected.toString().equals(set)) {
                if (sb == null) {
                    sb = new StringBuilder(name.length());
                }
                sb.append(name, from, m.start(1)).append(corrected);
                from = m.end(1);
            }
        }
        if (sb == null) {
            return name;
        }
        return sb.append(name, from, name.length()).toString();
    }

    private static String correctLocant(String locant, boolean inList, boolean loneLocants) {
        boolean digit = false;
        boolean onlyOnes = true;
        for (int i = 0; i < locant.length(); i++) {
            char ch = locant.charAt(i);
            if ('0' <= ch && ch <= '9') {
                digit = true;
            }
            if (ch != 'l' && ch != 'I' && ch != '|' && ch != '\'') {
                onlyOnes = false;
            }
        }
        boolean ones = loneLocants ? !inList && onlyOnes : inList || digit;
        if (!ones) {
            return locant;
        }
        char[] chars = locant.replace('l', '1').replace('I', '1').replace('|', '1').toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if ((chars[i] == 'O' || chars[i] == 'o') && (isDigit(chars, i - 1) || isDigit(chars, i + 1))) {
                chars[i] = '0';
            }
        }
        // backwards too, for a run of O that only a digit after it touches, as in "OO1"
        for (int i = chars.length - 1; i >= 0; i--) {
            if ((chars[i] == 'O' || chars[i] == 'o') && (isDigit(chars, i - 1) || isDigit(chars, i + 1))) {
                chars[i] = '0';
            }
        }
        return new String(chars);
    }

    private static boolean isDigit(char[] chars, int i) {
        return 0 <= i && i < chars.length && '0' <= chars[i] && chars[i] <= '9';
    }
}
