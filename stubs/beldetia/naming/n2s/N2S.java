/*
 * Stand-in for the outside naming engine's name-to-structure converter (outside code, replaced
 * here): the name is handed on to OPSIN, and its SMILES is read into a toolkit molecule.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.NameToStructureConfig;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

public class N2S {

    private static final Logger logger = LoggingUtil.getLogger(N2S.class);

    /**
     * What the last conversion of the calling thread left behind. Each thread has its own, since
     * documents are read in parallel and the caller reads it right after its own import.
     */
    public static class State {
        /**
         * Always false: OPSIN reports no parsed prefix of a name it cannot read, so the caller
         * tries every phrase of its short window.
         */
        public boolean optimizingPrefixes = false;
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

    /** OPSIN loads its grammar on first use, not when this class loads. */
    static class Engine {
        static final NameToStructure opsin = NameToStructure.getInstance();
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
     *
     * @param format the caller's output hint; not used
     * @return the structure, or null when the name does not convert or the options leave it out
     * @throws MolFormatException when the term dictionary cannot be read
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
        String type = isTrivial(name) ? "common" : "systematic";
        if (options.systematic != null && options.systematic.booleanValue() != type.equals("systematic")) {
            return null;
        }

        OpsinResult result = Engine.opsin.parseChemicalName(name,
                options.convertGroups ? withRadicals : withoutRadicals);
        if (result.getStatus() == OpsinResult.OPSIN_RESULT_STATUS.FAILURE) {
            return null;
        }
        String smiles = result.getSmiles();
        if (smiles == null) {
            return null;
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
            return null;
        }
        if (!options.convertIons && netCharge(m) != 0) {
            return null;
        }
        if (options.specificOnly && m.isQuery()) {
            return null;
        }
        if (result.nameAppearsToBeAmbiguous()) {
            m.setProperty("Ambiguous", "true");
        }
        return converted(m, name, type);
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
