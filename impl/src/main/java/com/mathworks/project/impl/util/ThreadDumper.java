package com.mathworks.project.impl.util;

import com.mathworks.util.NativeJava;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A tool for dumping the state of all currently running threads. To activate, call {@link #setThreadDumpTimer(int)}
 *
 */
public final class ThreadDumper
{
    private ThreadDumper() {}
    /**
     * Starts a background {@link Timer} that performs a thread dump to <code>System.err</code> after <code>delaySeconds</code> expired.
     * @param delaySeconds delay in seconds
     * @see #setThreadDumpTimer(int, String)
     * @see #resolve(String)
     * @return The timer; this can be used to cancel early.
     */
    public static Timer setThreadDumpTimer(int delaySeconds)
    {
        return setThreadDumpTimer(delaySeconds, null);
    }
    /**
     * Starts a background {@link Timer} that performs a thread dump after <code>delaySeconds</code> expired to the specified location.
     * @param delaySeconds delay in seconds
     * @param fileName file name to write thread dump to; may be a file name relative to the current working directory. If <code>NULL</code>,
     * writes to standard error.
     * @return The timer; this can be used to cancel early.
     */
    public static Timer setThreadDumpTimer(int delaySeconds, final String fileName)
    {
        // Resolved when scheduled, so a relative name uses the current directory at call time, not
        // at dump time.
        final File file = fileName == null ? null : resolve(fileName);
        // Daemon timer, so a pending dump never keeps the JVM alive.
        final Timer timer = new Timer("ThreadDumper", true);
        // The delay is int arithmetic in milliseconds; a negative result makes schedule throw
        // IllegalArgumentException.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // IOException is printed rather than thrown, because nothing waits on the
                    // task.
                    dump(file);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }, delaySeconds*1000);
        return timer;
    }
    /**
     * Performs a thread dump (akin to pressing Ctrl+Break on windows or Ctrl+\ on unix) Java process.
     * @param file the {@link File} to write the thread dump; writes to <code>System.err</code> if <code>null</code>
     * @see Thread#getAllStackTraces()
     * @exception IOException
     */
    public static void dump(File file) throws IOException
    {
        PrintWriter out = file == null ? new PrintWriter(System.err) : new PrintWriter(new FileWriter(file));
        // Snapshot of all live threads at this moment, in the map's iteration order.
        Set<Entry<Thread, StackTraceElement[]>> stuff = Thread.getAllStackTraces().entrySet();
        for (Entry<Thread, StackTraceElement[]> entry : stuff)
        {
            out.println(entry.getKey() + " " + entry.getKey().getState());
            for (StackTraceElement ste : entry.getValue())
            {
                out.println("\t" + ste);
            }
            out.println();
        }
        out.flush();
        // Standard error is flushed but left open so it stays usable; only a file writer is
        // closed.
        if (file != null)
        {
            out.close();
        }
    }    
    private static File resolve(String fileName)
    {
        File rv = new File(fileName);
        // Relative names are resolved against NativeJava.getCurrentDirectory().
        if (!rv.isAbsolute())
        {
            rv = new File(NativeJava.getCurrentDirectory(), fileName);
        }
        return rv;
    }
}
