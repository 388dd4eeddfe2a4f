/*
 * Stand-in for the structure toolkit's molecule exporter (outside code, replaced here). Writes
 * smiles and cxsmiles (option "u": unique), mol, sdf (properties as data fields) and inchi
 * through CDK, and mrv (properties included) through Open Babel.
 */
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.IOException;
import java.io.OutputStream;

public class MolExporter {

    private final OutputStream out;
    private final String format;
    private final StringBuilder sdf = new StringBuilder();

    public MolExporter(OutputStream out, String format) throws IOException {
        this.out = out;
        this.format = format;
        exportFormat(format);
    }

    /** Writes the molecule; mrv documents are written whole on close. */
    public void write(Molecule m) throws IOException {
        if (exportFormat(format).equals("mrv")) {
            sdf.append(CDK.writeMolfile(m, true));
        } else {
            String s = exportToFormat(m, format);
            out.write((s.endsWith("\n") ? s : s + "\n").getBytes(IO.UTF8));
        }
    }

    public void close() throws IOException {
        if (exportFormat(format).equals("mrv")) {
            out.write(OpenBabel.convert(sdf.toString().getBytes(IO.UTF8), "sdf", "mrv").getBytes(IO.UTF8));
        }
        out.flush();
        if (out != System.out) {
            out.close();
        }
    }

    /**
     * The molecule in the format given as "format[:options]".
     *
     * @throws MolFormatException for an unknown format or a molecule that it cannot hold
     */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        String name = exportFormat(format);
        boolean unique = format.indexOf(':') > 0 && format.substring(format.indexOf(':') + 1).contains("u");
        if (name.equals("smiles") || name.equals("cxsmiles")) {
            return CDK.writeSmiles(m, name.equals("cxsmiles"), unique);
        } else if (name.equals("mol") || name.equals("sdf")) {
            return CDK.writeMolfile(m, name.equals("sdf"));
        } else if (name.equals("inchi")) {
            return CDK.writeInChI(m);
        } else {
            return OpenBabel.convert(CDK.writeMolfile(m, true).getBytes(IO.UTF8), "sdf", "mrv");
        }
    }

    private static String exportFormat(String format) throws MolFormatException {
        String name = (format.indexOf(':') < 0 ? format : format.substring(0, format.indexOf(':'))).toLowerCase();
        if (name.equals("smi")) {
            return "smiles";
        }
        if (!name.matches("smiles|cxsmiles|mol|sdf|inchi|mrv")) {
            throw new MolFormatException("Unknown format: " + format);
        }
        return name;
    }
}
