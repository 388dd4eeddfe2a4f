/*
 * Builds every record of a PDF in the constructor and then serves them from memory. Name hits from
 * the text extractor come first, then OSRA structures parsed from SDF. They are kept in three
 * parallel lists (molecules, texts, offsets) indexed by record number. nextRecord walks that index
 * and seek moves it. Offsets are running totals of the record texts' lengths, so they place
 * records in a virtual stream of joined texts, not at positions inside the PDF.
 */
package beldetia.marvin.io.formats.pdf;

import beldetia.common.util.ByteVector;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.marvin.io.util.OSRA;
import beldetia.naming.DocumentExtractor;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class implementing the MRecordReader interface for pdf documents. Molecule
 * names are extracted with the 'DocumentExtractor', and molecule images are
 * processed with 'OSRA'.
 */
public class PdfRecordReader extends AbstractMRecordReader {

    
    //List<Molecule>
    private List molecules = new ArrayList();
    //List<String>
    private List texts = new ArrayList();
    //List<Integer>
    //offsets of records in input
    private List offsets = new ArrayList();
    /**
     * Index of the next record nextRecord returns; shared with seek.
     */
    private int recordIndex = 0;
    //input format proposed for the records
    private String recognizedFormat = "";
    
    public PdfRecordReader(InputStream in, String encoding) throws IOException {
        super(in, encoding);

        // A failure of name extraction is kept here and only rethrown when OSRA is unavailable, so
        // OSRA results can still be returned.
        RuntimeException osraEx = null;
        // Running sum of text lengths; for example, texts of lengths 7 and 12 get offsets 0 and 7,
        // and the next record starts at 19.
        int offset = 0;
        boolean nameResult = false;
        
        try {
            // readInput buffers the whole input and resets it, so OSRA can read the same bytes
            // again below.
            DocumentExtractor extractor = DocumentExtractor.readPDF(readInput());
            extractor.processPlainText();
            List hits = extractor.getHits();
            if (!hits.isEmpty()) {
                for (Iterator it = hits.iterator(); it.hasNext();) {
                    DocumentExtractor.Hit hit = (DocumentExtractor.Hit) it.next();

                    // A page property is set only for positive page numbers.
                    if (hit.getPageNumber() > 0) {
                        hit.structure.setProperty("page", Integer.toString(hit.getPageNumber()));                        
                    }                                       

                    //wrap into RgMolecule, see PdfImportModule
                    RgMolecule rgm = new RgMolecule();                    
                    rgm.setRoot(hit.structure);                    
                    molecules.add(rgm);
                    offsets.add(offset);
                    offset += hit.text.length();
                    texts.add(hit.text);
                }
                
                // "name" is set only when at least one hit was found.
                recognizedFormat = "name";
                nameResult = true;
            }
        } catch (RuntimeException re) {
            osraEx = re;
        }

        if (OSRA.isAvailable()) {
            byte[] sdfData = OSRA.readSDFFromStream(readInput());
            // Empty SDF output leaves the format from the name step unchanged.
            if (sdfData.length > 0) {
                MolImporter molImporter = new MolImporter(new ByteArrayInputStream(sdfData), "sdf");
                Molecule mol = null;
                // Reads structures one by one until the importer returns null.
                while ((mol = molImporter.read()) != null) {
                    //wrap into RgMolecule, see PdfImportModule
                    if (mol instanceof RgMolecule) {
                        molecules.add(mol);
                    } else {
                        RgMolecule rgm = new RgMolecule();                                
                        rgm.setRoot(mol);
                        molecules.add(rgm);
                    }
                    offsets.add(offset);
                    // The record text is the MOL export of the structure as read, before any
                    // wrapping.
                    String content = MolExporter.exportToFormat(mol, "mol");

                    offset += content.length();
                    texts.add(content);
                }
                
                // Results from both sources give "pdf:mixed", which PdfImportModule turns into a
                // null input format.
                if (nameResult) {
                    recognizedFormat = "pdf:mixed";
                } else {
                    recognizedFormat = "sdf";
                }
            }
        } else {
            if (osraEx != null) {
                throw osraEx;
            } else {
                System.err.println("OSRA is not available on your computer, therefore images are not imported from the pdf document.");
                System.err.println("Please check the documentation at: http://docs.example/marvin/help/formats/imageimport.html");
                System.err.println("If you have OSRA installed, the following common problems should be checked:");
                System.err.println(" - to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed");
                System.err.println(" - OSRA executable has to be in the path, or in the directory specified in OSRA environment variable");
            }
        }
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        // Once past the last record, null is returned.
        if (recordIndex >= offsets.size()) {
            return null;
        }

        // The end offset is the start plus the text length, the block number is the record index,
        // and the properties come from the molecule.
        PdfMRecord mrecord = new PdfMRecord(((Integer) offsets.get(recordIndex)).intValue(),
                ((Integer) offsets.get(recordIndex)).intValue() + ((String) texts.get(recordIndex)).length(),
                recordIndex,
                (String) texts.get(recordIndex),
                ((Molecule) molecules.get(recordIndex)).properties(),
                null);

        // The molecule travels with the record, so PdfImportModule copies it instead of parsing
        // the text.
        mrecord.setMolecule((Molecule) molecules.get(recordIndex));
        recordIndex++;
        return mrecord;
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Skipping still builds the whole record and advances the index.
        return nextRecord();
    }

    @Override
    protected String readLine() throws IOException {
        // All records are built in the constructor, so the line-oriented hooks do nothing.
        return null;
    }

    @Override
    protected boolean skipLine() throws IOException {
        return false;
    }

    @Override
    protected void putBackLine() throws IOException {
    }

    @Override
    protected void appendLines(StringBuffer sb, String line) {
    }

    @Override
    protected void appendLine(StringBuffer buff, String line) {
    }

    /**
     * Copies the entire input into memory and returns it as a fresh MolInputStream.
     */
    private MolInputStream readInput() throws IOException {
        InputStream in = super.getMolInputStream();

        // Marks with the largest limit so that reset can rewind over all of the content read.
        if (in.markSupported()) {
            in.mark(Integer.MAX_VALUE);
        }

        ByteVector data = new ByteVector();
        int len;
        // Reads in 1000-byte chunks until end of stream.
        byte[] b = new byte[1000];
        while ((len = in.read(b)) != -1) {
            data.addElements(b, 0, len);
        }

        if (in.markSupported()) {
            in.reset();
        }

        // Trimmed before its backing array is wrapped, so the stream is meant to hold only the
        // bytes read.
        data.trimToSize();
        return new MolInputStream(new ByteArrayInputStream(data.elementData));
    }

    public String getRecognizedFormat() {
        return recognizedFormat;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void seek(long pos, int part, int type) throws IOException {        
        // Chooses the last record whose offset is at most pos. Offsets only grow, so with offsets
        // 0, 7, 19 and pos 10 the index becomes 1. A pos below every offset leaves the index
        // unchanged, and part and type are not used.
        int i = 0;
        for (Iterator it = offsets.iterator(); it.hasNext();) {
            Integer offset = (Integer) it.next();
            if (offset <= pos) {
                recordIndex = i;
            }
            i++;
        }
    }
}
