package beldetia.naming.document;

import java.io.File;
import java.io.IOException;

/**
 * Optical character recognition of an image file.
 */
public interface OCR {

    /**
     * Whether the recognition engine can be run here.
     */
    boolean isAvailable();

    /**
     * @return the text recognised in the image
     */
    String process(File image) throws IOException;
}
