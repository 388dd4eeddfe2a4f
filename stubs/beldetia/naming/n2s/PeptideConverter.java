/*
 * Stand-in for the outside naming engine's peptide support (outside code, replaced here; the
 * engine is handed on to OPSIN).
 */
package beldetia.naming.n2s;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PeptideConverter {

    /** Three-letter codes and names of the 20 standard amino acids, lowercased. */
    private static final Set<String> aminoAcids = new HashSet<String>(Arrays.asList(
            "ala", "arg", "asn", "asp", "cys", "gln", "glu", "gly", "his", "ile",
            "leu", "lys", "met", "phe", "pro", "ser", "thr", "trp", "tyr", "val",
            "alanine", "arginine", "asparagine", "aspartic acid", "cysteine", "glutamine",
            "glutamic acid", "glycine", "histidine", "isoleucine", "leucine", "lysine",
            "methionine", "phenylalanine", "proline", "serine", "threonine", "tryptophan",
            "tyrosine", "valine"));

    /** Whether the text is the code ("Ala", in any case) or the name of a standard amino acid. */
    public static boolean isAminoAcid(String s) {
        return aminoAcids.contains(s.toLowerCase(Locale.ROOT));
    }
}
