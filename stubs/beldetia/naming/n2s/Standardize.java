/*
 * Stand-in for the outside naming engine's name standardization (outside code, replaced here;
 * the engine is handed on to OPSIN).
 */
package beldetia.naming.n2s;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Standardize {

    private static final Map<String, String> entities = new HashMap<String, String>();

    static {
        entities.put("amp", "&");
        entities.put("lt", "<");
        entities.put("gt", ">");
        entities.put("quot", "\"");
        entities.put("apos", "'");
        entities.put("nbsp", "\u00a0");
        entities.put("prime", "\u2032");
        entities.put("Prime", "\u2033");
        entities.put("middot", "\u00b7");
        entities.put("plusmn", "\u00b1");
        entities.put("deg", "\u00b0");
        entities.put("ndash", "\u2013");
        entities.put("mdash", "\u2014");
        entities.put("minus", "\u2212");
        entities.put("times", "\u00d7");
        entities.put("micro", "\u00b5");
        String[] greek = { "Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta",
                "Iota", "Kappa", "Lambda", "Mu", "Nu", "Xi", "Omicron", "Pi", "Rho", null, "Sigma",
                "Tau", "Upsilon", "Phi", "Chi", "Psi", "Omega" };
        for (int i = 0; i < greek.length; i++) {
            if (greek[i] != null) {
                entities.put(greek[i], String.valueOf((char) (0x391 + i)));
                entities.put(greek[i].toLowerCase(), String.valueOf((char) (0x3b1 + i)));
            }
        }
        entities.put("sigmaf", "\u03c2");
    }

    /**
     * Leading stereo qualifiers: (+)-, (-)-, (&#177;)-, (+/-)-, (R)-, (S)-, (RS)-, (R,S)-, (E)-,
     * (Z)-, D-, L-, DL-, D,L-, dl-, d-, l-, rac-, cis-, trans-; each is removed only when more
     * follows.
     */
    private static final Pattern qualifier = Pattern.compile(
            "^(?:\\((?:\\+|-|\u00b1|\\+/-|R|S|RS|R,S|E|Z)\\)|DL|D,L|dl|D|L|d|l|(?i:rac|cis|trans))-(?=.)");

    /**
     * Replaces HTML character references: named ones (the XML five, nbsp, the Greek letters,
     * prime, Prime, middot, plusmn, deg, ndash, mdash, minus, times, micro) and numeric ones
     * (&amp;#945; and &amp;#x3b1;). Unknown or broken references are left as they are.
     */
    public static String decodeHTML(String s) {
        int amp = s.indexOf('&');
        if (amp == -1) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int from = 0;
        while (amp != -1) {
            sb.append(s, from, amp);
            int semi = s.indexOf(';', amp + 1);
            String decoded = null;
            if (semi != -1 && semi - amp <= 10) {
                decoded = decodeEntity(s.substring(amp + 1, semi));
            }
            if (decoded != null) {
                sb.append(decoded);
                from = semi + 1;
            } else {
                sb.append('&');
                from = amp + 1;
            }
            amp = s.indexOf('&', from);
        }
        sb.append(s, from, s.length());
        return sb.toString();
    }

    private static String decodeEntity(String entity) {
        if (entity.startsWith("#")) {
            try {
                int codePoint;
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    codePoint = Integer.parseInt(entity.substring(2), 16);
                } else {
                    codePoint = Integer.parseInt(entity.substring(1));
                }
                if (!Character.isValidCodePoint(codePoint)) {
                    return null;
                }
                return new String(Character.toChars(codePoint));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return entities.get(entity);
    }

    /**
     * Removes a leading optical or stereo qualifier, such as "(+)-", "(R)-", "L-", "rac-" or
     * "cis-", so that "(&#177;)-menthol" and "menthol" compare equal.
     *
     * @param repeatedly false removes the first qualifier only; true also removes the ones that
     *        follow it, as in "(&#177;)-trans-"
     */
    public static String removeQualifiers(String name, boolean repeatedly) {
        Matcher m = qualifier.matcher(name);
        while (m.lookingAt()) {
            name = name.substring(m.end());
            if (!repeatedly) {
                break;
            }
            m = qualifier.matcher(name);
        }
        return name;
    }
}
