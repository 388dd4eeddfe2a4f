/*
 * Stand-in for the structure toolkit's document (outside code, replaced here): holds the
 * molecule that it was made for.
 */
package beldetia.struc;

public class MDocument {

    final Molecule molecule;

    public MDocument(Molecule molecule) {
        this.molecule = molecule;
    }
}
