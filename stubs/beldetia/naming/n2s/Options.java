/*
 * Stand-in for the outside naming engine's conversion options (outside code, replaced here; the
 * engine is handed on to OPSIN, see N2S for how each option is honoured).
 */
package beldetia.naming.n2s;

public class Options implements Cloneable {

    public enum OnOffDefault {
        On, Off, Default;

        public static OnOffDefault create(boolean on) {
            return on ? On : Off;
        }
    }

    /** Bare element names ("iron") convert only with On; Off and Default leave them out. */
    public OnOffDefault convertElements = OnOffDefault.Default;
    /** Off: a structure with a net charge is left out. */
    public boolean convertIons = true;
    /** Substituent group names ("methyl") convert as radicals. */
    public boolean convertGroups;
    /** CAS-style inverted names ("Benzene, 1,2-dimethyl-"). */
    public boolean casNames;
    /** CAS registry numbers; OPSIN has no CAS number data, so this changes nothing. */
    public boolean casNumbers;
    /** FALSE: only common (trivial) names; TRUE: only systematic names; null: both. */
    public Boolean systematic;
    /** Generic structures (R-groups, any-atoms) are left out. */
    public boolean specificOnly;
    /** A file of "term&lt;TAB&gt;SMILES" lines consulted before OPSIN, or null. */
    public String termDictionary;
    /** The text is an exemplified patent list; kept for the caller, who skips SMILES then. */
    public boolean exemplified;

    /**
     * Ions convert and group names do not, unless these are set otherwise.
     *
     * @param termDictionary the term dictionary file, or null for none
     * @param exemplified whether the text is an exemplified list
     * @param casNames whether CAS-style inverted names convert
     * @param level a tuning level of the original engine; OPSIN has nothing it could set, so it is
     *        not kept
     * @param specificOnly whether generic structures are left out
     * @param casNumbers whether CAS numbers are looked up
     */
    public Options(String termDictionary, boolean exemplified, boolean casNames, int level,
            boolean specificOnly, boolean casNumbers) {
        this.termDictionary = termDictionary;
        this.exemplified = exemplified;
        this.casNames = casNames;
        this.specificOnly = specificOnly;
        this.casNumbers = casNumbers;
    }

    @Override
    public Options clone() {
        try {
            return (Options) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
