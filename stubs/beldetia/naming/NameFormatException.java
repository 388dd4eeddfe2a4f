/*
 * Stand-in for the outside naming engine's name error (outside code, replaced here; the engine is
 * handed on to OPSIN): a name, or a term dictionary, that cannot be read.
 */
package beldetia.naming;

import beldetia.formats.MolFormatException;

public class NameFormatException extends MolFormatException {

    public NameFormatException(String message) {
        super(message);
    }

    public NameFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A name that was read but is left out by the options (for example an ion when ions are off).
     */
    public static class FilteredCase extends NameFormatException {

        public FilteredCase(String message) {
            super(message);
        }
    }
}
