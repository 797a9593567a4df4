package com.mathworks.project.impl.engine;

import com.mathworks.jmi.Matlab;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureResult;
import com.mathworks.mvm.exec.MatlabEvalRequest;
import com.mathworks.mvm.exec.MvmException;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;

import java.io.IOException;
import java.io.Writer;

public final class MatlabCommand implements Command {
    private final String fCode;
    /**
     * One shared instance for all commands, used only to interrupt evaluation.
     */
    private static final Matlab sMatlab = new Matlab();
    private final boolean fEcho;
    private final boolean fInterruptible;
    private volatile boolean fCanceled;

    MatlabCommand(final String code, final boolean echo) {
        this(code, echo,false);
    }

    MatlabCommand(final String code, final boolean echo, final boolean interruptible) {
        // Collapses line breaks and runs of whitespace into single spaces so the code evaluates as
        // one line. For example, "a = 1;\r\n  b = 2;" becomes "a = 1; b = 2;".
        fCode = code.replaceAll("\\n", " ").replaceAll("\\r", " ").replaceAll("\\s+", " ");
        fEcho = echo;
        fInterruptible = interruptible;
    }

    /**
     * Creates a writer that writes to the output of the passed in command.
     *
     * @param status The command status to write output writes to.
     * @return A writer that writes to the specified command status.
     */
    public static Writer createOutputWriter(final CommandStatus status) {
        return new Writer() {
            @Override
            public void write(char[] chars, int off, int len) throws IOException {
                // Each write call becomes one output line, whatever newlines the chunk contains.
                status.printOutputLine(String.copyValueOf(chars, off, len));
            }

            @Override
            public void flush() throws IOException {

            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    /**
     * Creates a writer that writes to the error of the passed in command.
     *
     * @param status The command status to write error writes to.
     * @return A writer that writes to the specified command status.
     */
    public static Writer createErrorWriter(final CommandStatus status) {
        return new Writer() {
            @Override
            public void write(final char[] chars, final int off, final int len) throws IOException {
                status.printErrorLine(String.copyValueOf(chars, off, len));
            }

            @Override
            public void flush() throws IOException {

            }

            @Override
            public void close() throws IOException {

            }
        };
    }

    /**
     * Pulls out relevant debugging information from the `MvmExecutionException`.
     *
     * @param command   The command that caused the errors.
     * @param status    The command status to print the error to.
     * @param exception A wrapper exception for a MATLAB error.
     */
    public static void handleFailure(final Command command, final CommandStatus status, final MvmExecutionException exception) {
        final MvmException mvmException = exception.getMvmCause();
        final StackTraceElement[] frames = mvmException.getStackTrace();
        status.printErrorLine(mvmException.getLocalizedMessage());
        // Each frame becomes an opentoline link. The "Class>" prefix appears only for a non-empty
        // class name, e.g. file f.m, method foo, line 12 gives "foo at 12".
        for (final StackTraceElement frame : frames) {
            status.printErrorLine(
                    "\nError in " +
                            "<a href=\"matlab: opentoline('" + frame.getFileName() + "'," + frame.getLineNumber() + ",0)\">" +
                            (!frame.getClassName().isEmpty() ? (frame.getClassName() + ">") : "") + frame.getMethodName() + " at " + frame.getLineNumber() +
                            "</a>");
        }
        status.failed(new CommandExecutionException(command, exception));
    }

    @Override
    public void execute(final CommandStatus status) {
        final Writer output = createOutputWriter(status);
        final Writer error = createErrorWriter(status);
        final MatlabEvalRequest request = new MatlabEvalRequest(fCode, output, error);
        final FutureResult future = MvmContext.get().getExecutor().submit(request);
        try {
            future.get();
            // fCanceled is checked after evaluation ends, so an interrupted run reports canceled
            // rather than finished or failed.
            if(fCanceled){
                status.canceled();
            }
            else{status.finished();}
        } catch (MvmExecutionException e) {
            if(fCanceled){status.canceled();}
            else handleFailure(this, status, e);
        } catch (InterruptedException e) {
            if(fCanceled){status.canceled();}
            else status.failed(new CommandExecutionException(this, e));
        }
    }

    @Override
    public void cancel() {
        // Only interruptible commands react to cancel. Others run to completion and report
        // finished or failed as usual.
        if(fInterruptible){
            fCanceled = true;
            sMatlab.interrupt();
        }
    }

    @Override
    public String toString() {
        // With echo off the name is empty, so monitors get "" from commandStarted.
        if (!fEcho) {
            return "";
        }
        return fCode;
    }
}
