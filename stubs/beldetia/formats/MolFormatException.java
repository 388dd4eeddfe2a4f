/*
 * Stand-in for the toolkit's format error (outside code, replaced here): an unknown format or
 * unreadable input.
 */
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
