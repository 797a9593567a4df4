package com.mathworks.project.impl.logui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * File-backed log display. Only write, flush and close do anything; the view-related methods are
 * no-ops and getText always returns null.
 */
public class LogFileDisplay implements LogDisplay
{
    private PrintWriter fWriter; 
    
    /**
     * Constructs a new file display, creating the file and its parent directories if needed.
     * @param file the log file to write to
     * @throws IOException if the file cannot be created or opened
     */
    public LogFileDisplay(File file) throws IOException
    {        
        final File parFile = file.getParentFile();
        if (parFile != null && !parFile.exists()) {
            parFile.mkdirs();
        }
        // FileWriter(file) truncates any existing content, so each display starts an empty log.
        file.createNewFile();
        FileWriter writer = new FileWriter(file);
        fWriter = new PrintWriter(writer);
    }
    
    @Override
    public void clear() {
    }

    @Override
    public void setLive(boolean live) {        
    }

    @Override
    public void write(LogMessage messageBlock) {
        String text = messageBlock.getLine();
        fWriter.write(text + "\n");
        // Flushing after every line keeps the file current even if close is never called.
        flush();
    }

    @Override
    public void flush() {
        fWriter.flush();
    }

    public void close() {
        fWriter.close();
    }

    public void setText(String text) {
    }

    public String getText() {
        return null;
    }

}
