package beldetia.naming.document.patent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A patent publication number such as {@code US7731782 B2}, {@code WO2013101679 A1} or
 * {@code EP1234567}: a two-letter country code, the number and an optional kind code.
 */
public class PatentNumber {

    /**
     * Country code, number, then an optional kind code (a letter and an optional digit) after an
     * optional space.
     */
    private static final Pattern SYNTAX = Pattern.compile("([A-Z]{2})([0-9]+)(?: ?([A-Z][0-9]?))?");

    private final String country;
    private final String number;

    /**
     * @param text the number as written, surrounding whitespace (e.g. a trailing newline) is
     *             ignored
     */
    public PatentNumber(String text) {
        Matcher m = SYNTAX.matcher(text.trim());
        if (m.matches()) {
            country = m.group(1);
            number = m.group(2);
        } else {
            country = null;
            number = null;
        }
    }

    /**
     * @return true if the text is a country code, a number and an optional kind code
     */
    public boolean hasValidSyntax() {
        return country != null;
    }

    /**
     * @return the country code and the number without the kind code, e.g. {@code US7731782};
     *         null if the syntax is not valid
     */
    public String getEPODOC() {
        if (country == null) {
            return null;
        }
        return country + number;
    }
}
