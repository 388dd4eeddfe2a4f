/*
 * Stand-in for the structure toolkit's R-group molecule (outside code, replaced here). Only its
 * root structure is kept; the container answers with the root's atoms and properties.
 */
package beldetia.struc;

public class RgMolecule extends Molecule {

    private Molecule root = new Molecule();

    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule root) {
        this.root = root;
    }

    @Override
    public MPropertyContainer properties() {
        return root.properties();
    }

    @Override
    public int getAtomCount() {
        return root.getAtomCount();
    }

    @Override
    public Molecule getSimplifiedMolecule() {
        return root;
    }

    @Override
    public void clonecopy(Molecule dst) {
        root.clonecopy(dst);
    }
}
