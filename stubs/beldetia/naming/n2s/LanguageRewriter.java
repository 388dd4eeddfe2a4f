/*
 * Stand-in for the outside naming engine's rewriting of names in other languages (outside code,
 * replaced here; the engine is handed on to OPSIN, which reads no Chinese).
 */
package beldetia.naming.n2s;

public class LanguageRewriter {

    /**
     * The Latin part of a name written partly in Chinese: the longest run of Latin letters, digits
     * and name punctuation (- , ' ( ) [ ] { } and spaces) that holds a Latin letter, trimmed of
     * spaces and of hyphens at its ends. For "4-methylphenyl基" it is "4-methylphenyl".
     *
     * @return null when there is no such part
     */
    public static String findChineseNamePart(String s) {
        String best = null;
        int start = -1;
        boolean letter = false;
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : '\u0000';
            boolean latin = ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z');
            if (latin || ('0' <= ch && ch <= '9') || "-,'()[]{} ".indexOf(ch) != -1) {
                if (start == -1) {
                    start = i;
                    letter = false;
                }
                letter |= latin;
            } else if (start != -1) {
                if (letter) {
                    String part = trim(s.substring(start, i));
                    if (best == null || part.length() > best.length()) {
                        best = part;
                    }
                }
                start = -1;
            }
        }
        return best;
    }

    private static String trim(String part) {
        int b = 0;
        int e = part.length();
        while (b < e && (part.charAt(b) == ' ' || part.charAt(b) == '-')) {
            b++;
        }
        while (e > b && (part.charAt(e - 1) == ' ' || part.charAt(e - 1) == '-')) {
            e--;
        }
        return part.substring(b, e);
    }
}
