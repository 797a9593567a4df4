/*
 * Static helpers that find the MATLAB install root, map the host platform to an architecture name,
 * read and toggle the MATLAB beep setting, run MATLAB commands on background threads, and prepend
 * folders to the MATLAB path. Beep access goes through the current MvmContext and blocks until
 * MATLAB answers. Each command runner starts a new thread per call, so the caller returns at once.
 * Failures are logged or printed rather than thrown, except when no root can be found.
 */
package com.mathworks.project.impl.util;

import com.mathworks.fileutils.MatlabPath;
import com.mathworks.jmi.CompletionObserver;
import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureEvalResult;
import com.mathworks.mvm.exec.FutureResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.StringWriter;

public final class Matlab {

    /**
     * The private constructor blocks instantiation, since the class holds only static members.
     */
    private Matlab() {
    }

    /**
     * A running session's root wins. Otherwise the lookup falls back to the matlab.root system
     * property, then the MWE_INSTALL environment variable, then the MWE_TEST_MLROOT system
     * property, and throws IllegalStateException only if all three are null.
     */
    public static File matlabRoot() {
        if (com.mathworks.jmi.Matlab.isMatlabAvailable()) {
            return new File(com.mathworks.jmi.Matlab.matlabRoot());
        }
        String root = System.getProperty("matlab.root");
        if (root == null) {
            root = System.getenv("MWE_INSTALL");
            if (root == null) {
                root = System.getProperty("MWE_TEST_MLROOT");
            }
        }
        if (root == null) {
            throw new IllegalStateException(BuiltInResources.getString("error.matlab.not.found"));
        }
        return new File(root);
    }

    /**
     * The 32/64-bit check picks the name; for example, 64-bit Windows gives "win64". An
     * unrecognised platform yields "unknown" rather than an error.
     */
    public static String arch() {
        if (PlatformInfo.isLinux()) {
            return PlatformInfo.isLinux64() ? "glnxa64" : "glnx86";
        }

        if (PlatformInfo.isWindows()) {
            return PlatformInfo.isWindows64() ? "win64" : "win32";
        }

        if (PlatformInfo.isMacintosh()) {
            return PlatformInfo.isIntelMac64() ? "maci64" : "maca64";
        }

        if (PlatformInfo.isSolaris()) {
            return PlatformInfo.isSolaris64() ? "sol64" : "sol2";
        }

        return "unknown";

    }

    // Takes boolean and returns correct string
    private static String getStringFromBoolean(boolean b) {
        if (b) {
            return "ON";
        } else {
            return "OFF";
        }
    }

    /**
     * Only "ON" in any letter case maps to true; every other value, including "off", gives false.
     * The argument must not be null.
     */
    private static boolean getBooleanFromString(String string) {
        if (string.equalsIgnoreCase("ON")) {
            return true;
        } else {
            return false;
        }
    }

    // Sets the beep status if it differs and returns the previous one
    public static boolean getAndSetBeepStatus(boolean newHoldStatus) {
        // The returned prior value can be passed back later to restore the setting; no eval is
        // sent when the status already matches.
        boolean beepStatus = getBeepStatus();
        if (beepStatus != newHoldStatus) {
            setBeepStatus(newHoldStatus);
        }
        return beepStatus;
    }

    public static boolean getBeepStatus() {
        // The current beep value is asked for through the context's executor, and future.get()
        // blocks until it arrives.
        MatlabFevalRequest fevalRequest = new MatlabFevalRequest("beep", 1, null, null);
        FutureResult future = MvmContext.get().getExecutor().submit(fevalRequest);
        // Because of this default, a failed request reports false.
        String beepResult = "off";
        try {
            beepResult = (String) future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBooleanFromString(beepResult);
    }

    public static void setBeepStatus(boolean newHoldStatus) {
        // For true this evaluates beep('ON'), then waits for completion.
        FutureEvalResult evalResult = MvmContext.get().eval("beep('" + getStringFromBoolean(newHoldStatus) + "')", null, null);
        try {
            evalResult.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void runCommand(final String command) {
        // The command runs on a new thread against the current context. Its output and error text
        // both go to one StringWriter that nothing reads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringWriter sw = new StringWriter();
                FutureEvalResult evalResult = MvmContext.get().eval(command, sw, sw);
                try {
                    evalResult.get();
                } catch (Exception e) {
                    Log.logException(e);
                }
            }
        }).start();
    }

    /**
     * This works like runCommand, but evaluates on the given MVM instead of the current context.
     */
    public static void runCommands(final String command, final MVM mvm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringWriter sw = new StringWriter();
                FutureEvalResult evalResult = mvm.eval(command, sw, sw);
                try {
                    evalResult.get();
                } catch (Exception e) {
                    Log.logException(e);
                }
            }
        }).start();
    }

    public static void runOrderedCommands(final String[] commands, final MVM mvm, final Runnable onCompletion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringWriter sw = new StringWriter();
                // Each get() waits before the next eval, so commands run in array order. A failed
                // command is logged, and later ones still run.
                for (String command : commands) {
                    FutureEvalResult evalResult = mvm.eval(command, sw, sw);
                    try {
                        evalResult.get();
                    } catch (Exception e) {
                        Log.logException(e);
                    }
                }
                // The callback runs after all commands, even if some failed. A null callback
                // throws a NullPointerException that is caught and printed.
                try {
                    onCompletion.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void addFolderToPath(final File folder) {
        addFolderToPath(folder, null);
    }

    public static void addFolderToPath(final File folder, final Runnable onCompletion) {
        // The entry actually prepended comes from getValidPathEntryParent, not the raw folder
        // path, and the observer is called back when the prepend finishes.
        MatlabPath.prepend(MatlabPath.getValidPathEntryParent(folder.getPath()), new CompletionObserver() {
            @Override
            public void completed(int i, Object o) {
                // The callback runs only when the execution status is 0, and the one-argument
                // overload passes null so that nothing is called.
                if (com.mathworks.jmi.Matlab.getExecutionStatus(i) == 0 && onCompletion != null) {
                    onCompletion.run();
                }
            }
        });
    }
}
