/*
 * Stand-in for the outside naming engine's name-to-structure converter (outside code, replaced
 * here): the name is handed on to OPSIN, and its SMILES is read into a toolkit molecule. Like the
 * engine, it reads one name, and for a phrase that it cannot read it reports the longest start
 * that it read.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.NameToStructureConfig;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;
import uk.ac.cam.ch.wwmm.opsin.ParseRules;
import uk.ac.cam.ch.wwmm.opsin.ParseRulesResults;

public class N2S {

    private static final Logger logger = LoggingUtil.getLogger(N2S.class);

    /**
     * What the last conversion of the calling thread left behind. Each thread has its own, since
     * documents are read in parallel and the caller reads it right after its own import.
     */
    public static class State {
        /**
         * Always true: a phrase that is not read to its end reports the start that was read (see
         * importName), so the caller grows a phrase only while that start grows.
         */
        public boolean optimizingPrefixes = true;
        /** The name last converted, null before any. */
        public String englishName;
    }

    private static final ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private static final NameToStructureConfig withoutRadicals = config(false);
    private static final NameToStructureConfig withRadicals = config(true);

    /** Acid addition words that OPSIN converts on their own, as "hydrochloride" to HCl. */
    private static final Pattern additionSalt = Pattern.compile("(?i)hydro(fluoride|chloride|bromide|iodide)");

    /** OPSIN loads its grammar on first use, not when this class loads. */
    static class Engine {
        static final NameToStructure opsin = NameToStructure.getInstance();
        static final ParseRules parser = NameToStructure.getOpsinParser();
    }

    private static NameToStructureConfig config(boolean allowRadicals) {
        NameToStructureConfig config = NameToStructureConfig.getDefaultConfigInstance();
        config.setAllowRadicals(allowRadicals);
        return config;
    }

    public static State getState() {
        return state.get();
    }

    /**
     * Converts a name to a structure named after it, with the property "type": "common" for a bare
     * trivial word (letters only, one word), "systematic" for a name with nomenclature structure.
     * The term dictionary of the options is consulted first; its structures are taken as given,
     * without the filters below. A list ("A and B") does not convert. casNumbers changes nothing:
     * OPSIN has no CAS number data.
     * <p>
     * One name is read: OPSIN runs a word that it cannot read into the word before ("ethanol at"
     * as "ethanolat") and reads names side by side as a mixture, so each word must be read on its
     * own, and a phrase whose words split into two names of which it is the mixture is not one
     * name.
     *
     * @param format the caller's output hint; not used
     * @return the structure, or null when not even the start of the name is read
     * @throws UnknownTokenException when a word is not read to its end: the start read before it,
     *         and the rest of the word
     * @throws NamePrefixException when every word is read but the phrase is no structure, or is
     *         several names: the whole phrase
     * @throws NameFormatException.FilteredCase for a name that the options leave out
     * @throws MolFormatException when a line of the term dictionary is not a term and a SMILES
     */
    public static Molecule importName(String name, Options options, String format) throws MolFormatException {
        if (name == null || name.length() == 0) {
            return null;
        }
        if (options.termDictionary != null) {
            Molecule m = TermDictionaryConverter.get(options.termDictionary).convert(name);
            if (m != null) {
                return converted(m, name, "common");
            }
        }
        if (!options.casNames && isCasName(name)) {
            return null;
        }
        if (isList(name)) {
            return null;
        }
        NameToStructureConfig config = options.convertGroups ? withRadicals : withoutRadicals;
        OpsinResult result = Engine.opsin.parseChemicalName(name, config);
        String smiles = smiles(result);
        // OPSIN reads a CAS name as a whole, inverting it
        boolean inverted = isCasName(name);
        if (!inverted && (smiles == null || name.indexOf(' ') != -1) && !read(name)) {
            return null;
        }
        if (smiles == null) {
            if (inverted) {
                return null;
            }
            throw new NamePrefixException(name + " is read but gives no structure", name);
        }
        if (smiles.indexOf('.') != -1) {
            checkOneName(name, smiles, config);
        }
        String type = isTrivial(name) ? "common" : "systematic";
        if (options.systematic != null && options.systematic.booleanValue() != type.equals("systematic")) {
            throw new NameFormatException.FilteredCase(name + " is not a " + type + " name");
        }

        Molecule m;
        try {
            m = MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException e) {
            logger.log(Level.FINE, "Unreadable SMILES " + smiles + " for " + name, e);
            return null;
        }
        if (m == null) {
            return null;
        }
        if (options.convertElements != Options.OnOffDefault.On && isBareElement(m)) {
            throw new NameFormatException.FilteredCase(name + " is an element");
        }
        if (!options.convertIons && netCharge(m) != 0) {
            throw new NameFormatException.FilteredCase(name + " is an ion");
        }
        if (options.specificOnly && m.isQuery()) {
            throw new NameFormatException.FilteredCase(name + " is generic");
        }
        if (result.nameAppearsToBeAmbiguous()) {
            m.setProperty("Ambiguous", "true");
        }
        return converted(m, name, type);
    }

    /** OPSIN's SMILES, or null when the name does not convert. */
    private static String smiles(OpsinResult result) {
        if (result.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE) {
            return null;
        }
        return result.getSmiles();
    }

    /**
     * Reads the name word by word with OPSIN's grammar, without joining a word to the one before.
     *
     * @return true when every word is read, false when not even the first word starts to be read
     * @throws UnknownTokenException when a word is not read to its end
     */
    private static boolean read(String name) throws UnknownTokenException {
        int start = 0;
        while (true) {
            String rest = name.substring(start);
            String unread = rest;
            try {
                ParseRulesResults parses = Engine.parser.getParses(rest);
                if (!parses.getParseTokensList().isEmpty()) {
                    unread = parses.getUninterpretableName();
                }
            } catch (Exception e) {
                // OPSIN's grammar takes only what its own preprocessing leaves, as ASCII text
                logger.log(Level.FINE, "Unreadable " + rest, e);
            }
            int end = name.length() - unread.length();
            if (unread.length() == 0) {
                return true;
            }
            if (end > start && (unread.charAt(0) == ' ' || unread.charAt(0) == '-')) {
                start = end + 1;
                continue;
            }
            String prefix = name.substring(0, end).trim();
            if (prefix.length() == 0) {
                // the grammar reads "hydrochloric" only as the start of "hydrochloric acid"
                return unread.indexOf(' ') == -1 && Dictionary.getTraditionalDict().isPrefixOfName(name);
            }
            int space = name.indexOf(' ', end);
            String token = name.substring(end, space == -1 ? name.length() : space);
            // a hyphen ends the token: "2-methylpro-" is cut at a line end
            if (token.length() > 1 && token.endsWith("-")) {
                token = token.substring(0, token.length() - 1);
            }
            throw new UnknownTokenException(name + ": unknown token " + token, prefix, token);
        }
    }

    /**
     * Refuses a phrase of several names side by side: one that splits at a space into two
     * uncharged structures, each converted on its own, of which it is the mixture. A salt is one
     * name: "sodium chloride" and "copper(II) sulfate" are ions, and "morpholine hydrochloride"
     * names an acid addition salt.
     *
     * @throws NamePrefixException with the whole phrase, every word of which was read: the caller
     *         goes on to the next word ("lithium aluminium" to "lithium aluminium hydride")
     */
    private static void checkOneName(String name, String smiles, NameToStructureConfig config)
            throws NamePrefixException {
        String whole = unique(smiles);
        if (whole == null) {
            return;
        }
        for (int space = name.indexOf(' '); space != -1; space = name.indexOf(' ', space + 1)) {
            String first = name.substring(0, space);
            String second = name.substring(space + 1);
            if (additionSalt.matcher(second).matches()) {
                continue;
            }
            String firstSmiles = smiles(Engine.opsin.parseChemicalName(first, config));
            String secondSmiles = firstSmiles == null ? null : smiles(Engine.opsin.parseChemicalName(second, config));
            if (secondSmiles != null && isUncharged(firstSmiles) && isUncharged(secondSmiles)
                    && whole.equals(unique(firstSmiles + "." + secondSmiles))) {
                throw new NamePrefixException(name + " is several names", name);
            }
        }
    }

    /** The toolkit's unique SMILES, for comparing structures; null when it cannot be read. */
    private static String unique(String smiles) {
        Molecule m = molecule(smiles);
        return m == null ? null : m.toFormat("smiles:u");
    }

    private static boolean isUncharged(String smiles) {
        Molecule m = molecule(smiles);
        return m != null && netCharge(m) == 0;
    }

    private static Molecule molecule(String smiles) {
        try {
            return MolImporter.importMol(smiles, "smiles");
        } catch (MolFormatException e) {
            return null;
        }
    }

    private static Molecule converted(Molecule m, String name, String type) {
        m.setName(name);
        m.setProperty("type", type);
        getState().englishName = name;
        return m;
    }

    /** CAS index names put the parent first and the substituents after a comma and a space. */
    private static boolean isCasName(String name) {
        return name.indexOf(", ") != -1;
    }

    /**
     * OPSIN reads "A and B" as a mixture of A and B; in running text that is two names, each a hit
     * of its own.
     */
    private static boolean isList(String name) {
        return (" " + name.toLowerCase(Locale.ROOT) + " ").indexOf(" and ") != -1;
    }

    private static boolean isTrivial(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetter(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** A single uncharged atom without hydrogens: what an element name gives. */
    private static boolean isBareElement(Molecule m) {
        if (m.getAtomCount() != 1) {
            return false;
        }
        MolAtom atom = m.getAtomArray()[0];
        return atom.getCharge() == 0 && atom.getImplicitHcount() <= 0;
    }

    private static int netCharge(Molecule m) {
        int charge = 0;
        for (MolAtom atom : m.getAtomArray()) {
            charge += atom.getCharge();
        }
        return charge;
    }
}
