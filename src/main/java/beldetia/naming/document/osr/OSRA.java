/*
 * Finds an OSRA executable and runs it on an image to obtain structures as SDF text from its
 * standard output. At class load the path comes from the OSRA environment variable or a version
 * probe on PATH; if that fails and a caller passes activated=true, the installed osra component is
 * tried instead and its directory remembered. An executable taken from that component is run only
 * for activated calls. Each run passes the image with SDF output options and an optional
 * resolution, points library and configuration lookups at the OSRA directory when one is known,
 * and returns stdout, or null on failure.
 */
package beldetia.naming.document.osr;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstalledComponent;
import beldetia.naming.document.D2S;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

/**
 * Process for OSRA, for OSR functionality
 *
 */
class OSRA {
    private static final Logger logger = LoggingUtil.getLogger(OSRA.class);
    /**
     * Installed component descriptor that useOSRAJar consults when no executable was found at
     * class load.
     */
    private static final InstalledComponent component = InstalledComponent.get("osra", "1.3.8.2", true);

    private static final String osraExe = Environment.MSWINDOWS ? "osra.exe" : "osra";
    /**
     * Not final, because useOSRAJar can fill it in later; it must stay below osraExe so the search
     * runs with the name already set.
     */
    private static String osraExecutable = getOsraExecutable();
    private static String osraDir;

    static {
        if (osraExecutable != null) {
            // A bare PATH result such as "osra" has no parent, leaving osraDir null, so no extra
            // environment variables are set for the run.
            osraDir = new File(osraExecutable).getParent();
        }

        logger.fine("OSRA executable: " + osraExecutable);
    }

    /**
     * Same key string as OSR.CONFIDENCE_KEY.
     */
    public static final String OSRA_CONFIDENCE_KEY = "Confidence_estimate";

    /**
     * Set when the installed component is used; process then refuses calls that are not activated.
     */
    private static boolean usingOSRAJar;

    private static String getOsraExecutable() {
        String path = System.getenv("OSRA");
        if (path != null) {
            String executablePath = getOsraExecutable(path, osraExe);
            if (executablePath != null) {
                return executablePath;
            }
        }

        if (inPath(osraExe)) {
            return osraExe;
        }
        return null;
    }


    private static void useOSRAJar() {
        // Nothing to do if a path is already known, whether found at class load or by an earlier
        // call here.
        if (osraExecutable != null) {
            return;
        }

        try {
            // getInstalledDir may throw IOException, which is logged below, leaving the executable
            // null so isAvailable stays false and a later activated call tries again.
            osraDir = component.getInstalledDir().getPath();
            osraExecutable = getOsraExecutable(osraDir, osraExe);
            usingOSRAJar = true;
        } catch (IOException ex) {
            logger.log(Level.WARNING, "OSRA component was not found", ex);
        }
    }

    private static String getOsraExecutable(String path, String osraExe) {
        File osraFile = new File(path);
        // Only an existing directory gets osraExe appended; any other path is checked as given.
        if (osraFile.isDirectory()) {
            // we probably have a directory, append standard executable name
            osraFile = new File(osraFile, osraExe);
        }

        if (!osraFile.canExecute()) {
            // try to fix attribute
            osraFile.setExecutable(true);
        }

        if (osraFile.canExecute()) {
            String result = osraFile.getAbsolutePath();
            logger.fine("OSRA path from environment variable: " + result);
            return result;
        } else {
            if (!osraFile.exists()) {
                logger.severe("The OSRA environment variable denotes a non-existing file: " + path);
            } else {
                logger.severe("The OSRA environment variable denotes a non-executable file: " + path);
            }
            return null;
        }
    }

    private static boolean inPath(String osraExe) {
        try {
            // exec(String) splits on whitespace, so this runs osra --version; the tool counts as
            // found only if a stdout line mentions "osra" in any case and it exits with 0.
            Process p = Runtime.getRuntime().exec(osraExe + " --version");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean usage = false;
            String line;
            while (!usage && (line = input.readLine()) != null) {
                if (line.toLowerCase().contains("osra")) {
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
     * Whether the OSRA executable was found. If activated, the installed OSRA component is tried as well.
     */
    public static boolean isAvailable(boolean activated) {
        // With activated true, each call may retry the component lookup until an executable is
        // known.
        if (activated) {
            // OSRA will be activated
            // try to fall back to the installed OSRA component as well
            useOSRAJar();
        }
        return osraExecutable != null;
    }

    /**
     * Calls the process below with resolution -1
     */
    static String process(File inputFile, D2S.Options options) throws IOException, InterruptedException {
        return process(inputFile, options, -1);
    }

    /**
     * Calls the process below with the parsed arguments. A positive {@code resolution} is passed with the -r option.
     */
    static String process(File inputFile, D2S.Options options, int resolution) throws IOException, InterruptedException {
        return process(inputFile, options.enableOSRA == D2S.Options.OnOffDefault.On, options.osraTimeout, resolution);
    }

    static String process(File inputFile, boolean activated, int timeout, int resolution) throws IOException, InterruptedException {
        if (inputFile == null || !inputFile.exists() || !isAvailable(activated)) {
            return null;
        }
        // The bundled component runs only when the caller turned OSRA On; Default gives null here
        // even though isAvailable returned true.
        if (!activated && usingOSRAJar) {
            return null;
        }

        CommandLine cl = new CommandLine(osraExecutable);
        cl.addArgument("-p");
        cl.addArgument("-f");
        cl.addArgument("sdf");
        // Zero and negative values, such as the -1 from the two-argument overload, omit -r; e.g.
        // 300 gives osra -p -f sdf -r 300 /abs/image.png.
        if (resolution > 0) {
            cl.addArgument("-r");
            cl.addArgument(Integer.toString(resolution));
        }
        cl.addArgument(inputFile.getAbsolutePath());

        ProcessManager processManager = new ProcessManager(cl);

        if (osraDir != null) {
            // point library and config lookups to the OSRA directory
            processManager.addEnvironment("BABEL_LIBDIR", osraDir);
            processManager.addEnvironment("MAGICK_CONFIGURE_PATH", osraDir);
            processManager.addEnvironment("LD_LIBRARY_PATH", osraDir);
        }

        if (Environment.MSWINDOWS) {
            // Limits OpenMP to one thread for the OSRA run on Windows.
            processManager.addEnvironment("OMP_NUM_THREADS", "1");
        }

        // Seconds are converted to milliseconds; null and non-zero statuses both return null
        // below.
        Integer processStatus = processManager.waitFor(timeout * 1000);

        String error = processManager.getStderr();
        if ((error != null) && (error.length() > 0)) {
            logger.warning(error);
        }

        if ((processStatus == null) || (processStatus != 0)) {
            return null;
        }
        // The SDF text is taken straight from stdout; no output file is involved.
        return processManager.getStdout();
    }

    public static void main(String[] args) throws Exception {
        // Command-line entry that runs OSRA, activated, on the first argument with a 20-second
        // timeout.
        System.out.println("OSRA result: " + process(new File(args[0]), true, 20, -1));
    }

}
