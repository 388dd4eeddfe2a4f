/*
 * Stand-in for the outside naming engine's error for a name of which only a prefix was read
 * (outside code, replaced here; the engine is handed on to OPSIN).
 */
package beldetia.naming;

public class NamePrefixException extends NameFormatException {

    private final String prefix;

    public NamePrefixException(String message, String prefix) {
        super(message);
        this.prefix = prefix;
    }

    /** The start of the name that was read. */
    public String getPrefix() {
        return prefix;
    }
}
