/*
 * Adapts molecules already parsed by D2SRecordReader to the import-module interface. initMolImport
 * pulls the molecule out of a LoadedMolRecord and tags it with the default name, so it must be
 * called before readDocument or readMol for each record. Both read methods hand out that same
 * stored molecule and advance nothing until the next init.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class D2SImportModule extends MolImportModule {

    private Molecule loaded;

    private static final Logger logger = LoggingUtil.getLogger(D2SImportModule.class);

    public void initMolImport(MRecord record, String defaultName) {
        // The record must be a LoadedMolRecord, or this cast throws ClassCastException.
        loaded = ((D2SRecordReader.LoadedMolRecord) record).molecule;
        loaded.setProperty("document", defaultName);
    }

    public boolean isDocumentImporter() {
        return true;
    }

    public MDocument readDocument(MDocument doc) throws IOException {
        if (loaded == null) {
            return null;
        }
        // Reuses the document the molecule already belongs to, and wraps it in a new one only when
        // it has none.
        MDocument res = loaded.getDocument();
        if (res == null) {
            res = new MDocument(loaded);
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Returning document (name=" + loaded.getName() + ")");
        }

        return res;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        if (loaded != null) {
            // The target is cast to RgMolecule, which matches what createMol returns.
            copy(loaded, (RgMolecule) mol);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Returning molecule (name=" + loaded.getName() + ")");
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * A reaction is first set as the root of a new RgMolecule and copied into dst whole, while any
     * other plain molecule is copied into dst's root.
     */
    private static void copy(Molecule src, RgMolecule dst) {
        if (src instanceof RxnMolecule) {
            RgMolecule rgm = new RgMolecule();
            rgm.setRoot(src);
            src = rgm;
        }
        if (src instanceof RgMolecule) {
            src.clonecopy(dst);
        } else {
            src.clonecopy(dst.getRoot());
        }
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Options are accepted and ignored.
     */
    public void setOptions(String options) throws IllegalArgumentException {
    }

}
