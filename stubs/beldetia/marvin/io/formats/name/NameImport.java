/*
 * Stand-in for the outside naming engine's name import options (outside code, replaced here; the
 * engine is handed on to OPSIN).
 */
package beldetia.marvin.io.formats.name;

import beldetia.naming.n2s.Options;

import java.util.Locale;

public class NameImport {

    /**
     * Applies one name-to-structure option to the options. A leading "-" turns it off, a leading
     * "+" or none turns it on. The words (in any case) are: elements, ions, groups, casnames,
     * casnumbers, systematic (on: only systematic names, off: only common ones), common (on: only
     * common names, off: only systematic ones), specific, exemplified and dict=FILE (the term
     * dictionary; "-dict" or an empty FILE removes it).
     *
     * @return true when the option was applied, false for any other text
     */
    public static boolean applyOption(String option, Options options) {
        boolean on = true;
        if (option.startsWith("-")) {
            on = false;
            option = option.substring(1);
        } else if (option.startsWith("+")) {
            option = option.substring(1);
        }
        String word = option.toLowerCase(Locale.ROOT);
        if (word.equals("elements")) {
            options.convertElements = Options.OnOffDefault.create(on);
        } else if (word.equals("ions")) {
            options.convertIons = on;
        } else if (word.equals("groups")) {
            options.convertGroups = on;
        } else if (word.equals("casnames")) {
            options.casNames = on;
        } else if (word.equals("casnumbers")) {
            options.casNumbers = on;
        } else if (word.equals("systematic")) {
            options.systematic = Boolean.valueOf(on);
        } else if (word.equals("common")) {
            options.systematic = Boolean.valueOf(!on);
        } else if (word.equals("specific")) {
            options.specificOnly = on;
        } else if (word.equals("exemplified")) {
            options.exemplified = on;
        } else if (word.equals("dict") || word.startsWith("dict=")) {
            String file = option.length() > "dict=".length() ? option.substring("dict=".length()) : null;
            options.termDictionary = on ? file : null;
        } else {
            return false;
        }
        return true;
    }
}
