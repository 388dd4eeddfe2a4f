/*
 * Stand-in for the toolkit's process runner (outside code, replaced here): runs a commons-exec
 * command line with added environment variables and collects its output.
 */
package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;

public class ProcessManager {

    private final CommandLine commandLine;
    private final Map<String, String> environment;
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

    public ProcessManager(CommandLine commandLine) throws IOException {
        this.commandLine = commandLine;
        environment = EnvironmentUtils.getProcEnvironment();
    }

    public void addEnvironment(String name, String value) {
        environment.put(name, value);
    }

    /**
     * Starts the process and waits for it at most the given time.
     *
     * @return the exit status, or null when the time ran out and the process was killed
     */
    public Integer waitFor(long millis) throws IOException, InterruptedException {
        DefaultExecutor executor = new DefaultExecutor();
        ExecuteWatchdog watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
        executor.setWatchdog(watchdog);
        executor.setStreamHandler(new PumpStreamHandler(stdout, stderr));
        executor.setExitValues(null);
        DefaultExecuteResultHandler result = new DefaultExecuteResultHandler();
        executor.execute(commandLine, environment, result);
        try {
            result.waitFor(millis);
        } finally {
            if (!result.hasResult()) {
                watchdog.destroyProcess();
            }
        }
        if (!result.hasResult()) {
            return null;
        }
        if (result.getException() != null && result.getExitValue() == Integer.MIN_VALUE) {
            throw result.getException();
        }
        return result.getExitValue();
    }

    public String getStdout() {
        return new String(stdout.toByteArray(), IO.UTF8);
    }

    public String getStderr() {
        return new String(stderr.toByteArray(), IO.UTF8);
    }
}
