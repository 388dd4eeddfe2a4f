/*
 * Supplies molecules from PDF-derived records to the import framework. initMolImport either keeps
 * the ready-built molecule that a PdfMRecord carries, or turns the record's text into a
 * MolInputStream. readMol then copies the kept molecule into the caller's object, or parses one
 * from that stream. initMolImport must run first; with neither source set, readMol returns false.
 */
package beldetia.marvin.io.formats.pdf;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PdfImportModule extends MolImportModule {

    /**
     * Parse source for plain records; stays null when a PdfMRecord supplied a molecule.
     */
    private MolInputStream inputStream = null;

    /**
     * Molecule taken from a PdfMRecord; while set, it wins over inputStream in readMol.
     */
    private Molecule molecule = null;

    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        
        if (molecule != null) {
            // An RgMolecule target gets a full copy; any other target gets only the simplified
            // molecule.
            if (m instanceof RgMolecule) {
                molecule.clonecopy(m);
            } else {                
                molecule.getSimplifiedMolecule().clonecopy(m);
            }
            
            return true;
        } else if (inputStream != null) {
            MolImporter molImporter = null;
            try {
                // A new importer is made on each call and closed in the finally block, even when
                // read throws.
                molImporter = new MolImporter(inputStream);
                return molImporter.read(m);
            } finally {
                if (molImporter != null) {
                    molImporter.close();
                }
            }
        }
        return false;
    }

    @Override
    public Molecule createMol() {
        // Returning RgMolecule steers readMol into the full-copy branch for molecules from
        // PdfMRecord.
        return new RgMolecule();
    }

    @Override
    public void initMolImport(MRecord mRecord, String cmd) throws MolFormatException, IOException {

        if (mRecord instanceof PdfMRecord) {
            // Returns early, so the text-parsing path below is skipped for these records.
            this.molecule = ((PdfMRecord) mRecord).getMolecule();

            return;
        }

        String strData = mRecord.getMolString();
        String strEnc = mRecord.getEncoding();
        byte[] bt;

        // With no encoding, getBytes uses the platform default charset.
        if (strEnc != null) {
            bt = strData.getBytes(mRecord.getEncoding());
        } else {
            bt = strData.getBytes();
        }

        ByteArrayInputStream in = new ByteArrayInputStream(bt);
        
        String inputFormat = null;
        
        // "pdf:mixed" marks a record set mixing names and OSRA results, not a parseable format, so
        // a null format is passed instead.
        if (!"pdf:mixed".equals(mRecord.getInputFormat())) {
            inputFormat = mRecord.getInputFormat();            
        }
                

        inputStream = new MolInputStream(in, inputFormat, strEnc, null);
    }

}
