/*
 * Stand-in for the structure toolkit's molecule (outside code, replaced here): atoms, bonds,
 * S-groups, dimension, name, comment, input format and properties. Format work is handed on
 * to beldetia.formats (CDK and Open Babel).
 */
package beldetia.struc;

import beldetia.formats.MolExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Molecule {

    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    private MPropertyContainer properties = new MPropertyContainer();
    private int dim;
    private String name;
    private String comment;
    private String inputFormat;

    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    public void add(MolBond bond) {
        bonds.add(bond);
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    public void addSgroup(Sgroup sgroup) {
        sgroups.add(sgroup);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    /** 0 without coordinates, 2 or 3 otherwise. */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public void setProperty(String key, String value) {
        properties.setString(key, value);
    }

    public void setPropertyObject(String key, Object value) {
        properties.setObject(key, value);
    }

    /** A query structure holds an atom that is no element. */
    public boolean isQuery() {
        for (MolAtom atom : atoms) {
            if (atom.getAtno() == MolAtom.PSEUDO) {
                return true;
            }
        }
        return false;
    }

    /** The document that holds this molecule; a molecule made here belongs to none. */
    public MDocument getDocument() {
        return null;
    }

    /** The molecule without its container: the molecule itself here. */
    public Molecule getSimplifiedMolecule() {
        return this;
    }

    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        clonecopy(m);
        return m;
    }

    /**
     * Makes dst a copy of this molecule: atoms, bonds, S-groups, properties, dimension, name,
     * comment and input format. An RgMolecule target gets the copy as its root.
     */
    public void clonecopy(Molecule dst) {
        if (dst instanceof RgMolecule) {
            clonecopy(((RgMolecule) dst).getRoot());
            return;
        }
        dst.clear();
        List<MolAtom> copies = new ArrayList<MolAtom>();
        for (MolAtom atom : atoms) {
            MolAtom copy = atom.copy();
            copies.add(copy);
            dst.add(copy);
        }
        for (MolBond bond : bonds) {
            dst.add(new MolBond(copies.get(atoms.indexOf(bond.getAtom1())),
                    copies.get(atoms.indexOf(bond.getAtom2())), bond.getOrder()));
        }
        for (Sgroup sgroup : sgroups) {
            Sgroup copy = new Sgroup(sgroup.getType());
            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                copy.add(copies.get(atoms.indexOf(sgroup.getAtom(i))));
            }
            dst.addSgroup(copy);
        }
        properties.copyTo(dst.properties());
        dst.setDim(dim);
        dst.setName(name);
        dst.setComment(comment);
        dst.setInputFormat(inputFormat);
    }

    void clear() {
        atoms.clear();
        bonds.clear();
        sgroups.clear();
    }

    /**
     * The molecule in the given format, such as "smiles" or "cxsmiles:u".
     *
     * @throws IllegalArgumentException if it cannot be written in that format
     */
    public String toFormat(String format) {
        try {
            return exportToFormat(format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String exportToFormat(String format) throws IOException {
        return MolExporter.exportToFormat(this, format);
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
