/*
 * Extracts a process id from a JVM name, and checks whether a pid is running by calling an OS
 * process-listing command and scanning its output. isPidStillAlive picks the command from os.name,
 * which is read once at class load. evalIsPidRunning then runs the command and searches each
 * output line for the pid. getDefault returns one shared instance.
 */
package com.microchip.mplab.ipc.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JvmUtil {

    private static final Logger LOGGER = Logger.getLogger(JvmUtil.class.getName());
    private static final String OS_NAME = System.getProperty("os.name");
    private static final JvmUtil INSTANCE = new JvmUtil();

    public static JvmUtil getDefault() {
        return INSTANCE;
    }
    
    /**
     * Reads the leading run of digits: "1234@host" gives 1234. A name that does not start with a
     * digit gives -1. A digit run too large for an int throws NumberFormatException.
     */
    public int parsePid(String jvmName) throws NumberFormatException {
        Pattern startingPid = Pattern.compile("^([0-9]+)");
        Matcher matcher = startingPid.matcher(jvmName);
        if (matcher.find() && matcher.groupCount() > 0) {
            return Integer.parseInt(matcher.group(1));
        }
        return -1;
    }    

    /**
     * Windows is tested first, then macOS. Any os.name that is neither goes to the ps -p branch,
     * because isUnix is defined as the negation of the two other checks.
     */
    public boolean isPidStillAlive(int pid) {
        String command;
        if (isWindows()) {
            LOGGER.log(Level.FINE, "Check alive Windows mode. Pid: [{0}]", pid);            
            command = "cmd /c tasklist /FI \"PID eq " + pid + "\"";
        } else if (isMac()) {
            LOGGER.log(Level.FINE, "Check alive macOS mode. Pid: [{0}]", pid);            
            command = "ps -x " + pid;
        } else if (isUnix()) {
            LOGGER.log(Level.FINE, "Check alive Unix mode. Pid: [{0}]", pid);            
            command = "ps -p " + pid;
        } else {
            LOGGER.log(Level.INFO, "Unsuported OS: Check alive for Pid: [{0}] return false", pid);            
            return false;
        }
        return evalIsPidRunning(pid, command);
    }

    private boolean isWindows() {
        // Any os.name beginning with "Windows " matches through the final prefix test.
        return "Windows NT".equals(OS_NAME) || "Windows 95".equals(OS_NAME) || "Windows 98".equals(OS_NAME) ||
            "Windows 2000".equals(OS_NAME) || "Windows Vista".equals(OS_NAME) || OS_NAME.startsWith("Windows ");
    }

    private boolean isMac() {
        return OS_NAME.equals("Mac OS X") || OS_NAME.startsWith("Darwin");
    }

    private boolean isUnix() {
        return !isWindows() && !isMac();
    }
    
    /**
     * Returns true as soon as an output line matches, and false once the output ends with no
     * match. It also returns true if the command cannot be started or read, so a failed check
     * never marks a process as gone.
     */
    private boolean evalIsPidRunning(int pid, String command) {
        LOGGER.log(Level.FINE, "Command [{0}]", command);
        Process pr = null;
        try {
            Runtime rt = Runtime.getRuntime();
            pr = rt.exec(command);

            InputStreamReader isReader = new InputStreamReader(pr.getInputStream());
            BufferedReader bReader = new BufferedReader(isReader);
            String strLine;
            // For pid 42, the line "  42 ttys000" matches because it contains " 42 ". The line
            // "1420 x" does not match, and neither does "foo 42", where nothing follows the pid.
            while ((strLine = bReader.readLine())!= null) {
                // The pid as a whole word followed by a space anywhere in the line counts as a hit.
                if ((" " + strLine).contains(" " + pid + " ")) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ex) {
            LOGGER.log(Level.INFO, ex, ()->("Got exception using system command [" + command + "]"));
            return true; // The check could not run, so the process is assumed alive
        } finally {
            // Ends the command and closes its streams, also after an early return.
            if (pr != null) {
                pr.destroy();
            }
        }
    }

}
