/*
 * Refreshes an app project's dependency file set. It sends the absolute paths of the main and
 * resource files to a MATLAB function and loads the results into the project client. run checks
 * and sets a static flag shared by every instance, so a refresh started while one is active is
 * ignored. The flag is cleared when the result is handled, when there are no files, or on dispose.
 * The MATLAB call is asynchronous: its handler rebuilds the depfun file set from the first output
 * and passes the other four outputs to the client's filesChanged.
 */
package com.mathworks.project.impl.apps;

import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureFevalResult;
import com.mathworks.mvm.exec.FutureResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmException;
import com.mathworks.mvm.exec.MvmExecutionException;
import com.mathworks.mvm.exec.MvmSwingWorker;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.project.api.CustomFileSetAction;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.desktop.AppsProjectClient;
import com.mathworks.project.impl.desktop.ProjectClient;
import com.mathworks.project.impl.filesetui.FileSetEditor;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeListener;

public class DepfunAction implements CustomFileSetAction {
    private static boolean sDepfunRefreshIsActive = false;
    
    public String getLabel() {
        return BuiltInResources.getString("depfun.refresh");
    }
    
    public String getQeName() {
        return "depfun.refresh.link";
    }
    
    public boolean isVisible(final ReadableConfiguration iConfig) {
        return true;
    }
    
    public void addVisibilityListener(final ReadableConfiguration iConfig, final ChangeListener iListener) { }
   
    public void run(final WritableConfiguration iConfig) {
        // The call returns the previous value while setting the flag, so a refresh already in
        // progress makes this call return at once.
        if (testSetAndGetRefreshInProcess(true)){
            return;
        }
        else {
            doDepfun(iConfig);
        }
    }
    
    public void doDepfun (WritableConfiguration iConfig) { 
        final ProjectClient theClient = ProjectGUI.getInstance().getCurrentClient();
        // Main-file entries are merged into the resources set, and each entry is cast to File and
        // turned into its absolute path; the set drops duplicates.
        final Set theFiles = theClient.getFileSetEditor("fileset.resources").getFileSet().getFiles();
        theFiles.addAll(theClient.getFileSetEditor("fileset.main").getFileSet().getFiles());
        final Set<String> theFileNames = new HashSet<String>(theFiles.size());
        for (final Object theFile : theFiles) {
            theFileNames.add(((File)theFile).getAbsolutePath());
        } 
        depfun(theFileNames);
    }
    
    private void depfun(final Set<String> iFiles) {       
       // With no files there is nothing to ask MATLAB, so the depfun set is cleared and the flag
       // released here rather than in the handler.
       if (iFiles.isEmpty()) {
           updateWithDepfunOutput(null);          
           testSetAndGetRefreshInProcess(false);           
           return;
       }
       final String[] theList = iFiles.toArray(new String[iFiles.size()]);
       final StringBuffer errorString = new StringBuffer();
       testSetAndGetRefreshInProcess(true);
       // Asks for five outputs, which updateWithDepfunOutput reads as indices 0 to 4.
       MatlabFevalRequest theRequest = new MatlabFevalRequest("appcreate.internal.appbuilder.getDependencyList", 5, theList);
       final FutureFevalResult theResult = MvmContext.get().getExecutor().submit(theRequest);
       final MvmSwingWorker<Object[]> theResultHandler = new MvmSwingWorker<Object[]>(theResult) {
           private Object[] iAns;
           protected void done() {
               try {
                   // If the GUI, the client or the depfun editor has gone away, the result is
                   // dropped, but the finally block still runs.
                   if (ProjectGUI.getInstance() == null || ProjectGUI.getInstance().getCurrentClient() == null ||
                       ProjectGUI.getInstance().getCurrentClient().getFileSetEditor("fileset.depfun") == null) {
                        return;
                   }
                   iAns = (Object[]) ((FutureResult) theResult).get();
                   updateWithDepfunOutput(iAns);                                    
               } catch (MvmExecutionException e) {
                   MvmException mvmCause = e.getMvmCause();
                   StackTraceElement[] lines = mvmCause.getStackTrace();
                   errorString.append(mvmCause.getLocalizedMessage());                  
                   for(StackTraceElement line:lines)
                   {
                       errorString.append("\nError in <a href=\"matlab: opentoline('"+line.getFileName()+"',"+line.getLineNumber()+",0)\">"+
                    		   ((line.getClassName().isEmpty())?"":line.getClassName()+">")+line.getMethodName()+" at "+ line.getLineNumber()+"</a>");
                   }
                   MJOptionPane.showMessageDialog(AppsProjectClient.getInstance(),MessageFormat.format(BuiltInResources.getString("depfun.error"),mvmCause.getLocalizedMessage()), BuiltInResources.getString("error.action.title"), javax.swing.JOptionPane.ERROR_MESSAGE);                  
               } catch (InterruptedException e) {
                   errorString.append(MessageFormat.format(BuiltInResources.getString("depfun.error"),e.getLocalizedMessage()));
                   MJOptionPane.showMessageDialog(AppsProjectClient.getInstance(),MessageFormat.format(BuiltInResources.getString("depfun.error"),e.getLocalizedMessage()), BuiltInResources.getString("error.action.title"), javax.swing.JOptionPane.ERROR_MESSAGE);                  
               } finally {                                      
                    // Runs on every path, including the early return and both error paths, so the
                    // flag and the client's running state are always reset.
                    testSetAndGetRefreshInProcess(false);
                    if (ProjectGUI.getInstance() != null && ProjectGUI.getInstance().getCurrentClient() instanceof AppsProjectClient) {
                        ((AppsProjectClient)ProjectGUI.getInstance().getCurrentClient()).depfunIsRunning(false);
                    }
               }
           }
       };
       ((AppsProjectClient)ProjectGUI.getInstance().getCurrentClient()).depfunIsRunning(true);
       // The client has just been marked as running; done() above handles the outcome and clears
       // that state.
       theResultHandler.runWhenReady();
    }    
    
    /**
     * Always clears the depfun set first, then refills it from output 0 minus any file already in
     * the main or resource sets, so no source file is also listed as a dependency. Outputs 1 to 4
     * go to filesChanged in the order 4, 1, 3, 2. A null output array or an empty double array at
     * an index leaves the matching list empty.
     */
    private static void updateWithDepfunOutput(Object[] iOutput) { 
        final AppsProjectClient theClient = (AppsProjectClient) ProjectGUI.getInstance().getCurrentClient();
        final FileSetEditor theDepfunEditor = theClient.getFileSetEditor("fileset.depfun");
        final FileSetEditor theMainEditor = theClient.getFileSetEditor("fileset.main");
        final FileSetEditor theResourceEditor = theClient.getFileSetEditor("fileset.resources");
        // Removing a copy avoids passing in the same set that is being modified.
        theDepfunEditor.getFileSet().remove(new ArrayList(theDepfunEditor.getFileSet().getFiles()));

        final List<String> theRequiredMLs = new ArrayList <String>();
        final List<String> theRequiredJavas = new ArrayList <String>();
        final List<String> theRequiredEntities = new ArrayList <String>();
        final Set<String> theJLib = new HashSet<String>();        
        
        if (iOutput != null){
            if(!isMatlabNull(iOutput[0])){
                final String[] theNodes = (String []) iOutput[0];
                final Set<File> theBuiltFiles = new HashSet<File>(theNodes.length);
                
                for(final String theNode : theNodes)
                {
                    theBuiltFiles.add(new File(theNode));
                }
                final Set<File> theSourceFiles = new HashSet<File>();
                theSourceFiles.addAll(theMainEditor.getFileSet().getFiles());
                theSourceFiles.addAll(theResourceEditor.getFileSet().getFiles());
                theBuiltFiles.removeAll(theSourceFiles);
                theDepfunEditor.getFileSet().add(theBuiltFiles);                
            } 
            if(iOutput.length > 1 && !isMatlabNull(iOutput[1])) {
                Collections.addAll(theRequiredMLs, (String[]) iOutput[1]);               
            }
            if(iOutput.length > 2 && !isMatlabNull(iOutput[2])) {
                Collections.addAll(theRequiredJavas, (String[]) iOutput[2]);
            }  
            if(iOutput.length > 3 && !isMatlabNull(iOutput[3])) {
                Collections.addAll(theRequiredEntities, (String[]) iOutput[3]);              
            }           
            if(iOutput.length > 4 && !isMatlabNull(iOutput[4])) {
                Collections.addAll(theJLib, (String[]) iOutput[4]);              
            }           
        }            
        theClient.filesChanged(theJLib,theRequiredMLs,theRequiredEntities,theRequiredJavas);
    }    

    /**
     * Only an empty double array counts as empty MATLAB output; any other value, including null,
     * does not.
     */
    private static boolean isMatlabNull(Object iObject) {
        if (iObject instanceof double[]  && ((double[]) iObject).length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Releases the shared flag so that a later run can start.
     */
    public void dispose() {
        testSetAndGetRefreshInProcess(false); 
    }    
    
    /**
     * Reads the old value and stores the new one under the class lock as one step; passing false
     * releases the refresh.
     */
    private static synchronized boolean testSetAndGetRefreshInProcess(boolean iSet) {
        boolean theRetVal = sDepfunRefreshIsActive;
        sDepfunRefreshIsActive = iSet; 
        return theRetVal;
    }
}
