/*
 * Stand-in for the outside naming engine's unknown-token error of its name importer (outside
 * code, replaced here; the engine is handed on to OPSIN, and the stand-in throws the engine's own
 * beldetia.naming.n2s.UnknownTokenException, whose prefix and token this one carries).
 */
package beldetia.marvin.io.formats.name.nameimport;

public class UnknownTokenException extends beldetia.naming.n2s.UnknownTokenException {

    public UnknownTokenException(String message, String prefix, String unknownToken) {
        super(message, prefix, unknownToken);
    }
}
