/*
 * Finds an imago console executable once, at class load, and runs it on an image file, returning
 * the recognized structure as text read from a temporary output file. The lookup tries the IMAGO
 * environment variable, then a naming/ entry under the dot-file directory, then a probe run of the
 * bare name on PATH. The first hit is kept in a static field. Each process call creates a temp
 * file, passes its path with -o, waits up to the timeout and reads the file back, deleting it on
 * both the success and failure paths; missing input, no executable or a non-zero exit give null.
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
 * Process for imago, for OSR functionality
 *
 */
class Imago {
    private static final Logger logger = LoggingUtil.getLogger(Imago.class);
    /**
     * Set in the static block, which must stay above the imagoExecutable initializer so the search
     * sees a non-null name.
     */
    private static final String imagoExe;

    static {
        if (Environment.MSWINDOWS) {
            imagoExe = "imago_console.exe";
        } else {
            imagoExe = "imago_console";
        }
    }

    /**
     * Computed once; there is no retry if imago is installed after the class loads.
     */
    private static final String imagoExecutable = getImagoExecutable();

    private static String getImagoExecutable() {
        String path = System.getenv("IMAGO");
        if (path != null) {
            String executablePath = getImagoExecutable(path, imagoExe);
            if (executablePath != null) {
                return executablePath;
            }
        }

        try {
            File candidate = DotfileUtil.getDotFileWithEnsuredPath("naming/" + imagoExe);
            // Accepted only when the file exists and making it owner-executable succeeds.
            if (candidate.exists() && candidate.setExecutable(true, true)) {
                return candidate.getAbsolutePath();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error while looking for imago in beldetia directory", e);
        }

        if (inPath(imagoExe)) {
            return imagoExe;
        }
        return null;
    }

    private static String getImagoExecutable(String path, String imagoExe) {
        File imagoFile = new File(path);
        // Unlike the CLiDE lookup, only an existing directory gets the executable name appended; a
        // path to a missing file is checked as given and logged as non-existing.
        if (imagoFile.isDirectory()) {
            // we probably have a directory, append standard executable name
            imagoFile = new File(imagoFile, imagoExe);
        }

        if (!imagoFile.canExecute()) {
            // try to fix attribute
            imagoFile.setExecutable(true);
        }

        // When setExecutable failed, this second check fails too, and the caller moves on to the
        // next location.
        if (imagoFile.canExecute()) {
            String result = imagoFile.getAbsolutePath();
            logger.fine("imago path from environment variable: " + result);
            return result;
        } else {
            if (!imagoFile.exists()) {
                logger.severe("The imago environment variable denotes a non-existing file: " + path);
            } else {
                logger.severe("The imago environment variable denotes a non-executable file: " + path);
            }
            return null;
        }
    }

    private static boolean inPath(String imagoExe) {
        try {
            // Runs the bare name with no arguments; it counts as present only if a stdout line
            // mentions "imago" in any case and the exit status is 0, and any launch error gives
            // false.
            Process p = Runtime.getRuntime().exec(imagoExe);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean usage = false;
            String line;
            while (!usage && (line = input.readLine()) != null) {
                if (line.toLowerCase().contains("imago")) {
                    usage = true;
                }
            }
            return usage & p.waitFor() == 0;
        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether the imago executable was found.
     */
    public static boolean isAvailable(boolean activated) {
        return imagoExecutable != null;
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
        return process(inputFile, options.enableImago == D2S.Options.OnOffDefault.On, options.imagoTimeout, resolution);
    }

    static String process(File inputFile, boolean activated, int timeout, int resolution) throws IOException, InterruptedException {
        if (inputFile == null || !inputFile.exists() || !isAvailable(activated)) {
            return null;
        }

        // Created before the run so imago is handed a real path; createTempFile can throw
        // IOException, which then reaches the caller instead of a null result.
        File outFile = File.createTempFile("BeldeTia-imago", "tmp");

        CommandLine cl = new CommandLine(imagoExecutable);
        cl.addArgument(inputFile.getAbsolutePath());
        cl.addArgument("-o");
        cl.addArgument(outFile.getAbsolutePath());

        ProcessManager processManager = new ProcessManager(cl);
        // Seconds are converted to milliseconds; a null status counts as failure.
        Integer processStatus = processManager.waitFor(timeout * 1000);

        String error = processManager.getStderr();
        if (error != null && error.length() > 0) {
            logger.warning(error);
        }
        if (processStatus == null || processStatus != 0) {
            // The temp file is removed on failure as well, so failed runs leave nothing behind.
            outFile.delete();
            return null;
        }
        FileInputStream fis = new FileInputStream(outFile);
        String ret;
        try {
            // Read with the platform default charset; the finally block closes the stream and
            // deletes the file even if reading throws.
            ret = new String(IO.readBytes(fis));
        } finally {
            fis.close();
            outFile.delete();
        }
        return ret;
    }

    public static void main(String[] args) throws Exception {
        // Command-line entry that runs imago on the first argument with a 20-second timeout and
        // prints the result.
        System.out.println("imago result: " + process(new File(args[0]), true, 20, -1));
    }

}
