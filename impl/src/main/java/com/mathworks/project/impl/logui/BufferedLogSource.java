package com.mathworks.project.impl.logui;

import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.util.Predicate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * {@code LogSource} implementation that buffers its output and also optionally attaches to a {@code DeploymentProcess}
 * to fetch the process's output.
 */
public final class BufferedLogSource implements LogSource {
    private final List<LogMessage> fBuffer;
    private final Predicate<LogMessage> fFilter;
    private final Object fWriteLock;

    private LogDisplay fBoundDisplay;
    private boolean fProcessSet;

    /**
     * Creates a new instance of {@link BufferedLogSource} with a filter that accepts every message.
     */
    public BufferedLogSource() {
        this(new Predicate<LogMessage>() {
            @Override
            public boolean accept(LogMessage value) {
                return true;
            }
        });
    }

    /**
     * Creates a new instance of {@link BufferedLogSource} with the given {@link Predicate} as a filter.
     *
     * @param filter Filter to be applied to each {@link LogMessage} passed to {@link #write(LogMessage)}
     */
    public BufferedLogSource(Predicate<LogMessage> filter) {
        fFilter = filter;
        fBuffer = new LinkedList<>();
        fWriteLock = new Object();
    }

    /**
     * Attaches the {@link BufferedLogSource} to the given {@link DeploymentProcess}. The contents are cleared, and
     * the source is also attached as a listener to the process to receive its messages.
     *
     * @param process {@link DeploymentProcess} to attach from which messages are obtained
     */
    public void setProcess(DeploymentProcess process) {
        // fProcessSet is set under the lock before the monitor is added, so a display bound in
        // between starts live even with an empty buffer.
        synchronized (fWriteLock) {
            fProcessSet = true;
            fBuffer.clear();

            if (fBoundDisplay != null) {
                fBoundDisplay.clear();
            }
        }

        // The monitor is added outside the lock; its messages go through write, so they are
        // filtered like any other.
        process.addMonitor(new DeploymentProcessMonitor() {
            public void subProcessStarted(SubProcessType subProcessType) {}

            public void commandStarted(String commandName) {
                synchronized (fWriteLock) {
                    if (fBoundDisplay != null) {
                        fBoundDisplay.setLive(true);
                    }
                }

                // An empty command name still makes the display live but records no COMMAND
                // message.
                if (!commandName.isEmpty()) {
                    write(new LogMessage(commandName, LogMessageType.COMMAND));
                }
            }

            public void commandOutput(String output) {
                write(new LogMessage(output, LogMessageType.OUTPUT));
            }

            public void commandError(String error) {
                write(new LogMessage(error, LogMessageType.ERROR));
            }

            public void finished() {}

            public void failed() {}

            public void canceled() {}
        });
    }

    /**
     * Retrieves the plain text contents of this log source, not taking into account whether the contents have been
     * filtered.
     *
     * @return {@link String} representing the plain text contents of this log source
     */
    public String getPlainText() {
        // One line per buffered message, each ended with the platform line separator.
        synchronized (fWriteLock) {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);

            for (LogMessage msg : fBuffer) {
                printWriter.println(msg.getLine());
            }

            printWriter.close();
            return stringWriter.toString();
        }
    }

    /**
     * Clears this log source. This will also clear any bound {@link LogDisplay}, but will not reset any attached
     * {@code DeploymentProcess}.
     */
    public void clear() {
        synchronized (fWriteLock) {
            fBuffer.clear();
            // Unlike setProcess, clearing also drops the live state that a later bind reports.
            fProcessSet = false;

            if (fBoundDisplay != null) {
                fBoundDisplay.clear();
            }
        }
    }

    /**
     * Writes the given {@link LogMessage} to this log source. {@code message} will not be recorded if {@code fFilter}
     * does not accept it.
     *
     * @param message {@link LogMessage} to record this log source
     */
    public void write(LogMessage message) {
        // Filtering happens before the lock is taken; a rejected message reaches neither the
        // buffer nor the display.
        if (fFilter.accept(message)) {
            synchronized (fWriteLock) {
                fBuffer.add(message);

                if (fBoundDisplay != null) {
                    fBoundDisplay.write(message);
                }
            }
        }
    }

    /**
     * Binds this log source to the given log display. The log display's contents are cleared, and its state is
     * initialized based on whether this log source has received any messages at the time of calling.
     *
     * @param display {@link LogDisplay} to bind to this log source
     */
    public void bind(final LogDisplay display) {
        // Replaying the buffer and setting fBoundDisplay share one locked block, so a concurrent
        // write is either replayed or sent directly, never lost or shown twice.
        display.clear();

        synchronized (fWriteLock) {
            // Live if a process was attached since the last clear or any message is buffered.
            display.setLive(fProcessSet || !fBuffer.isEmpty());

            for (LogMessage msg : fBuffer) {
                display.write(msg);
            }

            display.flush();
            fBoundDisplay = display;
        }
    }

    /**
     * Unbinds this log source from any bound {@link LogDisplay}. The log display's contents are not cleared.
     */
    public void unbind() {
        synchronized (fWriteLock) {
            // The buffer is kept, so a later bind replays everything written so far.
            fBoundDisplay = null;
        }
    }
}
