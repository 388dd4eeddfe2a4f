/*
 * Stand-in for the toolkit's dot-folder helper (outside code, replaced here): files under
 * ~/.beldetia.
 */
package beldetia.util;

import java.io.File;
import java.io.IOException;

public class DotfileUtil {

    private static final File dotFolder = new File(System.getProperty("user.home"), ".beldetia");

    /** The file at that relative path in the dot folder, its parent folders created. */
    public static File getDotFileWithEnsuredPath(String relativePath) throws IOException {
        File file = new File(dotFolder, relativePath);
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        return file;
    }
}
