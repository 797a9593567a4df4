/*
 * Installs a packaged app and reports progress to a CommandStatus. execute calls the app
 * management API with the param.output path, then prints a finished line naming that path and
 * reports finished. installUsingMatlab takes a different route: it submits a
 * matlab.apputil.install feval request to the MVM executor, with writers that forward text to the
 * status. A Swing worker then reports any failure frame by frame before finishing.
 */
package com.mathworks.project.impl.apps;

import com.mathworks.appmanagement.AppManagementApi;
import com.mathworks.appmanagement.AppManagementApiBuilder;
import com.mathworks.mvm.exec.MvmSwingWorker;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureFevalResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.project.api.Command;
import com.mathworks.project.api.CommandExecutionException;
import com.mathworks.project.api.CommandStatus;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.BuiltInResources;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;

/**
 * Installs the packaged app whose path is in the param.output setting.
 */
public class InstallCommand implements Command {
    
    /**
     * Read through getParamAsString at each use, so each call sees the value the configuration
     * holds at that moment.
     */
    private ReadableConfiguration fConfig;
    private final AppManagementApi fInstallApi;

    /**
     * Only config is kept. The app management API is fetched once, when the command is built.
     */
    public InstallCommand(File projectPlan, ReadableConfiguration config, XmlReader xmlReader) {
        fConfig = config;
        fInstallApi = AppManagementApiBuilder.getAppManagementApi();     
    }
    
    @Override
    public String toString() {
        // The label is a resource string and does not include the package path.
        return BuiltInResources.getString("apps.install.started");
    }

    /**
     * The install call returns before the finished message is printed. The message quotes the same
     * param.output path that was installed.
     */
    @Override
    public void execute(final CommandStatus commandStatus) {
        // If install throws, the exception reaches the caller, and neither the finished line nor
        // finished() is reached.
        installUsingJavaAPI(commandStatus);
        commandStatus.printOutputLine(MessageFormat.format(BuiltInResources.getString("install.finished"), 
                fConfig.getParamAsString("param.output")));
        // Called on the caller's thread once the install call has returned, so a caller waiting on
        // the status is released only after install.
        commandStatus.finished();
    }
    
    private void installUsingMatlab(final CommandStatus commandStatus) {
        //Write our own writers
        Writer cSOutputWriter = new Writer() {
            @Override
            public void write(char[] arg0, int arg1, int arg2) throws IOException {
                // Each write call becomes its own output line, so text split across several writes
                // is printed as several lines.
                commandStatus.printOutputLine(String.copyValueOf(arg0, arg1, arg2));
            }
             
            @Override
            public void flush() throws IOException {
            }
            
            @Override
            public void close() throws IOException {
            }
        };
        
        
        // The error writer is wrapped in a PrintWriter while the output writer is passed bare;
        // both forward text as soon as it is written, so flush and close have nothing to do.
        PrintWriter cSErrWriter = new PrintWriter(new Writer() {
            @Override
            public void write(char[] arg0, int arg1, int arg2) throws IOException {
                commandStatus.printErrorLine(String.copyValueOf(arg0, arg1, arg2));
            }
             
            @Override
            public void flush() throws IOException {
            }
            
            @Override
            public void close() throws IOException {
            }
        });
        
        File appPackage = new File(fConfig.getParamAsString("param.output"));
        String appName = fConfig.getParamAsString("param.appname");
        // The suffix check ignores case. "MyApp" becomes "MyApp.mlappinstall", while
        // "MyApp.MLAPPINSTALL" is kept unchanged.
        if (!appName.toLowerCase().endsWith(".mlappinstall")) {
            appName = appName + ".mlappinstall";
        }
        
        // Asks for 0 return values and passes the package's absolute path as the only argument.
        MatlabFevalRequest runner = new MatlabFevalRequest("matlab.apputil.install", 0, cSOutputWriter, cSErrWriter, new Object[]{appPackage.getAbsolutePath()});
                        
        // Submit the request
        final FutureFevalResult result = MvmContext.get().getExecutor().submit(runner);

        final MvmSwingWorker<Object[]> worker = new MvmSwingWorker<Object[]>(result) {
            @Override
            protected void done() {
                // get() rethrows a failed feval as ExecutionException, which sends done() into the
                // error branch.
                try {
                    get();
                } catch (ExecutionException e) {
                    // Uses the cause's stack frames when there is a cause, otherwise those of the
                    // wrapper itself.
                    StackTraceElement[] stackTrace = (e.getCause() != null ? e.getCause() : e).getStackTrace();
                    commandStatus.printErrorLine(e.getLocalizedMessage());
                    for(StackTraceElement stackTraceElement : stackTrace){
                        // Builds one link per frame from its file and line, with "class>" put
                        // before the method name only when the class name is not empty.
                        String errorLink = "\nError in <a href=\"matlab: opentoline('"+ stackTraceElement.getFileName() + "',"+ stackTraceElement.getLineNumber() + ",0)\">" +
                                ((stackTraceElement.getClassName().isEmpty()) ? "" : stackTraceElement.getClassName() + ">")  + stackTraceElement.getMethodName() + " at " + stackTraceElement.getLineNumber()+
                                "</a>";
                        commandStatus.printErrorLine(errorLink);
                    }        
                    // failed is reported before finished, so a failed run reaches the status
                    // through both calls.
                    commandStatus.failed(new CommandExecutionException(InstallCommand.this, e.getCause()));
                }
                commandStatus.finished();
            }
        };
        worker.runWhenReady();
    }

    /**
     * The path is passed exactly as stored in the configuration.
     */
    private void installUsingJavaAPI(final CommandStatus commandStatus) {
        fInstallApi.install(fConfig.getParamAsString("param.output"));
    }

    /**
     * Does nothing; an install that has started is not stopped.
     */
    @Override
    public void cancel() {
    }
}
