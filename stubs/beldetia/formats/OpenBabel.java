/*
 * Part of the stand-in for the structure toolkit (outside code, replaced here): hands the
 * formats that CDK does not read (cdx, mrv) on to Open Babel's obabel program.
 */
package beldetia.formats;

import beldetia.util.IO;
import beldetia.util.ProcessManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;

final class OpenBabel {

    private static final long TIMEOUT = 60000;

    private OpenBabel() {
    }

    /**
     * Converts the input with obabel, properties included.
     *
     * @return the output, empty when obabel converted nothing
     */
    static String convert(byte[] input, String inFormat, String outFormat) throws MolFormatException {
        try {
            File file = File.createTempFile("BeldeTia-obabel", "." + inFormat);
            try {
                IO.writeBytes(input, file);
                CommandLine cl = new CommandLine("obabel");
                cl.addArgument("-i" + inFormat).addArgument(file.getAbsolutePath()).addArgument("-o" + outFormat);
                if (outFormat.equals("mrv")) {
                    cl.addArgument("-xp");
                }
                ProcessManager pm = new ProcessManager(cl);
                Integer status = pm.waitFor(TIMEOUT);
                if (status == null || status != 0) {
                    throw new MolFormatException("obabel could not convert " + inFormat + " to " + outFormat
                            + ": " + pm.getStderr());
                }
                return pm.getStdout();
            } finally {
                file.delete();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new MolFormatException("Interrupted while running obabel", e);
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException("Cannot run obabel: " + e.getMessage(), e);
        }
    }
}
