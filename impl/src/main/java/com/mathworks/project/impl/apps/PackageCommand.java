/*
 * Packages an app by collecting the entry-point file, the resource and dependency file sets, and
 * the app-info parameters from the writable configuration. It submits them as a single feval of
 * appcreate.internal.packageapp to the MATLAB executor. Two adapter writers relay the call's
 * standard output and error text to the CommandStatus as it arrives. A Swing worker handles
 * completion: it prints a finished message on success, or the error and a hyperlinked stack trace
 * on failure, and in both cases it then calls finished.
 */
package com.mathworks.project.impl.apps;

import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureFevalResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmSwingWorker;
import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class PackageCommand implements Command {

    /**
     * The writable configuration.
     */
    private WritableConfiguration fConfig;

    public static final String PARAM_GUID                         = "param.guid";

    /**
     * Only the configuration is kept; execute reads every file set and parameter from it at run
     * time.
     */
    public PackageCommand(final File json,
                          final WritableConfiguration config,
                          final XmlReader xmlReader) {
        fConfig = config;
    }

    @SuppressWarnings("unchecked")
    public void execute(final CommandStatus cs) {

        // Each write call becomes one printOutputLine call with no buffering, so output is relayed
        // in the chunks the writer receives. Flush and close have nothing to release.
        final Writer outWriter = new Writer() {

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                // Copies only the len characters starting at off, not the whole buffer.
                final String s = String.copyValueOf(cbuf, off, len);
                cs.printOutputLine(s);

            }

            @Override
            public void flush() throws IOException {
            }

            @Override
            public void close() throws IOException {
            }
        };

        // Mirrors outWriter but sends text to printErrorLine, and is wrapped in a PrintWriter.
        final PrintWriter errWriter = new PrintWriter(new Writer() {

            @Override
            public void write(char[] cbuf, int off, int len) throws IOException {
                final String s = String.copyValueOf(cbuf, off, len);
                cs.printErrorLine(s);

            }

            @Override
            public void flush() throws IOException {
            }

            @Override
            public void close() throws IOException {
            }
        });

        // Get the application entry point.

        if (fConfig.getFileSet("fileset.main").getFiles().isEmpty()) {
            // With no entry point the command fails before anything is submitted, and finished is
            // not called on this path.
            cs.printErrorLine(BuiltInResources.getString("main.file.not.specified"));
            cs.failed(new CommandExecutionException(this));
            return;
        }

        // Takes the first file in the set's iteration order; the emptiness check above guarantees
        // index 0 exists.
        final File mainFile = (File)fConfig.getFileSet("fileset.main").getFiles().toArray()[0];

        // Get the dependent function and resource files.

        final Set<File> depfunFiles = fConfig.getFileSet("fileset.depfun").getFiles();
        final Set<File> packagedFiles = fConfig.getFileSet("fileset.resources").getFiles();

        // One slot for the main file plus one per resource and dependency file, with a null set
        // counting as zero. For example, 3 resources and 2 dependencies give 6 slots: main at 0,
        // resources at 1–3, dependencies at 4–5.
        final String[] packageFileList = new String[1 + (packagedFiles != null ? packagedFiles.size() : 0) + (depfunFiles != null ? depfunFiles.size() : 0)];
        int idx = 0;
        packageFileList[idx++] = mainFile.getAbsolutePath();

        if (packagedFiles != null) {
            for (final File file : packagedFiles) {
                packageFileList[idx++] = file.getAbsolutePath();
            }
        }

        if (depfunFiles != null) {
            for (final File file : depfunFiles) {
                packageFileList[idx++] = file.getAbsolutePath();
            }
        }

        // Get all of the parameters of the application info dialog.

        String iconFile = "";
        // An unset icon becomes an empty string, so the argument array always holds a string in
        // this position.
        if (fConfig.getParamAsFile("param.icon") != null) {
            iconFile = fConfig.getParamAsFile("param.icon").getAbsolutePath();
        }

        String screenshotFile = "";
        if (fConfig.getParamAsFile("param.screenshot") != null) {
            screenshotFile = fConfig.getParamAsFile("param.screenshot").getAbsolutePath();

        }

        final String output = fConfig.getParamAsString("param.output");

        // A null or whitespace-only GUID is replaced by a random UUID written back into the
        // configuration, so later runs on the same configuration reuse it.
        if (fConfig.getParamAsString(PARAM_GUID) == null || fConfig.getParamAsString(PARAM_GUID).trim().isEmpty()) {
            // Ensure that we always have a GUID.
            fConfig.setParamAsString(PARAM_GUID, UUID.randomUUID().toString());
        }

        // Construct the MATLAB Feval request.

        final MatlabFevalRequest appcreate = new MatlabFevalRequest(
        "appcreate.internal.packageapp",
        0, // returns
         outWriter,
         errWriter,
         new Object[] {output, // Application output
         mainFile.getAbsolutePath(), // Entry point file
         packageFileList,
         fConfig.getParamAsStringList("param.products.name").toArray(),
         fConfig.getParamAsStringList("param.products.version").toArray(),
         fConfig.getParamAsStringList("param.products.id").toArray(),
         fConfig.getParamAsStringList("param.platforms").toArray(),
         fConfig.getParamAsString("param.version"),
         fConfig.getParamAsString("param.summary"),
         fConfig.getParamAsString("param.description"),
         fConfig.getParamAsString("param.authnamewatermark"),
         fConfig.getParamAsString("param.email"),
         fConfig.getParamAsString("param.company"),
         iconFile,
         screenshotFile,
         fConfig.getParamAsString(PARAM_GUID)}
         );

        // Execute the feval statement.

        final FutureFevalResult resultFuture = MvmContext.get().getExecutor().submit(appcreate);

        // done runs after the feval future completes and reports the result to the CommandStatus.
        final MvmSwingWorker worker = new MvmSwingWorker(resultFuture)
        {
            @Override
            protected void done() {
                // get rethrows a MATLAB-side failure as the ExecutionException handled below.
                try {
                    get();
                    cs.printOutputLine(MessageFormat.format(BuiltInResources.getString("package.finished"), fConfig.getParamAsString("param.output")));
                } catch (final ExecutionException e) {
                    // Print the stack trace with links to the MATLAB file.
                    final StackTraceElement[] stackTrace = (e.getCause() != null ? e.getCause() : e).getStackTrace();

                    cs.printErrorLine(e.getLocalizedMessage());

                    for (final StackTraceElement l : stackTrace) {
                        cs.printErrorLine("\nError in <a href=\"matlab: opentoline('" + l.getFileName() + "'," +
                        l.getLineNumber() + ",0)\">" + ((l.getClassName().isEmpty()) ? "" : (l.getClassName() + ">")) + l.getMethodName() + " at "
                        + l.getLineNumber() + "</a>");
                    }
                    // Reports failure with the MATLAB error as the cause; finished is still called
                    // afterwards.
                    cs.failed(new CommandExecutionException(PackageCommand.this, e.getCause()));
                }

                // Reached after success and after a handled ExecutionException alike.
                cs.finished();

            }
        };

        worker.runWhenReady();
    }

    public void cancel() {
        // Do nothing.
    }

    /**
     * Returns the localized started message rather than a description of the object.
     */
    public String toString() {
        return BuiltInResources.getString("apps.package.started");
    }
}
