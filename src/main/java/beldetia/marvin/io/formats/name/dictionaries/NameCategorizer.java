/*
 * Static text heuristics that classify a word as a chemical formula, as looking systematic, or as
 * looking like a name. looksLikeName first rules out formulas via isChemicalFormula.
 */
package beldetia.marvin.io.formats.name.dictionaries;

public class NameCategorizer {

    /**
     * Any one test is enough: "CH3OH" passes on "CH", and "[Na+]" passes on the bracket.
     */
    public static boolean isChemicalFormula(String word) {
        if (word.indexOf("CH") != -1) {
            return true;
        }
        if (word.startsWith("[")) {
            return true;
        }
        if (isCondensedFormula(word)) {
            return true;
        }
        return false;
    }

    // Uppercase letters each followed by at most two digits, with enough digits overall
    private static boolean isCondensedFormula(String word) {
        // Any break out of this block means false. For "C6H12O6", the digit runs are 1, 2 and 1,
        // giving 4 digits against 7/3 = 2, so it passes. "ABC" has 0 digits against 1 and fails,
        // "Fe" fails on the lowercase letter, and an empty word passes because 0 >= 0.
        check: {
            int i = 0;
            int digits = 0;
            while (i < word.length()) {
                char ch = word.charAt(i++);
                if (ch < 'A' || ch > 'Z') {
                    break check;
                }
                int runLength = 0;
                while (i < word.length() && isDigit(word.charAt(i))) {
                    i++;
                    digits++;
                    runLength++;
                    if (runLength > 2) break check;
                }
            }
            if (digits >= word.length() / 3) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    public static boolean looksSystematic(String word) {
        // Judged by length alone, so a word over 30 characters counts as systematic.
        if (word.length() > 30) {
            return true;
        }
        return false;
    }

    public static boolean looksLikeName(String fname) {
        if (isChemicalFormula(fname)) {
            return false;
        }
        int lc = 0;
        for (char ch : fname.toCharArray()) {
            if (Character.isLetter(ch)) {
                lc++;
            }
        }
        // Letters must be strictly more than half, so "ab12", with 2 letters against 4/2 = 2, is
        // rejected.
        return lc > fname.length() / 2;
    }

}
