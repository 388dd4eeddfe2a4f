/*
 * Stand-in for the structure toolkit's molecule importer (outside code, replaced here). Reads
 * smiles/cxsmiles, mol/sdf and inchi through CDK, cdx and mrv through Open Babel, and the
 * record-reader formats "d2s[:options]" and "pdf", whose reader and module it loads by class
 * name, as the toolkit loads its plug-ins. Without a format it recognises one from the content.
 */
package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;

public class MolImporter implements MoleculeImporterIface {

    private static final int HEAD = 1 << 16;
    private static final String D2S_RECOGNIZER = "beldetia.marvin.io.formats.d2s.D2SRecognizer";

    private final MolInputStream in;
    private final String format;
    private final Source source;

    /** Reads the file, recognising its format. */
    public MolImporter(String fileName) throws IOException {
        this(new MolInputStream(new FileInputStream(fileName), null, null, fileName));
    }

    /** Reads the stream in the format that it names, or in the recognised one. */
    public MolImporter(InputStream in) throws IOException {
        this(in, null, null);
    }

    public MolImporter(InputStream in, String format) throws IOException {
        this(in, format, null);
    }

    /**
     * @param format the spec "format[:options]", or null to recognise the format
     * @param encoding the charset name of text input, or null
     */
    public MolImporter(InputStream in, String format, String encoding) throws IOException {
        this.in = in instanceof MolInputStream ? (MolInputStream) in : new MolInputStream(in, format, encoding, null);
        String spec = format != null ? format : this.in.getFormat();
        if (spec == null) {
            spec = recognize(this.in);
        }
        int colon = spec.indexOf(':');
        this.format = (colon < 0 ? spec : spec.substring(0, colon)).toLowerCase();
        source = open(spec);
    }

    /** The name of the format read, such as "smiles", "sdf" or "d2s". */
    public String getFormat() {
        return format;
    }

    /** The next molecule, or null at the end. */
    public Molecule read() throws IOException {
        Molecule m = source.next();
        if (m != null && m.getInputFormat() == null) {
            m.setInputFormat(format);
        }
        return m;
    }

    /** Reads the next molecule into the given one; false at the end. */
    public boolean read(Molecule target) throws IOException {
        Molecule m = read();
        if (m == null) {
            return false;
        }
        m.clonecopy(target);
        return true;
    }

    public void close() {
        source.close();
        try {
            in.close();
        } catch (IOException e) {
            // nothing left to read
        }
    }

    /** Recognises the format of the bytes, or null. */
    public static Molecule importMol(byte[] data) throws MolFormatException {
        return importMol(data, null, null);
    }

    public static Molecule importMol(byte[] data, String format, String encoding) throws MolFormatException {
        try {
            MolImporter importer = new MolImporter(new ByteArrayInputStream(data), format, encoding);
            try {
                return importer.read();
            } finally {
                importer.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /** The structure that the string holds in that format. */
    public static Molecule importMol(String s, String format) throws MolFormatException {
        return importMol(s.getBytes(IO.UTF8), format, IO.UTF8.name());
    }

    private Charset charset() {
        return in.getEncoding() != null ? in.getEncoding() : IO.UTF8;
    }

    private Source open(String spec) throws IOException {
        if (format.equals("smiles") || format.equals("smi") || format.equals("cxsmiles")) {
            return new LineSource(false);
        } else if (format.equals("inchi")) {
            return new LineSource(true);
        } else if (format.equals("mol") || format.equals("sdf") || format.equals("sd")) {
            return new SdfSource(new InputStreamReader(in, charset()), null);
        } else if (format.equals("cdx") || format.equals("mrv")) {
            String sdf = OpenBabel.convert(IO.readBytes(in), format, "sdf");
            return new SdfSource(new StringReader(sdf), format);
        } else if (format.equals("d2s")) {
            return new RecordSource(spec, "beldetia.marvin.io.formats.d2s.D2SRecordReader",
                    "beldetia.marvin.io.formats.d2s.D2SImportModule");
        } else if (format.equals("pdf")) {
            return new RecordSource(spec, "beldetia.marvin.io.formats.pdf.PdfRecordReader",
                    "beldetia.marvin.io.formats.pdf.PdfImportModule");
        }
        throw new MolFormatException("Unknown format: " + spec);
    }

    /**
     * Recognises the format from the start of the input: the toolkit's formats by content, then
     * "d2s" for text that its recogniser accepts.
     */
    static String recognize(MolInputStream in) throws IOException {
        in.mark(HEAD);
        byte[] head = new byte[HEAD];
        int n = 0;
        for (int r; n < HEAD && (r = in.read(head, n, HEAD - n)) != -1; ) {
            n += r;
        }
        in.reset();
        String text = new String(head, 0, n, in.getEncoding() != null ? in.getEncoding() : IO.UTF8);
        String trimmed = text.trim();
        if (text.startsWith("%PDF")) {
            return "pdf";
        } else if (text.startsWith("VjCD0100")) {
            return "cdx";
        } else if (trimmed.startsWith("InChI=")) {
            return "inchi";
        } else if (trimmed.startsWith("<") && (text.contains("<cml") || text.contains("<MDocument"))) {
            return "mrv";
        }
        String[] lines = text.split("\r\n|\r|\n", -1);
        if ((lines.length > 3 && (lines[3].contains("V2000") || lines[3].contains("V3000")))) {
            return text.contains("$$$$") ? "sdf" : "mol";
        }
        String[] tokens = lines[0].trim().split("\\s+");
        if (!tokens[0].isEmpty() && tokens.length <= 2) {
            try {
                CDK.parseSmiles(tokens[0]);
                return "smiles";
            } catch (MolFormatException e) {
                // not SMILES
            }
        }
        RecognizerList rl = new RecognizerList();
        rl.add("d2s");
        Recognizer recognizer;
        try {
            recognizer = (Recognizer) Class.forName(D2S_RECOGNIZER).getConstructor(String.class).newInstance("d2s");
        } catch (ReflectiveOperationException e) {
            throw new MolFormatException("Cannot load " + D2S_RECOGNIZER, e);
        }
        for (int i = 0; i < lines.length && rl.contains("d2s"); i++) {
            recognizer.tryToRecognize(lines[i], lines[i].length(), rl);
        }
        if (rl.contains("d2s")) {
            return "d2s";
        }
        throw new MolFormatException("Unrecognized format");
    }

    private interface Source {
        Molecule next() throws IOException;

        void close();
    }

    /** One SMILES (with an optional name) or one InChI on each line. */
    private class LineSource implements Source {
        private final BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset()));
        private final boolean inchi;

        LineSource(boolean inchi) {
            this.inchi = inchi;
        }

        public Molecule next() throws IOException {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (inchi) {
                    return CDK.parseInChI(line);
                }
                return CDK.parseSmiles(line);
            }
            return null;
        }

        public void close() {
        }
    }

    /** Molfiles and SD records; SD data fields become properties. */
    private static class SdfSource implements Source {
        private final IteratingSDFReader reader;
        private final String inputFormat;

        SdfSource(Reader r, String inputFormat) {
            reader = CDK.sdfReader(r);
            this.inputFormat = inputFormat;
        }

        public Molecule next() throws MolFormatException {
            try {
                if (!reader.hasNext()) {
                    return null;
                }
            } catch (RuntimeException e) {
                throw new MolFormatException("Unreadable molfile: " + e.getMessage(), e);
            }
            IAtomContainer ac = reader.next();
            Molecule m = CDK.fromCDK(ac);
            m.setInputFormat(inputFormat);
            return m;
        }

        public void close() {
            try {
                reader.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }

    /**
     * Records of a record reader, each turned into a molecule by an import module. The reader is
     * given the stream and the options of the spec.
     */
    private class RecordSource implements Source {
        private final AbstractMRecordReader reader;
        private final MolImportModule module;

        RecordSource(String spec, String readerClass, String moduleClass) throws IOException {
            try {
                String options = spec.indexOf(':') < 0 ? null : spec.substring(spec.indexOf(':') + 1);
                reader = (AbstractMRecordReader) Class.forName(readerClass)
                        .getConstructor(InputStream.class, String.class).newInstance(in, options);
                module = (MolImportModule) Class.forName(moduleClass).newInstance();
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new MolFormatException("Cannot read " + format, cause);
            } catch (ReflectiveOperationException e) {
                throw new MolFormatException("Cannot load the " + format + " reader", e);
            }
        }

        public Molecule next() throws IOException {
            MRecord record = reader.nextRecord();
            if (record == null) {
                return null;
            }
            module.initMolImport(record, in.getPath());
            Molecule m = module.createMol();
            return module.readMol(m) ? m.getSimplifiedMolecule() : null;
        }

        public void close() {
            reader.close();
        }
    }
}
