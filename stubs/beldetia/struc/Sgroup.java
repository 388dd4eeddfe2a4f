/*
 * Stand-in for the structure toolkit's S-group (outside code, replaced here): a named group of
 * atoms, such as an abbreviated superatom.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class Sgroup {

    private final String type;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();

    public Sgroup(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }
}
