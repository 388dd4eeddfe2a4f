/*
 * Chooses one optical structure recognition backend and runs it, and judges whether a molecule
 * parsed from its output should be rejected. A backend counts as enabled when its option is not
 * Off and its class reports an executable; the On setting also passes activated=true, which lets
 * OSRA fall back to its installed component. Dispatch follows a fixed priority of CLiDE, then
 * OSRA, then imago, and only the first enabled backend runs, so a null from it is not retried with
 * another. The quality check combines an optional confidence threshold with structural and
 * geometric heuristics that apply only when filtering is on.
 */
package beldetia.naming.document.osr;

import beldetia.checkers.OCRErrorChecker;
import beldetia.naming.document.D2S;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.File;
import java.io.IOException;

/**
 * Dispatches OSR to the available backend (CLiDE, OSRA or imago) and filters bad results
 *
 */
public class OSR {
    /**
     * Property name read from recognized molecules; getConfidence copies its value to "confidence"
     * and sets this key to null.
     */
    public static final String CONFIDENCE_KEY = "Confidence_estimate";
    public static final String[] propertiesToDelete = {"DOCUMENT.LOCATION", "IMAGE.NUMBER", "STRUCTURE.NUMBER"};
    private static final double minBondLengthRatio = 0.5;
    /**
     * 15 degrees: angles at an atom closer than this to 0 or 180 degrees count as very bad.
     */
    private static final double minAngle = Math.toRadians(15);
    /**
     * 40 degrees: in a molecule with exactly two bonds, any smaller angle rejects it at once.
     */
    private static final double minSingleAngle = Math.toRadians(40);
    private static final boolean dbg = false;

    public static boolean isOSREnabled(D2S.Options options) {
        return isClideEnabled(options) || isOSRAEnabled(options) || isImagoEnabled(options);
    }

    private static boolean isClideEnabled(D2S.Options options) {
        return options.enableClide != D2S.Options.OnOffDefault.Off &&
                Clide.isAvailable(options.enableClide == D2S.Options.OnOffDefault.On);
    }

    private static boolean isOSRAEnabled(D2S.Options options) {
        return options.enableOSRA != D2S.Options.OnOffDefault.Off &&
                OSRA.isAvailable(options.enableOSRA == D2S.Options.OnOffDefault.On);
    }

    private static boolean isImagoEnabled(D2S.Options options) {
        return options.enableImago != D2S.Options.OnOffDefault.Off &&
                Imago.isAvailable(options.enableImago == D2S.Options.OnOffDefault.On);
    }

    /**
     * Calls the process below with resolution -1
     */
    public static String process(File inputFile, D2S.Options options) throws IOException, InterruptedException {
        return process(inputFile, options, -1);
    }
    
    public static String process(File inputFile, D2S.Options options, int resolution) throws IOException, InterruptedException {
        // Checking availability here can trigger OSRA's component fallback as a side effect when
        // its option is On.
        if (isClideEnabled(options)) {
            return Clide.process(inputFile, options, resolution);
        } else if (isOSRAEnabled(options)) {
            return OSRA.process(inputFile, options, resolution);
        } else if (isImagoEnabled(options)) {
            return Imago.process(inputFile, options, resolution);
        } else {
            return null;
        }
    }

    public static boolean looksBad(Molecule m, D2S.Options options) {
        double confidence = getConfidence(m);
        // NaN means no confidence was reported, so this gate is skipped; an unparsable value reads
        // as 0 and fails any positive threshold.
        if (!Double.isNaN(confidence) && confidence < options.confidence) {
            return true;
        }
        // The checks stop at the first failure, so the costlier ones, such as the angle scan and
        // the error checker, run only on molecules that passed the earlier ones.
        if (options.filterOSR) {
            if (m.getAtomCount() < 6) {
                return true;
            }
            if ("YES".equals(m.properties().getObject("FAULTY"))) {
                return true;
            }
            // Reached only when FAULTY was not YES, so only molecules that go on to the remaining
            // checks get this property set to null.
            m.properties().setObject("FAULTY", null);

            MolAtom[] atomArray = m.getAtomArray();
            for (MolAtom atom : atomArray) {
                if (atom.getAtno() == MolAtom.PSEUDO) {
                    return true;
                }
            }
            if (tooManySgroupAtoms(m)) {
                return true;
            }
            if (bondLengthTooDissimilar(m)) {
                return true;
            }
            if (hasBadBondAngles(m)) {
                return true;
            }
            if (detectedByOSRErrorChecker(m)) {
                return true;
            }
        }

        return false;
    }

    private static boolean tooManySgroupAtoms(Molecule m) {
        int sgroupAtoms = 0;
        Sgroup[] sgroupArray = m.getSgroupArray();
        for (Sgroup sg : sgroupArray) {
            // Atoms belonging to several Sgroups are counted once per Sgroup.
            sgroupAtoms += sg.getAtomCount();
        }
        // True when Sgroup atoms exceed half the atom count, e.g. 10 atoms with Sgroups of 4 and 2
        // gives 12 > 10.
        return sgroupAtoms * 2 > m.getAtomCount();
    }

    private static boolean detectedByOSRErrorChecker(Molecule m) {
        return new OCRErrorChecker().check(m) != null;
    }

    private static boolean bondLengthTooDissimilar(Molecule m) {
        double min = Double.MAX_VALUE;
        // MIN_NORMAL is a tiny positive value, so a molecule with no bonds gets a huge ratio and
        // passes this check.
        double max = Double.MIN_NORMAL;
        MolBond[] bondArray = m.getBondArray();
        for (MolBond bond : bondArray) {
            double length = bond.getLength();
            min = Math.min(min, length);
            max = Math.max(max, length);
        }
        // Example: shortest bond 0.7 and longest 1.5 gives 0.47, below 0.5, so the molecule is
        // rejected; a zero-length bond makes the ratio 0 and always fails.
        return min / max < minBondLengthRatio;
    }

    private static boolean hasBadBondAngles(Molecule m) {
        // Angles are judged only for 2D coordinates; other dimensions pass this check.
        if (m.getDim() != 2) {
            return false;
        }
        int veryBadAngles = 0;
        MolAtom[] atomArray = m.getAtomArray();
        for (MolAtom atom : atomArray) {
            for (int i = 0; i < atom.getBondCount(); i++) {
                // j < i visits each unordered pair of bonds at the atom once.
                for (int j = 0; j < i; j++) {
                    MolBond bi = atom.getBond(i);
                    MolBond bj = atom.getBond(j);
                    double angle = angle(bi.getOtherAtom(atom), atom, bj.getOtherAtom(atom));

                    if (angle < minAngle || angle > Math.PI - minAngle) {
                        veryBadAngles ++;
                    }

                    // A molecule with exactly two bonds is rejected outright if a pair of them
                    // meets at under 40 degrees.
                    if (m.getBondCount() == 2 && angle < minSingleAngle) {
                        return true;
                    }
                }
            }
        }
        // More than one very bad angle per five bonds fails; e.g. 12 bonds with 3 bad angles gives
        // 15 > 12.
        return veryBadAngles * 5 > m.getBondCount();
    }

    private static double angle(MolAtom first, MolAtom second, MolAtom third) {
        // Both vectors point from the outer atoms toward second, which gives the same angle as
        // vectors leading out of it: the angle at second, in radians from 0 to PI.
        double ax = second.getX() - first.getX();
        double ay = second.getY() - first.getY();
        double bx = second.getX() - third.getX();
        double by = second.getY() - third.getY();

        double dotProduct = ax * bx + ay * by;
        double absProduct = Math.sqrt(ax * ax + ay * ay) * Math.sqrt(bx * bx + by * by);

        // Coincident atoms make this 0/0, giving NaN, which fails every comparison in
        // hasBadBondAngles and so is never counted as bad.
        return Math.acos(dotProduct / absProduct);
    }


    private static double getConfidence(Molecule m) {
        String value = Util.getProperty(m, CONFIDENCE_KEY);
        if (value == null) {
            return Double.NaN;
        }
        // The raw text is copied to "confidence" before parsing, so the copy happens even when
        // parsing fails.
        m.setProperty("confidence", value);
        m.properties().setObject(CONFIDENCE_KEY, null);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            // Unparsable text becomes 0 rather than NaN, so the confidence gate in looksBad still
            // applies.
            return 0;
        }
    }

}
