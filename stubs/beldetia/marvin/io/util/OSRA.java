/*
 * Stand-in for the toolkit's OSRA helper (outside code, replaced here): runs Debian's osra
 * program on a document or image and hands back the SDF that it finds.
 */
package beldetia.marvin.io.util;

import beldetia.util.IO;
import beldetia.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.exec.CommandLine;

public class OSRA {

    static final String EXECUTABLE = "osra";
    private static final long TIMEOUT = 300000;

    /** Whether the osra program answers. */
    public static boolean isAvailable() {
        try {
            ProcessManager pm = new ProcessManager(new CommandLine(EXECUTABLE).addArgument("--version"));
            Integer status = pm.waitFor(TIMEOUT);
            return status != null && status == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The SDF that osra finds in the document, empty when it finds nothing.
     */
    public static byte[] readSDFFromStream(InputStream in) throws IOException {
        byte[] bytes = IO.readBytes(in);
        boolean pdf = bytes.length > 4 && new String(bytes, 0, 4, IO.ASCII).equals("%PDF");
        File file = File.createTempFile("BeldeTia-osra", pdf ? ".pdf" : ".png");
        try {
            IO.writeBytes(bytes, file);
            CommandLine cl = new CommandLine(EXECUTABLE);
            cl.addArgument("-f").addArgument("sdf").addArgument(file.getAbsolutePath());
            ProcessManager pm = new ProcessManager(cl);
            Integer status = pm.waitFor(TIMEOUT);
            if (status == null || status != 0) {
                throw new IOException("osra failed: " + pm.getStderr());
            }
            return pm.getStdout().getBytes(IO.UTF8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running osra", e);
        } finally {
            file.delete();
        }
    }
}
