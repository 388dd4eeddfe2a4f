/*
 * Locates a CLiDE batch executable once, when the class loads, and runs it on an image file to get
 * the recognized structures as SDF text. The search tries the CLIDE environment variable, then a
 * naming/ entry under the dot-file directory, then a fixed install folder on Windows, and finally
 * a probe run of the bare name. The first hit is kept in a static field. Each process call
 * launches the tool with the input path, waits up to the timeout, reads the SDF file the tool
 * leaves beside the input and deletes it, returning null on every expected failure.
 */
package beldetia.naming.document.osr;

import beldetia.marvin.util.Environment;
import beldetia.naming.document.D2S;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

/**
 * Process for CLiDE, for OSR functionality
 *
 */
class Clide {
    private static final Logger logger = LoggingUtil.getLogger(Clide.class);
    /**
     * Assigned in the static block below, which runs before the clideExecutable initializer
     * because of textual order; moving that initializer above the block would run the search with
     * a null name.
     */
    private static final String clideExe;

    static {
        if (Environment.MSWINDOWS) {
            clideExe = "clide-batch.exe";
        } else {
            clideExe = "clide-batch.sh";
        }
    }

    /**
     * Resolved once per class load; a null here makes isAvailable false and every process call
     * return null, with no later retry.
     */
    private static final String clideExecutable = getCLiDEExecutable();

    private static String getCLiDEExecutable() {
        String path = System.getenv("CLIDE");
        if (path != null) {
            // A bad CLIDE value is logged by the helper and comes back as null, so the search goes
            // on to the next location instead of failing.
            String executablePath = getCLiDEExecutable(path, clideExe);
            if (executablePath != null) {
                return executablePath;
            }
        }

        try {
            File candidate = DotfileUtil.getDotFileWithEnsuredPath("naming/" + clideExe);
            // The dot-file candidate counts only if it exists and setting its owner-only execute
            // flag succeeds.
            if (candidate.exists() && candidate.setExecutable(true, true)) {
                return candidate.getAbsolutePath();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error while looking for CLiDE in beldetia directory", e);
        }

        if (Environment.MSWINDOWS) {
            File d = new File("C:\\Program Files\\Keymodule\\Clide Batch\\bin");
            File f = new File(d, clideExe);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }

        // Last resort: the bare name is returned, so the operating system resolves it through PATH
        // when the command runs.
        if (inPath(clideExe)) {
            return clideExe;
        }
        return null;
    }

    private static String getCLiDEExecutable(String path, String clideExe) {
        File clideFile = new File(path);
        // Anything that is not a regular file, including a path that does not exist, is treated as
        // a directory; e.g. CLIDE=C:\Tools\Clide containing a bin folder resolves to
        // C:\Tools\Clide\bin\clide-batch.exe.
        if (!clideFile.isFile()) {
            if (Environment.MSWINDOWS) {
                File binDir = new File(clideFile, "bin");
                if (binDir.exists()) {
                    // we probably have the dir of the clide_batch directory
                    clideFile = binDir;
                }
            }

            // we probably have a directory, append standard executable name
            clideFile = new File(clideFile, clideExe);
        }

        // The result of setExecutable is ignored; the canExecute check below decides.
        if (!clideFile.canExecute()) {
            // try to fix attribute
            clideFile.setExecutable(true);
        }

        if (clideFile.canExecute()) {
            String result = clideFile.getAbsolutePath();
            logger.fine("CLiDE path from environment variable: " + result);
            return result;
        } else {
            if (!clideFile.exists()) {
                logger.severe("The CLIDE environment variable denotes a non-existing file: " + path);
            } else {
                logger.severe("The CLIDE environment variable denotes a non-executable file: " + path);
            }
            return null;
        }
    }

    private static boolean inPath(String clideExe) {
        try {
            // Started without arguments, the tool is accepted only if some stdout line contains
            // "clide" in any case and it then exits with status 0; a missing program surfaces as
            // IOException and gives false.
            Process p = Runtime.getRuntime().exec(clideExe);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean usage = false;
            String line;
            while (!usage && (line = input.readLine()) != null) {
                if (line.toLowerCase().contains("clide")) {
                    usage = true;
                }
            }
            // The non-short-circuit & makes waitFor run even when no matching line was seen.
            return usage & p.waitFor() == 0;
        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the CLiDE executable was found.
     */
    public static boolean isAvailable(boolean activated) {
        return clideExecutable != null;
    }

    /**
     * Calls the process below with resolution -1
     */
    static String process(File inputFile, D2S.Options options) throws IOException, InterruptedException {
        return process(inputFile, options, -1);
    }

    /**
     * Calls the process below with the parsed arguments.
     */
    static String process(File inputFile, D2S.Options options, int resolution) throws IOException, InterruptedException {
        // Only On counts as activated; Default passes false.
        return process(inputFile, options.enableClide == D2S.Options.OnOffDefault.On, options.clideTimeout, resolution);
    }

    static String process(File inputFile, boolean activated, int timeout, int resolution) throws IOException, InterruptedException {
        if (inputFile == null || !inputFile.exists() || !isAvailable(activated)) {
            return null;
        }

        // Stays false, so the command line holds only the input path and the wait below is exactly
        // timeout seconds.
        boolean useShell = false;

        CommandLine cl = new CommandLine(clideExecutable);
        if (useShell) {
            cl.addArgument("--maximum-timeout=" + timeout + "s");
        }

        cl.addArgument(inputFile.getAbsolutePath());

        ProcessManager processManager = new ProcessManager(cl);
        // The timeout is in seconds and converted to milliseconds; a null status, like a non-zero
        // one, is treated as failure below.
        Integer processStatus = processManager.waitFor((timeout + (useShell ? 10 : 0)) * 1000);

        String error = processManager.getStderr();
        // Stderr is logged whenever present, even when the run succeeds.
        if (error != null && error.length() > 0) {
            logger.warning(error);
        }
        if (processStatus == null || processStatus != 0) {
            return null;
        }
        // CLiDE is expected to write its result next to the input with the extension swapped, e.g.
        // /tmp/page3.png gives /tmp/page3.sdf.
        File outFile = getOutput(inputFile, "sdf");
        if (!outFile.exists()) {
            return null;
        }
        FileInputStream fis = new FileInputStream(outFile);
        String ret;
        try {
            // Bytes are decoded with the platform default charset.
            ret = new String(IO.readBytes(fis));
        } finally {
            fis.close();
        }
        // Removed once read, so the output file does not stay beside the input.
        outFile.delete();
        return ret;
    }

    private static File getOutput(File file, String newExtension) {
        String path = file.getPath();
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex == -1) {
            // Unchecked, so callers of process can see it in addition to the declared IOException
            // and InterruptedException.
            throw new RuntimeException("Missing dot in image path");
        }
        // Everything up to and including the last dot is kept, and the new extension is appended.
        String outPath = path.substring(0, dotIndex + 1) + newExtension;
        return new File(outPath);
    }

    public static void main(String[] args) throws Exception {
        // Command-line entry: runs CLiDE on the first argument with a 20-second timeout and prints
        // the SDF text or null.
        System.out.println("CLiDE result: " + process(new File(args[0]), true, 20, -1));
    }

}
