/*
 * Stand-in for the toolkit's input record (outside code, replaced here): the text of one
 * structure in its input. Only the text is kept; nothing here reads the range or properties.
 */
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

public class MRecord {

    private final String molString;

    public MRecord(long offStart, long offEnd, int blkNo, String molString,
                   MPropertyContainer props, int[] anumMap) {
        this.molString = molString;
    }

    public String getMolString() {
        return molString;
    }

    /** The encoding of the record's bytes; null, as the record text is a Java string here. */
    public String getEncoding() {
        return null;
    }

    /** The format of the record text; null where the record reader recognised none. */
    public String getInputFormat() {
        return null;
    }
}
