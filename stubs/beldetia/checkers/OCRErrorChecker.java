/*
 * Stand-in for the structure toolkit's structure checker (outside code, replaced here): finds
 * the errors that optical recognition leaves in a structure, an atom that is no element or a
 * valence that the element cannot have.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class OCRErrorChecker {

    /** Highest valence of the elements by atomic number, up to chlorine; 8 for the others. */
    private static final int[] maxValence = {0, 1, 0, 1, 2, 3, 4, 5, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * @return a description of the first recognition error found, or null
     */
    public String check(Molecule molecule) {
        MolAtom[] atoms = molecule.getAtomArray();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom atom = atoms[i];
            if (atom.getAtno() == MolAtom.PSEUDO) {
                return "Atom " + (i + 1) + " is no element: " + atom.getAlias();
            }
            double valence = Math.max(atom.getImplicitHcount(), 0);
            for (int j = 0; j < atom.getBondCount(); j++) {
                MolBond bond = atom.getBond(j);
                valence += bond.getOrder() == MolBond.AROMATIC ? 1.5 : bond.getOrder();
            }
            int max = atom.getAtno() < maxValence.length ? maxValence[atom.getAtno()] : 8;
            if (valence > max + Math.abs(atom.getCharge())) {
                return "Atom " + (i + 1) + " has valence " + valence + ", more than " + max;
            }
        }
        return null;
    }
}
