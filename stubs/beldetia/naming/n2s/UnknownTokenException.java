/*
 * Stand-in for the outside naming engine's unknown-token error (outside code, replaced here; the
 * engine is handed on to OPSIN, whose grammar tells where a word stops being read).
 */
package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

public class UnknownTokenException extends NameFormatException {

    private final String prefix;
    private final String unknownToken;

    public UnknownTokenException(String message, String prefix, String unknownToken) {
        super(message);
        this.prefix = prefix;
        this.unknownToken = unknownToken;
    }

    /** The start of the name that was read before the unknown token. */
    public String getPrefix() {
        return prefix;
    }

    /** The part of the name that was not understood. */
    public String getUnknownToken() {
        return unknownToken;
    }
}
