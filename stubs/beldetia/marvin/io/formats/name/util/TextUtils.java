/*
 * Stand-in for the outside naming engine's text helpers (outside code, replaced here; the engine
 * is handed on to OPSIN).
 */
package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    /** Splits at each delimiter, keeping empty parts, the leading and trailing ones too. */
    public static String[] split(String s, char delimiter) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int i;
        while ((i = s.indexOf(delimiter, start)) != -1) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** An unsigned decimal number: digits with at most one decimal point among them, as "12" or "3.5". */
    public static boolean isNumber(String s) {
        boolean digit = false;
        boolean point = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ('0' <= ch && ch <= '9') {
                digit = true;
            } else if (ch == '.' && !point) {
                point = true;
            } else {
                return false;
            }
        }
        return digit;
    }
}
