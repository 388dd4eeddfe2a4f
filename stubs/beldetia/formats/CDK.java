/*
 * Part of the stand-in for the structure toolkit (outside code, replaced here): turns the
 * toolkit's molecules into CDK structures and back, and hands SMILES, molfile/SDF and InChI on to
 * CDK.
 */
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import io.github.dan2097.jnainchi.InchiStatus;

final class CDK {

    private static final IChemObjectBuilder builder = SilentChemObjectBuilder.getInstance();

    private CDK() {
    }

    static Molecule fromCDK(IAtomContainer ac) {
        Molecule m = new Molecule();
        Map<IAtom, MolAtom> atoms = new HashMap<IAtom, MolAtom>();
        int dim = 0;
        for (IAtom a : ac.atoms()) {
            boolean pseudo = a instanceof IPseudoAtom || a.getAtomicNumber() == null || a.getAtomicNumber() == 0;
            MolAtom atom = new MolAtom(pseudo ? MolAtom.PSEUDO : a.getAtomicNumber());
            if (pseudo) {
                atom.setAlias(a instanceof IPseudoAtom ? ((IPseudoAtom) a).getLabel() : a.getSymbol());
            }
            if (a.getPoint3d() != null) {
                Point3d p = a.getPoint3d();
                atom.setXYZ(p.x, p.y, p.z);
                dim = 3;
            } else if (a.getPoint2d() != null) {
                atom.setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
                dim = Math.max(dim, 2);
            }
            atom.setCharge(a.getFormalCharge() != null ? a.getFormalCharge() : 0);
            atom.setImplicitHcount(a.getImplicitHydrogenCount() != null ? a.getImplicitHydrogenCount() : -1);
            atom.setAromatic(a.isAromatic());
            atoms.put(a, atom);
            m.add(atom);
        }
        for (IBond b : ac.bonds()) {
            int order = b.getOrder() == null || b.getOrder() == IBond.Order.UNSET
                    ? (b.isAromatic() ? MolBond.AROMATIC : 1) : b.getOrder().numeric();
            m.add(new MolBond(atoms.get(b.getBegin()), atoms.get(b.getEnd()), order));
        }
        List<org.openscience.cdk.sgroup.Sgroup> sgroups = ac.getProperty(CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            for (org.openscience.cdk.sgroup.Sgroup sg : sgroups) {
                Sgroup sgroup = new Sgroup(sg.getType().toString());
                for (IAtom a : sg.getAtoms()) {
                    sgroup.add(atoms.get(a));
                }
                m.addSgroup(sgroup);
            }
        }
        m.setDim(dim);
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            if (e.getKey().equals(CDKConstants.TITLE)) {
                String title = String.valueOf(e.getValue()).trim();
                m.setName(title.isEmpty() ? null : title);
            } else if (e.getKey() instanceof String && !((String) e.getKey()).startsWith("cdk:")
                    && e.getValue() != null) {
                m.properties().setObject((String) e.getKey(), e.getValue().toString());
            }
        }
        return m;
    }

    /** S-groups are not handed on: the formats written here do not need them. */
    static IAtomContainer toCDK(Molecule m) {
        IAtomContainer ac = builder.newAtomContainer();
        Map<MolAtom, IAtom> atoms = new HashMap<MolAtom, IAtom>();
        boolean aromatic = false;
        for (MolAtom atom : m.getAtomArray()) {
            IAtom a;
            if (atom.getAtno() == MolAtom.PSEUDO) {
                a = builder.newInstance(IPseudoAtom.class, atom.getAlias() != null ? atom.getAlias() : "*");
            } else {
                a = builder.newInstance(IAtom.class, Elements.ofNumber(atom.getAtno()).symbol());
            }
            a.setFormalCharge(atom.getCharge());
            a.setImplicitHydrogenCount(Math.max(atom.getImplicitHcount(), 0));
            a.setIsAromatic(atom.isAromatic());
            if (m.getDim() == 2) {
                a.setPoint2d(new Point2d(atom.getX(), atom.getY()));
            } else if (m.getDim() == 3) {
                a.setPoint3d(new Point3d(atom.getX(), atom.getY(), atom.getZ()));
            }
            atoms.put(atom, a);
            ac.addAtom(a);
        }
        for (MolBond bond : m.getBondArray()) {
            IBond b = builder.newInstance(IBond.class, atoms.get(bond.getAtom1()), atoms.get(bond.getAtom2()));
            if (bond.getOrder() == MolBond.AROMATIC) {
                b.setOrder(IBond.Order.UNSET);
                b.setIsAromatic(true);
                aromatic = true;
            } else {
                b.setOrder(bond.getOrder() == 3 ? IBond.Order.TRIPLE
                        : bond.getOrder() == 2 ? IBond.Order.DOUBLE : IBond.Order.SINGLE);
            }
            ac.addBond(b);
        }
        if (aromatic) {
            try {
                Kekulization.kekulize(ac);
            } catch (CDKException e) {
                // written with the aromatic bonds as they are
            }
        }
        if (m.getName() != null) {
            ac.setTitle(m.getName());
        }
        for (String key : m.properties().getKeys()) {
            ac.setProperty(key, String.valueOf(m.properties().getObject(key)));
        }
        return ac;
    }

    static Molecule parseSmiles(String smiles) throws MolFormatException {
        try {
            return fromCDK(new SmilesParser(builder).parseSmiles(smiles));
        } catch (CDKException e) {
            throw new MolFormatException("Invalid SMILES: " + smiles, e);
        }
    }

    static String writeSmiles(Molecule m, boolean cx, boolean unique) throws MolFormatException {
        int flavor = (unique ? SmiFlavor.Unique : SmiFlavor.Stereo) | (cx ? SmiFlavor.CxSmiles : 0);
        try {
            return new SmilesGenerator(flavor).create(toCDK(m));
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write SMILES: " + e.getMessage(), e);
        }
    }

    /** A molfile, or an SD record with the properties as data fields. */
    static String writeMolfile(Molecule m, boolean sdf) throws MolFormatException {
        StringWriter out = new StringWriter();
        try {
            if (sdf) {
                SDFWriter w = new SDFWriter(out);
                w.write(toCDK(m));
                w.close();
            } else {
                MDLV2000Writer w = new MDLV2000Writer(out);
                w.write(toCDK(m));
                w.close();
            }
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write molfile: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MolFormatException("Cannot write molfile: " + e.getMessage(), e);
        }
        return out.toString();
    }

    static Molecule parseInChI(String inchi) throws MolFormatException {
        try {
            InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, builder);
            IAtomContainer ac = its.getAtomContainer();
            if (its.getStatus() == InchiStatus.ERROR || ac.isEmpty()) {
                throw new MolFormatException("Invalid InChI: " + inchi);
            }
            return fromCDK(ac);
        } catch (CDKException e) {
            throw new MolFormatException("Invalid InChI: " + inchi, e);
        }
    }

    static String writeInChI(Molecule m) throws MolFormatException {
        try {
            InChIGenerator gen = InChIGeneratorFactory.getInstance().getInChIGenerator(toCDK(m));
            if (gen.getStatus() == InchiStatus.ERROR) {
                throw new MolFormatException("Cannot write InChI: " + gen.getMessage());
            }
            return gen.getInchi();
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write InChI: " + e.getMessage(), e);
        }
    }

    /** Reads molfiles and SD records one by one. */
    static IteratingSDFReader sdfReader(Reader reader) {
        return new IteratingSDFReader(reader, builder);
    }
}
