/*
 * Stand-in for the toolkit's installed-component lookup (outside code, replaced here): a
 * component is installed when its folder NAME-VERSION exists under ~/.beldetia/components.
 */
package beldetia.marvin.util;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

public class InstalledComponent {

    private final String name;
    private final String version;

    private InstalledComponent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * @param platformDependent whether the component is built for each platform; the folder is
     *        the same here
     */
    public static InstalledComponent get(String name, String version, boolean platformDependent) {
        return new InstalledComponent(name, version);
    }

    /** The component's folder, or an IOException when it is not installed. */
    public File getInstalledDir() throws IOException {
        File dir = DotfileUtil.getDotFileWithEnsuredPath("components/" + name + "-" + version);
        if (!dir.isDirectory()) {
            throw new IOException("Component " + name + " " + version + " is not installed in " + dir);
        }
        return dir;
    }
}
