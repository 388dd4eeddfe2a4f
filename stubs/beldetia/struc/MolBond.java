/*
 * Stand-in for the structure toolkit's bond (outside code, replaced here).
 */
package beldetia.struc;

public class MolBond {

    /** Order of an aromatic bond. */
    public static final int AROMATIC = 4;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int order;

    public MolBond(MolAtom atom1, MolAtom atom2, int order) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.order = order;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getOrder() {
        return order;
    }

    public MolAtom getOtherAtom(MolAtom atom) {
        return atom == atom1 ? atom2 : atom1;
    }

    /** Distance between the two ends. */
    public double getLength() {
        double dx = atom1.getX() - atom2.getX();
        double dy = atom1.getY() - atom2.getY();
        double dz = atom1.getZ() - atom2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
