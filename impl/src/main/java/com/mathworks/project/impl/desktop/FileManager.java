/*
 * Builds the side panel that shows a project's file sets and checks files as the user adds them.
 * setConfiguration creates a SectionedProjectTab with one section for each file set except the
 * package set, puts it in a fixed-width panel and listens to the main-file and resources sets.
 * Each change to those sets submits a MATLAB function call through the MVM executor and handles
 * the result in an MvmSwingWorker, either rerunning dependency analysis through DepfunAction or
 * showing an error and removing the files. setConfiguration has to run before getFileSetEditor,
 * isBusy or dispose, which all use the tab it creates.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.mvm.context.MvmContext;
import com.mathworks.mvm.exec.FutureFevalResult;
import com.mathworks.mvm.exec.MatlabFevalRequest;
import com.mathworks.mvm.exec.MvmSwingWorker;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.DataTransferSupport;
import com.mathworks.project.impl.SectionedProjectTab;
import com.mathworks.project.impl.apps.DepfunAction;
import com.mathworks.project.impl.apps.Utils;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectSectionDefinition;
import com.mathworks.project.impl.model.ProjectTabDefinition;
import com.mathworks.project.impl.model.Target;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;

/**
 * Encapsulates and manages the visual representation of the
 * file manager component
 */
public class FileManager implements ProjectComponent
{
    /**
     * Shared with the sectioned tab and disposed together with it in dispose.
     */
    private DataTransferSupport fDataTransferSupport = new DataTransferSupport();
    private MJPanel fMain = new MJPanel();
    private SectionedProjectTab fPanel;
    private AppsProjectClient fClient;

    public FileManager(AppsProjectClient client)
    {
        fClient = client;
        // Minimum and preferred sizes are both 250 wide with zero height, so the layout keeps the
        // panel at that width and the container decides its height.
        fMain = new MJPanel(new GridBagLayout())
        {
            public Dimension getMinimumSize()
            {
                return new Dimension(250, 0);
            }

            public Dimension getPreferredSize()
            {
                return getMinimumSize();
            }
        };
        fMain.setBorder(new DottedLine());
    }

    /**
     * Makes one section per file-set key in the configuration's order, passing the key in the
     * first and fourth constructor positions and null elsewhere; the package set is skipped and
     * the depfun section hides its links.
     */
    private static List<ProjectSectionDefinition> getFileSetSections(final WritableConfiguration config)
    {
        final List<ProjectSectionDefinition> s = new ArrayList<>();
        for (final String key : config.getFileSetKeys())
        {
            if (!key.equals("fileset.package"))
            {
                final ProjectSectionDefinition def = new ProjectSectionDefinition(key, null, null, key, null, null, null, null);
                s.add(def);
                if (key.equals("fileset.depfun"))
                {
                    def.showLinks(false);
                }
            }
        }
        return s;
    }

    /**
     * A MATLAB empty value reaches Java as a zero-length double array; this test is how the
     * filesNotToPackage result is read as "no file rejected".
     */
    private static boolean isMatlabNull(final Object obj)
    {
        return obj instanceof double[] && ((double[])obj).length == 0;
    }

    /**
     * Each call creates a new tab, adds it to the panel and attaches listeners only to that tab's
     * file sets.
     */
    protected void setConfiguration(final Project project)
    {
        fPanel = new SectionedProjectTab(fDataTransferSupport, project, getFileSetSections(project.getConfiguration()), true);
        fPanel.getComponent().setBorder(BorderFactory.createEmptyBorder());
        // Gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, and weights of 1.0
        // with BOTH fill let the tab take all the panel's space.
        fMain.add(fPanel.getComponent(), new GridBagConstraints(0, 1, 0, 0, 1.0, 1.0, GridBagConstraints.BASELINE,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        getFileSetEditor("fileset.main").getFileSet().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent event)
            {
                final Configuration config = fClient.getProject().getConfiguration();
                // When the main file has been removed, the GUID parameter is cleared and
                // dependencies are recomputed without a main file.
                if (config.getFileSet("fileset.main").getFiles().isEmpty())
                {
                    config.setParamAsString("param.guid", "");
                    new DepfunAction().doDepfun(config);
                }
                else
                {

                    // Collects everything the MATLAB call writes to both its output and error
                    // streams; it only becomes visible in the error dialog if the call fails.
                    final StringBuffer output = new StringBuffer();
                    // Writer that appends every write to output; flush and close do nothing.
                    final PrintWriter out = new PrintWriter(new Writer()
                    {
                        @Override
                        public void write(char[] cbuf, int off, int len) throws IOException
                        {
                            output.append(String.copyValueOf(cbuf, off, len));
                        }

                        @Override
                        public void flush() throws IOException
                        {
                        }

                        @Override
                        public void close() throws IOException
                        {
                        }
                    });

                    final PrintWriter err = new PrintWriter(new Writer()
                    {
                        @Override
                        public void write(char[] cbuf, int off, int len) throws IOException
                        {
                            output.append(String.copyValueOf(cbuf, off, len));
                        }

                        @Override
                        public void flush() throws IOException
                        {
                        }

                        @Override
                        public void close() throws IOException
                        {
                        }
                    });

                    // Only the first file the set's iterator yields is sent for validation.
                    final Set<File> f = FileManager.this.getFileSetEditor("fileset.main").getFileSet().getFiles();
                    // isValidMainFile is asked for two outputs: a logical flag and, when the flag
                    // is false, a message to show.
                    final FutureFevalResult result = MvmContext.get().getExecutor().submit(
                            new MatlabFevalRequest("appcreate.internal.appbuilder.isValidMainFile", 2, err, out, new Object[] {f.iterator()
                                    .next().getAbsolutePath() }));

                    MvmSwingWorker<Object[]> worker =
                            new MvmSwingWorker<Object[]>(result)
                            {
                                protected void done()
                                {
                                    try
                                    {
                                        Object[] r2 = get();
                                        boolean[] r2_0 = (boolean[])r2[0];
                                        if (!r2_0[0])
                                        {
                                            String r2_1 = (String)r2[1];
                                            MJOptionPane.showMessageDialog(fClient, r2_1,
                                                    BuiltInResources.getString("error.invalid.main.file.title"), MJOptionPane.ERROR_MESSAGE);
                                            // Removes every file captured in f when the change
                                            // happened, not only the one validated.
                                            getFileSetEditor("fileset.main").getFileSet().remove(new ArrayList<File>(f));
                                        }
                                        else
                                        {
                                            // A valid main file triggers a fresh dependency
                                            // analysis of the configuration.
                                            new DepfunAction().doDepfun(config);
                                        }

                                    }
                                    catch (ExecutionException ee)
                                    {
                                        // Uses the cause's frames when there is one, so the trace
                                        // shows where the call failed rather than the wrapping
                                        // exception.
                                        StackTraceElement[] st = (ee.getCause() != null ? ee.getCause() : ee).getStackTrace();
                                        output.append(ee.getLocalizedMessage());
                                        for (StackTraceElement element : st)
                                        {
                                            output.append("\nError in <a href=\"matlab: opentoline('" + element.getFileName() + "',"
                                                    + element.getLineNumber() + ",0)\">"
                                                    + (element.getClassName().isEmpty() ? "" : element.getClassName() + ">") + element.getMethodName()
                                                    + " at " + element.getLineNumber() + "</a>");
                                        }
                                        // The captured stream output comes first, then the
                                        // exception message and the frames.
                                        MJOptionPane.showMessageDialog(fClient,
                                                Utils.getHTMLStringForMessageDialog(output.toString()),
                                                BuiltInResources.getString("error.invalid.main.file.title"), MJOptionPane.ERROR_MESSAGE);
                                        getFileSetEditor("fileset.main").getFileSet().remove(new ArrayList<File>(f));
                                    }
                                }
                            };
                    worker.runWhenReady();
                }
            }
        });

        // Unlike the main set, only files newly added by this change are checked.
        getFileSetEditor("fileset.resources").getFileSet().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(final PropertyChangeEvent event)
            {
                // Assumes both event values are sets of files; the new-value set itself is reduced
                // to the additions. With old {a} and new {a, b}, l ends as {b}.
                final Set<File> l = (Set<File>)event.getNewValue();
                l.removeAll((Set<File>)event.getOldValue());
                // No additions, for example after a removal, so dependencies are only recomputed.
                if (l.isEmpty())
                {
                    new DepfunAction().doDepfun(fClient.getProject().getConfiguration());
                    return;
                }
                else
                {
                    final File[] fl =	l.toArray(new File[0]);
                    final String[] ac = new String[fl.length];
                    int i =0;
                    for (final File f : fl){
                        ac[i++] = f.getAbsolutePath();
                    }
                    // filesNotToPackage gets each added path as a separate argument and is asked
                    // for two outputs: the rejected paths and a message.
                    final FutureFevalResult result = MvmContext.get().getExecutor().submit(
                            new MatlabFevalRequest("appcreate.internal.appbuilder.filesNotToPackage", 2, (Object[])ac));

                    MvmSwingWorker<Object[]> worker =
                            new MvmSwingWorker<Object[]>(result)
                            {
                                protected void done()
                                {
                                    try
                                    {
                                        Object[] r2 = get();
                                        if(!isMatlabNull(r2[0])) 
                                        {
                                            String[] invalidFiles = (String[])r2[0];
                                            String msg = (String)r2[1];
                                            // Each rejected path is appended on its own indented
                                            // line after the message.
                                            for (final String s : invalidFiles) {
                                                msg += "\n    " + s;
                                            }
                                            MJOptionPane.showMessageDialog(fClient,msg,
                                                    BuiltInResources.getString("error.invalid.main.file.title"), MJOptionPane.ERROR_MESSAGE);
                                            // Every file added by this change is removed,
                                            // including any that were not rejected.
                                            getFileSetEditor("fileset.resources").getFileSet().remove(Arrays.asList(fl));
                                        }
                                        else
                                        {
                                            new DepfunAction().doDepfun(fClient.getProject().getConfiguration());
                                        }

                                    }
                                    catch (ExecutionException ee)
                                    {
                                        // Same frame formatting as for the main file, but without
                                        // captured stream output, since this call was given no
                                        // writers.
                                        StackTraceElement[] st = (ee.getCause() != null ? ee.getCause() : ee).getStackTrace();
                                        StringBuffer b = new StringBuffer();
                                        b.append(ee.getLocalizedMessage());
                                        for (StackTraceElement element : st)
                                        {
                                            b.append("\nError in <a href=\"matlab: opentoline('" + element.getFileName() + "',"
                                                    + element.getLineNumber() + ",0)\">"
                                                    + (element.getClassName().isEmpty() ? "" : element.getClassName() + ">") + element.getMethodName()
                                                    + " at " + element.getLineNumber() + "</a>");
                                        }
                                        MJOptionPane.showMessageDialog(fClient, Utils.getHTMLStringForMessageDialog(b.toString()),
                                                BuiltInResources.getString("error.invalid.main.file.title"), MJOptionPane.ERROR_MESSAGE);
                                        getFileSetEditor("fileset.resources").getFileSet().remove(Arrays.asList(fl));
                                    }
                                }
                            };
                    worker.runWhenReady();

                }
            }
        });
    }

    public Component getComponent()
    {
        return fMain;
    }

    /**
     * fPanel is only set by setConfiguration, so that must have run first; unlike close, this does
     * not empty the panel.
     */
    public void dispose()
    {
        fPanel.dispose();
        fDataTransferSupport.dispose();
    }

    /**
     * Delegates to the tab; keys are file-set keys such as "fileset.main".
     */
    public FileSetEditor getFileSetEditor(final String key)
    {
        return fPanel.getFileSetEditor(key);
    }

    /**
     * Instantiates the first applicable tab of the project's target and returns its component; an
     * empty tab list makes tabs.get(0) throw.
     */
    private static Component getFileManagerComponent(final Project project)
    {
        final List<ProjectTabDefinition> tabs = getApplicableTabs(project.getConfiguration().getTarget());
        return instantiateTab(project, tabs.get(0)).getComponent();
    }

    /**
     * Keeps the target's tabs in order, dropping those that need a package script when the target
     * has none.
     */
    private static List<ProjectTabDefinition> getApplicableTabs(final Target target)
    {
        final List<ProjectTabDefinition> tabs = new ArrayList<ProjectTabDefinition>();
        for (final ProjectTabDefinition def : target.getProjectTabs())
        {
            if (!def.requiresPackageScript() || target.getPackageScript() != null)
            {
                tabs.add(def);
            }
        }
        return tabs;
    }

    /**
     * Goes through the class's public constructors and uses the first taking exactly
     * (WritableConfiguration) or (Project, List), passing the configuration or the project with
     * the tab's sections.
     */
    private static ProjectComponent instantiateTab(final Project project, final ProjectTabDefinition def)
    {
        try
        {
            for (final Constructor<?> ctor : Class.forName(def.getImplementationClassName()).getConstructors())
            {
                final List<?> params = Arrays.asList(ctor.getParameterTypes());
                if (params.equals(Arrays.asList(WritableConfiguration.class)))
                {
                    return (ProjectComponent)ctor.newInstance(project.getConfiguration());
                }
                else if (params.equals(Arrays.asList(Project.class, List.class)))
                {
                    return (ProjectComponent)ctor.newInstance(project, def.getSections());
                }
            }
        }
        catch (final Exception e)
        {
            // Loading and construction errors are wrapped in IllegalStateException; a class with
            // neither signature ends in IllegalArgumentException below.
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No supported constructor in class: " + def.getImplementationClassName());
    }

    /**
     * Returns null when the main set is empty, otherwise the first element of the set's array
     * form.
     */
    public File getMainFile()
    {
        Set<File> main = getFileSetEditor("fileset.main").getFileSet().getFiles();
        if (main.isEmpty())
            return null;
        else
            return (File)main.toArray()[0];
    }

    /**
     * Posted to the event thread; the null check lets it run before setConfiguration, and the
     * panel is emptied either way.
     */
    public void close()
    {
        MJUtilities.runOnEventDispatchThread(new Runnable()
        {
            public void run()
            {
                if (fPanel != null)
                {
                    fPanel.dispose();
                }
                fMain.removeAll();
                fMain.invalidate();
            }
        });
    }

    /**
     * Passes the busy state for the section with this key through to the tab.
     */
    public void isBusy(final String key, final boolean enabled)
    {
        fPanel.isBusy(key, enabled);
    }

}
