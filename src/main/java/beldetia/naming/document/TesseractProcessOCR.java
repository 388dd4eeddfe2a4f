package beldetia.naming.document;

import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

/**
 * OCR by the tesseract executable on the PATH.
 */
class TesseractProcessOCR implements OCR {

    private static final Logger logger = LoggingUtil.getLogger(TesseractProcessOCR.class);
    private static final String tesseractExe = "tesseract";
    /**
     * Maximum time of one tesseract call, in milliseconds.
     */
    private static final int timeout = 120000;

    /**
     * Runs {@code tesseract --version}; available when it exits with 0.
     */
    @Override
    public boolean isAvailable() {
        try {
            run(new CommandLine(tesseractExe).addArgument("--version"));
            return true;
        } catch (IOException e) {
            logger.log(Level.FINE, "tesseract is not available", e);
            return false;
        }
    }

    /**
     * Runs {@code tesseract IMAGE stdout}.
     *
     * @throws IOException if tesseract cannot be started, times out or exits with a non-zero code
     */
    @Override
    public String process(File image) throws IOException {
        CommandLine cl = new CommandLine(tesseractExe);
        cl.addArgument(image.getAbsolutePath(), false);
        cl.addArgument("stdout");
        return run(cl);
    }

    /**
     * @return the standard output; standard error is logged at FINE
     */
    private static String run(CommandLine cl) throws IOException {
        ProcessManager processManager = new ProcessManager(cl);
        Integer status;
        try {
            status = processManager.waitFor(timeout);
        } catch (InterruptedException e) {
            throw new D2S.StopD2SException(e);
        }
        String error = processManager.getStderr();
        if (error.length() > 0 && logger.isLoggable(Level.FINE)) {
            logger.fine(error);
        }
        if (status == null || status != 0) {
            throw new IOException(cl + " failed with status " + status);
        }
        return processManager.getStdout();
    }
}
