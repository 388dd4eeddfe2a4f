/*
 * Record that carries, besides MRecord's text and offsets, an already-built Molecule, so
 * PdfImportModule can copy it instead of parsing the text.
 */
package beldetia.marvin.io.formats.pdf;

import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

public class PdfMRecord extends MRecord {

    /**
     * Null until setMolecule is called; PdfRecordReader sets it for each record it creates.
     */
    private Molecule molecule = null;
    
    public PdfMRecord(long offStart, long offEnd, int blkNo, String molString,
                      MPropertyContainer props, int[] anumMap) {
        super(offStart, offEnd, blkNo, molString, props, anumMap);
    }
    
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }
    
    public Molecule getMolecule() {
        return molecule;
    }    
}
