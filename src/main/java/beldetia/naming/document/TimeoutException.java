package beldetia.naming.document;

import java.io.IOException;

/**
 * Thrown by D2S when the document was not read within the timeout.
 */
public class TimeoutException extends IOException {

    public TimeoutException(long elapsedMillis) {
        super("Document reading timed out after " + elapsedMillis + " ms");
    }
}
