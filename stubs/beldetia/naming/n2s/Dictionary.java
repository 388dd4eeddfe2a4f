/*
 * Stand-in for the outside naming engine's dictionary of traditional names (outside code,
 * replaced here; the engine is handed on to OPSIN, which is asked instead of a word list).
 */
package beldetia.naming.n2s;

import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

public class Dictionary {

    private static final Dictionary traditional = new Dictionary();

    /** Class words that follow the first word of a traditional two-word name. */
    private static final String[] classWords = { " acid", " chloride", " oxide" };

    public static Dictionary getTraditionalDict() {
        return traditional;
    }

    /**
     * Whether the word starts a longer traditional name: OPSIN converts the word followed by a
     * class word to a neutral structure, as "formic acid", "lead chloride" or "zinc oxide". A
     * charged result is no such name: OPSIN reads "water chloride" as water beside a chloride ion.
     */
    public boolean isPrefixOfName(String word) {
        if (word.length() == 0) {
            return false;
        }
        for (String classWord : classWords) {
            OpsinResult result = N2S.Engine.opsin.parseChemicalName(word + classWord);
            if (result.getStatus() != OpsinResult.OPSIN_RESULT_STATUS.FAILURE
                    && netCharge(result.getSmiles()) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The sum of the charges of the bracket atoms of a SMILES, as "[Pb+2]" or "[O-]". */
    private static int netCharge(String smiles) {
        int charge = 0;
        int i = 0;
        while ((i = smiles.indexOf('[', i)) != -1) {
            int close = smiles.indexOf(']', i);
            for (int j = i + 1; j < close; j++) {
                char ch = smiles.charAt(j);
                if (ch == '+' || ch == '-') {
                    int sign = ch == '+' ? 1 : -1;
                    int count = 1;
                    if (j + 1 < close && Character.isDigit(smiles.charAt(j + 1))) {
                        count = smiles.charAt(j + 1) - '0';
                    } else {
                        while (j + 1 < close && smiles.charAt(j + 1) == ch) {
                            count++;
                            j++;
                        }
                    }
                    charge += sign * count;
                    break;
                }
            }
            i = close;
        }
        return charge;
    }
}
