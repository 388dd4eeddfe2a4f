/*
 * Stand-in for the toolkit's record parsing error (outside code, replaced here).
 */
package beldetia.marvin.io;

import beldetia.formats.MolFormatException;

public class MRecordParseException extends MolFormatException {

    public MRecordParseException(String message) {
        super(message);
    }
}
