/*
 * Runs as a background job that checks whether a Java installation can be used. In order, it
 * checks that the executable exists, that it is executable, and that it launches with
 * `-XshowSettings:properties -version`. It stops at the first failure. Each outcome is stored on
 * the installation through `setVerifyResult` and is also returned as the job's result.
 */
package com.fennerix.update.impl;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.JavaInstallation.VerifyResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerifyJavaJob extends BackendJob<VerifyResult> {
    private final static Logger log = LoggerFactory.getLogger(VerifyJavaJob.class);

    private final JavaInstallation instJava;

    public VerifyJavaJob(JavaInstallation instJava) {
        super("Verifying Java installation: " + instJava.directory());
        setBackground(true);
        this.instJava = instJava;
    }

    @Override
    public VerifyResult call() throws Exception {

        Path binJava = instJava.execFile();

        // Prep
        if (!Files.exists(binJava)) {
            // The detail names only the last two path parts, for example "bin/java", not the full
            // path.
            instJava.setVerifyResult(VerifyResult.EXECUTABLE_MISSING, binJava.getParent().getFileName().resolve(binJava.getFileName()) + "");
            return VerifyResult.EXECUTABLE_MISSING;
        }

        if (!Files.isExecutable(binJava)) {
            PosixFileAttributes attrs = Files.readAttributes(binJava, PosixFileAttributes.class);
            // The detail lists the file's POSIX permissions after its short path, for example
            // "bin/java: [OWNER_READ, GROUP_READ]".
            instJava.setVerifyResult(VerifyResult.NOT_EXECUTABLE, binJava.getParent().getFileName().resolve(binJava.getFileName()) + ": " + attrs.permissions());
            return VerifyResult.NOT_EXECUTABLE;
        }

        // Check if we can exec it
        try {
            // The output lines are discarded; the check passes as long as starting the process and
            // reading its error stream throw no `IOException`.
            execJava(binJava, "-XshowSettings:properties", "-version");
        } catch (IOException e) {
            log.warn("Failed to exec: " + binJava, e);
            instJava.setVerifyResult(VerifyResult.FAILED_EXECUTE, "Failed exec java: " + e);

            return VerifyResult.FAILED_EXECUTE;
        }

        // A successful check stores no detail text.
        instJava.setVerifyResult(VerifyResult.OK, null);
        return VerifyResult.OK;
    }

    private List<String> execJava(Path binJava, String... args) throws IOException {

        // The command array holds the executable first, followed by each argument in order.
        String[] cmds = new String[1 + args.length];
        cmds[0] = binJava.toString();

        for (int i = 0; i < args.length; i++) {
            cmds[1 + i] = args[i];
        }
        log.debug("About to exec: " + Arrays.toString(cmds));

        // Only the error stream is read, which is where `java -version` writes its output.
        // `readLine` returns null once the process closes that stream, normally when it exits.
        Process proc = Runtime.getRuntime().exec(cmds);

        // Collects the lines the process writes to its error stream
        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        String line = null;

        List<String> lines = new ArrayList<>();

        while ((line = in.readLine()) != null) {
            if (line != null) {
                lines.add(line);
            }
        }
        in.close();
        // The process is destroyed only after its error stream reaches end of input.
        proc.destroy();

        return lines;
    }
}
