/*
 * Writes debug lines to a file only after enable has been called; until then log does nothing.
 */
package com.mathworks.project.impl.model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Logging utility for debugging.
 */
final class Logger {
    private static PrintWriter sWriter;
    
    private Logger() {}
    
    public static void enable(File target) throws IOException {
        sWriter = new PrintWriter(new FileWriter(target));
    }
    
    public static void log(Object source, String methodName, String message, Object... args) {
        if(sWriter != null) {
            // Locks on the writer so lines from concurrent threads don't interleave; each line
            // gets the thread, source and method as a prefix and is flushed at once, so the file
            // is current after every call.
            synchronized(sWriter) {
                sWriter.print("[thread: " + Thread.currentThread() + "] [source: " + source + "] [method: " + methodName + "] ");
                // message is a printf format applied to args, so a literal percent sign in it must
                // be written as %%.
                sWriter.printf(message, args);
                sWriter.println();
                sWriter.flush();
            }
        }
    }
}
