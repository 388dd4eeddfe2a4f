/*
 * Stand-in for the structure toolkit's atom (outside code, replaced here).
 * An atom whose label is no element (R, *, a misread letter) has atomic number 133.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {

    /** Atomic number of a pseudo atom: a label that is no element. */
    public static final int PSEUDO = 133;

    private int atno;
    private double x, y, z;
    private int charge;
    private int implicitH = -1;
    private boolean aromatic;
    private String alias;
    final List<MolBond> bonds = new ArrayList<MolBond>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y) {
        this(atno);
        this.x = x;
        this.y = y;
    }

    public int getAtno() {
        return atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /** Implicit hydrogen count, or -1 when the toolkit should derive it. */
    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int h) {
        implicitH = h;
    }

    public boolean isAromatic() {
        return aromatic;
    }

    public void setAromatic(boolean aromatic) {
        this.aromatic = aromatic;
    }

    /** The label of a pseudo atom, such as "R" or "*". */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    MolAtom copy() {
        MolAtom a = new MolAtom(atno, x, y);
        a.z = z;
        a.charge = charge;
        a.implicitH = implicitH;
        a.aromatic = aromatic;
        a.alias = alias;
        return a;
    }
}
