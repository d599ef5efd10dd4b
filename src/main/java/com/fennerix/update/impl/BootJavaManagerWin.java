/*
 * Reads and sets the Jvm value of the Procrun service parameters in the Windows registry by
 * running the reg command-line tool. The registry key depends on the current backend mode.
 * readJvmKey runs reg query and parses its output, and setJvmKey runs reg add and then calls
 * readJvmKey to confirm. execCommand runs each command, collects stdout and stderr on two threads,
 * and treats any stderr text as failure. getBootJava maps the stored jvm.dll path back to an
 * installed Java by directory prefix.
 */
package com.fennerix.update.impl;

import com.fennerix.setting.BackendMode;
import com.fennerix.update.BootJavaManager;
import com.fennerix.update.BootJavaManagerException;
import com.fennerix.update.WinRegException;
import com.fennerix.updater.JavaInstallation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BootJavaManagerWin extends BootJavaManager {

    /**
     * Value name and type shared by the query and add commands and by the pattern that parses
     * query output.
     */
    private static String jvmKey = "Jvm";
    private static String jvmType = "REG_SZ";

    /**
     * Drains one process stream into a buffer on its own thread, writing each byte read as one
     * char; a read error just ends the copy with what was read so far.
     */
    private class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw = new StringWriter();

        public StreamReader(InputStream is) {
            this.is = is;
        }

        public String getResult() {
            return sw.toString();
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = is.read()) != -1)
                    sw.write(c);
            } catch (IOException e) {
                // stop reading on failure
            }
        }
    }

    private String execCommand(String cmd) throws WinRegException {
        try {
            // Both streams are drained at once, so a process that fills one pipe cannot stall
            // while waitFor waits for it to exit.
            Process proc = Runtime.getRuntime().exec(cmd);

            // any output?
            StreamReader outputReader = new StreamReader(proc.getInputStream());
            StreamReader errorReader = new StreamReader(proc.getErrorStream());

            outputReader.start();
            errorReader.start();

            // wait for everything
            proc.waitFor();
            // Joining makes sure both buffers hold all output before they are inspected.
            outputReader.join();
            errorReader.join();

            String error = errorReader.getResult();
            // The exit code is not checked: any non-blank stderr text counts as failure, and the
            // catch below rewraps that exception with a "Command failed" prefix.
            if (error != null && !error.trim().isEmpty()) {
                throw new WinRegException(error);
            }

            return outputReader.getResult();
        } catch (Exception e) {
            throw new WinRegException("Command failed: " + e.getMessage(), e);
        }
    }

    @Override
    public JavaInstallation getBootJava(Collection<JavaInstallation> installedJava) throws BootJavaManagerException {
        Path bootJavaPath;
        try {
            // A missing Jvm value throws rather than returning null, while a stored value that
            // lies under no installation directory, such as auto, gives null.
            String jvmDllPath = readJvmKey();
            if (jvmDllPath == null) {
                throw new BootJavaManagerException("Could not find jvm.dll path");
            }
            try {
                bootJavaPath = Paths.get(jvmDllPath);
                for (JavaInstallation javaInstallation : installedJava) {
                    if (bootJavaPath.startsWith(javaInstallation.directory())) {
                        // found a match
                        return javaInstallation;
                    }
                }
            } catch (InvalidPathException e) {
                throw new BootJavaManagerException("Failed to get jvm.dll path", e);
            }
        } catch (WinRegException e) {
            throw new BootJavaManagerException("Failed to get jvm.dll path", e);
        }
        return null;
    }

    @Override
    public String getBootJavaLocation() {
        try {
            return readJvmKey();
        } catch (WinRegException e) {
            return null;
        }
    }

    /**
     * Builds the Procrun parameters key under Wow6432Node from the current mode's service name;
     * modes not listed use the server name.
     */
    private String getRegistryLocation() {
        String product = "";
        switch (BackendMode.getCurrent()) {
        case STANDALONE:
            product = "vScopeStandalone";
            break;
        case CLIENT:
            product = "vScopeClient";
            break;
        case SERVER:
            product = "vScopeServer";
            break;
        case PROXY:
            product = "vScopeProxy";
            break;
        default:
            product = "vScopeServer";
            break;
        }

        return "HKLM\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\" + product + "\\Parameters\\Java";
    }

    private String readJvmKey() throws WinRegException {
        try {
            String regLoc = getRegistryLocation();
            // The query is limited to the Jvm value of type REG_SZ, so the output holds that one
            // value's line.
            String cmd = "reg query " + "\"" + regLoc + "\"" + " /v " + jvmKey + " /t " + jvmType;
            String response = execCommand(cmd);

            // The flags make the match case-insensitive. Each output line is trimmed, which also
            // drops a trailing carriage return, and the text after the type is the value, so "
            // Jvm    REG_SZ    C:\jdk\bin\server\jvm.dll" yields C:\jdk\bin\server\jvm.dll; if no
            // line matches, the result is null.
            Pattern pattern = Pattern.compile("(?sui).*" + jvmKey + "\\s+" + jvmType + "\\s+(.*)");
            StringTokenizer st = new StringTokenizer(response, "\n");
            while (st.hasMoreTokens()) {
                Matcher m = pattern.matcher(st.nextToken().trim());
                if (m.matches()) {
                    return m.group(1);
                }
            }

            return null;

        } catch (Exception e) {
            throw new WinRegException("Failed to read " + jvmKey + " registry key: " + e.getMessage(), e);
        }
    }

    @Override
    public void setBootJava(JavaInstallation boot) throws BootJavaManagerException {
        // A null installation writes the literal value auto instead of a jvm.dll path.
        if (boot == null) {
            try {
                setJvmKey("auto");
            } catch (WinRegException e) {
                throw new BootJavaManagerException("Failed to set boot java to 'auto': " + e.getMessage(), e);
            }
        } else {
            final String id = "server";
            // The path points at the server VM's jvm.dll, which must exist before the registry is
            // touched.
            Path jvmDllPath = boot.directory().resolve("bin").resolve(id).resolve("jvm.dll");
            if (!Files.isRegularFile(jvmDllPath)) {
                throw new BootJavaManagerException("Resolved path " + jvmDllPath + " does not exist");
            }
            try {
                setJvmKey(jvmDllPath.toString());
            } catch (WinRegException e) {
                throw new BootJavaManagerException("Failed to set boot java: " + e.getMessage(), e);
            }
        }
    }

    private void setJvmKey(String value) throws WinRegException {
        try {
            String regLoc = getRegistryLocation();
            // /f overwrites an existing value without prompting.
            String cmd = "reg add " + "\"" + regLoc + "\"" + " /f" + " /v " + jvmKey + " /t " + jvmType + " /d " + "\"" + value + "\"";
            execCommand(cmd);
        } catch (Exception e) {
            throw new WinRegException("Failed to set " + jvmKey + " registry key: " + e.getMessage(), e);
        }

        // Reading the value back confirms the write; a mismatch or a failed read surfaces as
        // WinRegException.
        String current = readJvmKey();
        if (!Objects.equals(value, current)) {
            throw new WinRegException(jvmKey + " registry key not set to '" + value + "'. Current setting: " + current);
        }
    }
}
