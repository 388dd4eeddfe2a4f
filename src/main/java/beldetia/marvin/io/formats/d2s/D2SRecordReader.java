/*
 * Pulls structures one by one from a D2S text-to-structure reader and serves them as records that
 * carry the molecule itself. structureAt reads forward until the requested index exists and stores
 * each molecule's end byte offset, and nextRecord turns consecutive offsets into the record's byte
 * range. To bound memory, older molecules are swapped for snapshots of their properties and are
 * rebuilt from the "text" property on demand. After many more records the snapshots are cleared
 * too, and seek then refuses to go back that far.
 */
package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.LongVector;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.naming.document.D2S;
import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.TextToStructure;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class D2SRecordReader extends AbstractMRecordReader {

    private D2S d2s;

    private ArrayList<Molecule> structures = new ArrayList<Molecule>();

    private ArrayList<HashMap<String, Object>> savedProperties = new ArrayList<HashMap<String, Object>>();

    private LongVector positions = new LongVector();

    private int index;

    public static final int MAX_KEPT_STRUCTURES = 1000;

    static final int MAX_KEPT_RECORDS = 20000;

    private static final Logger logger = LoggingUtil.getLogger(D2SRecordReader.class);

    public D2SRecordReader(InputStream inputStream, String options) throws IOException {
        super(inputStream, options);
        // Strips a leading "d2s:" before parsing, so "d2s:abc" is parsed as "abc".
        if (options != null && options.startsWith("d2s:")) {
            options = options.substring(4);
        }
        D2S.Options d2sOptions = D2SOptionParser.parseOptions(options);
        // Forced on because nextRecord derives each record's byte range from the "byte" property
        // this produces.
        d2sOptions.saveBytePosition = true;
        d2s = new D2S(inputStream, d2sOptions);
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        Molecule m = structureAt(index);
        if (m == null) {
            return null;
        } else {
            // Record 0 spans 0 to positions[0], and record 2 spans positions[1] to positions[2].
            long fromBytes = index == 0 ? 0 : positions.get(index - 1);
            long toBytes = positions.get(index);
            index++;
            return new LoadedMolRecord(m, fromBytes, toBytes);
        }
    }

    private Molecule structureAt(int index) throws IOException {
        // Returns null as soon as the reader runs out, which nextRecord treats as end of input.
        while (structures.size() <= index) {
            Molecule m = d2s.read();
            if (m == null) {
                return null;
            }
            structures.add(m);
            // When the 1000th structure is added, slot 0 is replaced by its property snapshot, and
            // at the 1001st, slot 1 is.
            if (structures.size() >= MAX_KEPT_STRUCTURES) {
                dropStructure(structures.size() - MAX_KEPT_STRUCTURES);
            }
            if (structures.size() >= MAX_KEPT_RECORDS) {
                // When the 20000th structure is added, slot 0's snapshot is cleared, leaving
                // nothing to rebuild that record from.
                savedProperties.set(structures.size() - MAX_KEPT_RECORDS, null);
            }
            Long bytePos = (Long) m.properties().getObject("byte");
            // A structure without a byte offset is recorded at position 0.
            if (bytePos == null) {
                bytePos = 0L;
            }
            positions.add(bytePos);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Loaded structure #" + structures.size());
            }

            if (structures.size() == index + 1) {
                return m;
            }
        }

        Molecule m = structures.get(index);
        if (m != null) {
            return m;
        } else { // reconstruct molecule from saved properties
            // A dropped structure is re-extracted from its saved "text" with this reader's options
            // and is not stored back, so each access extracts again. Unless extraction yields
            // exactly one molecule, an empty molecule named after the text is used instead, and
            // all saved properties are copied onto the result.
            HashMap<String, Object> props = savedProperties.get(index);
            String name = (String) props.get("text");
            List<Molecule> extract = TextToStructure.extract(name, getOptions());
            if (extract.size() == 1) {
                m = extract.get(0);
            } else {
                logger.warning("Could not reimport source text: " + name);
                m = new Molecule();
                m.setName(name);
            }
            for (Map.Entry<String, Object> prop : props.entrySet()) {
                m.properties().setObject(prop.getKey(), prop.getValue());
            }
            return m;
        }
    }

    private void dropStructure(int offset) {
        // Nulls the slot and copies every property into a map stored at the same offset in
        // savedProperties, padding that list with nulls as needed.
        MPropertyContainer props = structures.set(offset, null).properties();
        HashMap<String, Object> map = new HashMap<String, Object>(props.size());
        for (String p : props.getKeys()) {
            map.put(p, props.getObject(p));
        }
        setAt(savedProperties, offset, map);
    }

    private <T> void setAt(List<T> list, int index, T element) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, element);
    }

    @Override
    public void close() {
        d2s.close();
        super.close();
    }

    /**
     * Skipping builds the full record, exactly like nextRecord.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    public boolean isSeekable() {
        return true;
    }

    /**
     * Only recordNumber is used, and a forward target is simply read up to on the next call. A
     * backward target must still have either its molecule or its property snapshot.
     */
    public void seek(long position, int format, int recordNumber) throws IOException {
        if (recordNumber < index) {
            if (structures.get(recordNumber) == null && savedProperties.get(recordNumber) == null) {
                throw new IOException("Cannot seek backwards by more than "
                    + MAX_KEPT_RECORDS + " structures");
            }
        }
        index = recordNumber;
    }

    static class LoadedMolRecord extends MRecord {
        final Molecule molecule;

        LoadedMolRecord(Molecule molecule, long fromBytes, long toBytes) {
            super(fromBytes, toBytes, 0, molecule.getName(), molecule.properties(), null);
            this.molecule = molecule;
            // Nulls the "byte" property once its value has been recorded in positions.
            molecule.properties().setObject("byte", null);
        }

        /**
         * Converts to MRV on every call and returns null after logging a warning if export fails.
         */
        public String getMolString() {
            try {
                return MolExporter.exportToFormat(molecule, "mrv");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not convert structure to MRV", e);
                return null;
            }
        }
    }
}
