/*
 * Finds plugin folders under a list of root directories, merges each plugin's XML files into one
 * document, and parses it into Target objects with their parameter sets, file sets, tabs and
 * workflows. getTargets loads these lazily under the sTargets lock and caches them. init clears
 * the cache and installs the XML and process-wrapper implementations; the static block registers
 * the default roots and then runs init once. License filtering sits on top of the cache, either
 * blocking or through asynchronous MATLAB feval callbacks. Problems are tracked per plugin folder:
 * a folder with any diagnostic contributes no targets, and its messages are kept for getMessages
 * and written to a log file.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.project.api.ConfigurationValidator;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ProcessWrapperApi;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.api.XmlWriter;
import com.mathworks.project.impl.BuildTab;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.PackageTab;
import com.mathworks.project.impl.SectionedProjectTab;
import com.mathworks.project.impl.engine.ProcessWrapperImpl;
import com.mathworks.project.impl.model.DynamicFileSubset;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.model.EntityDefinition;
import com.mathworks.project.impl.model.EnumOptionExpression;
import com.mathworks.project.impl.model.FileReferenceMode;
import com.mathworks.project.impl.model.FileSetDefinition;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.FileSetRule;
import com.mathworks.project.impl.model.LicensedObject;
import com.mathworks.project.impl.model.MatlabEnumOptionExpression;
import com.mathworks.project.impl.model.MatlabExpression;
import com.mathworks.project.impl.model.PackageType;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.project.impl.model.Plugin;
import com.mathworks.project.impl.model.Profile;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.model.ProjectSectionDefinition;
import com.mathworks.project.impl.model.ProjectTabDefinition;
import com.mathworks.project.impl.model.SpecialFile;
import com.mathworks.project.impl.model.Target;
import com.mathworks.project.impl.model.Workflow;
import com.mathworks.project.impl.model.WorkflowStep;
import com.mathworks.project.impl.model.XslEnumOptionExpression;
import com.mathworks.project.impl.model.XslInput;
import com.mathworks.project.impl.settingsui.validation.StringRule;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;
import com.mathworks.project.impl.util.Matlab;
import com.mathworks.project.impl.workflowui.OutputTabDefinition;
import com.mathworks.util.AsyncReceiver;
import com.mathworks.util.CapturingReceiver;
import com.mathworks.util.Holder;
import com.mathworks.util.Log;
import com.mathworks.util.ParameterRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * The plugin manager keeps track of targets that are installed, and returns them as a list of
 * Target objects.
 */

public final class PluginManager
{
    /**
     * Cache of loaded targets, filled by getTargets on first use. The list object is also the lock
     * that guards this cache, the diagnostic messages, the loaded flag and the plugin roots.
     */
    private static final List<Target> sTargets = new ArrayList<Target>();
    /**
     * Diagnostics from every plugin folder that reported problems during the last load. init
     * clears them, and readTargets appends to them.
     */
    private static final List<PluginDiagnosticMessage> sDiagnosticMessages = new ArrayList<PluginDiagnosticMessage>();
    /**
     * Key of the app tool plugin, which getCodeGenerationPluginKeys excludes along with the
     * deployment keys.
     */
    public static final String APP_TOOL_KEY = "plugin.apptool";

    /**
     * Becomes true once readTargets has filled sTargets. init clears it, so the next getTargets
     * call rereads every root.
     */
    private static boolean sLoaded = false;
    /**
     * Volatile because allowMatlabThreadUse may set it on one thread while checkLicense reads it
     * on another. Nothing in this class sets it back to false.
     */
    private static volatile boolean sAllowMatlabThreadUse = false;
    /**
     * Roots scanned for plugins. Every immediate subdirectory of a root, apart from CVS and
     * dot-folders, is read as one plugin.
     */
    private static List<File> sPluginRoots = new ArrayList<File>();
    static {
        // All four default roots are resolved against the MATLAB installation root returned by
        // Matlab.matlabRoot.
        sPluginRoots.add(new File(Matlab.matlabRoot(), "toolbox/matlab/plugins"));
        sPluginRoots.add(new File(Matlab.matlabRoot(), "toolbox/coder/plugins"));
        sPluginRoots.add(new File(Matlab.matlabRoot(), "toolbox/hdlcoder/plugins"));
        sPluginRoots.add(new File(Matlab.matlabRoot(), "toolbox/compiler/plugins"));
        // init runs after the roots are registered, so the XmlApi implementation is installed
        // before any target can be read.
        init();
    }

    /**
     * Replaces every plugin root with the single given folder. sLoaded is left unchanged, so
     * targets already cached stay in use until init is called.
     */
    public static void setPluginRoot(File pluginRoot)
    {
        synchronized(sTargets)
        {
            sPluginRoots.clear();
            sPluginRoots.add(pluginRoot);
        }
    }

    /**
     * The copy is taken under the lock, so a caller can iterate it while another thread reloads
     * plugins.
     */
    public static List<PluginDiagnosticMessage> getMessages()
    {
        synchronized(sTargets)
        {
            return new ArrayList<PluginDiagnosticMessage>(sDiagnosticMessages);
        }
    }

    /**
     * Clears the cached targets and messages and marks the cache unloaded, so getTargets rescans
     * on its next call. It also installs ProcessWrapperImpl and an XmlApi backed by XmlReaderImpl
     * and XmlWriterImpl. The plugin roots are kept as they are.
     */
    public static void init()
    {
        synchronized(sTargets)
        {
            sLoaded = false;
            sTargets.clear();
            sDiagnosticMessages.clear();
            // The process wrapper class is registered here, so it is in place before any plugin
            // code that uses ProcessWrapperApi is loaded.
            ProcessWrapperApi.setImplementationClass(ProcessWrapperImpl.class);

            // Both read overloads build an XmlReaderImpl, one from a string and one from a File.
            // Both create overloads build a root XmlWriterImpl with no parent and differ only in
            // whether a namespace prefix and URL are given. The rest of this class reads all XML
            // through this instance.
            XmlApi.install(new XmlApi()
                           {
                               public XmlReader read(String xmlFile) throws IOException
                               {
                                   return new XmlReaderImpl(xmlFile);
                               }

                               public XmlReader read(File xmlFile)  throws IOException
                               {
                                   return new XmlReaderImpl(xmlFile);
                               }

                               public XmlWriter create(String elementName)
                               {
                                   return new XmlWriterImpl(null, elementName, null, null);
                               }

                               public XmlWriter create(String elementName, String namespace, String namespaceURL)
                               {
                                   return new XmlWriterImpl(null, elementName, namespace, namespaceURL);
                               }
                           });
        }
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private PluginManager()
    {
    }

    /**
     * Checks whether a target belongs to a deployment plugin.
     * @param target The target to test.
     * @return Whether or not the target's plugin is a deployment plugin.
     */
    public static boolean isDeploymentTarget(Target target)
    {
        // The key list holds the single entry plugin.deploytool, so this compares the target's
        // plugin key against that one value.
        return getDeploymentPluginKeys().contains(target.getPlugin().getKey());
    }

    public static void allowMatlabThreadUse()
    {
        // Once set, the blocking checkLicense runs every license test in one runnable on the
        // MATLAB thread through mtFeval, instead of queuing a separate feval callback for each
        // license name.
        sAllowMatlabThreadUse = true;
    }

    /**
     * Checks to see if MATLAB thread use is allowed.
     * @return True if MATLAB thread use is allowed. False otherwise.
     */
    public static boolean isMatlabThreadUseAllowed()
    {
        return sAllowMatlabThreadUse;
    }

    /**
     * Get a list of all of the plugin keys that represent deployment plugins.
     * @return All deployment plugin keys.
     */
    public static List<String> getDeploymentPluginKeys()
    {
        // A new mutable list is built on every call, so callers may change it without affecting
        // later calls or isDeploymentTarget.
        return new ArrayList<String>(Arrays.asList("plugin.deploytool"));
    }

    /**
     * Get a list of the plugin keys of all installed targets, except the deployment plugins and
     * the app tool plugin.
     * @return All keys of code generation plugins.
     */
    public static List<String> getCodeGenerationPluginKeys()
    {
        // A HashSet removes duplicates when several targets share a plugin, so the order of the
        // returned keys is unspecified.
        Set<String> codeGenerationPluginKeys = new HashSet<String>();
        Set<String> deployKeys = new HashSet<String>();
        deployKeys.addAll(getDeploymentPluginKeys());

        // getTargets starts the lazy load if it has not already happened.
        for (Target target : getTargets())
        {
            String pluginKey = target.getPlugin().getKey();
            if (!deployKeys.contains(pluginKey) && !pluginKey.equals(APP_TOOL_KEY))
            {
                codeGenerationPluginKeys.add(pluginKey);
            }
        }

        return new ArrayList<String>(codeGenerationPluginKeys);
    }

    /**
     * Returns a list of all of the targets that are currently installed.
     * @return The currently installed targets.
     */
    public static List<Target> getTargets()
    {
        // The sLoaded check and the load run inside the same lock, so two threads calling at once
        // never load twice: the second one waits and then receives the cached copy.
        synchronized(sTargets)
        {
            if (!sLoaded)
            {
                // readTargets scans folders and parses XML while holding the lock. Concurrent
                // getTargets, getMessages, init and setPluginRoot calls block until it finishes,
                // and its writes to sDiagnosticMessages are protected by the same lock.
                sTargets.addAll(readTargets(sPluginRoots));
                sLoaded = true;
            }

            // Callers get a copy, so a later init or reload never changes a list they already
            // hold.
            return new ArrayList<Target>(sTargets);
        }
    }

    /**
     * Collects every licensed target with a CapturingReceiver. When the last license answer
     * arrives, the captured list is passed to the continuation on the Swing event thread, so the
     * continuation never runs on a MATLAB callback thread.
     */
    public static void getLicensedTargetsEDT(final ParameterRunnable<List<Target>> continuation)
    {
        getLicensedTargets(new CapturingReceiver<Target>()
        {
            public void finished()
            {
                // The base finished runs before the continuation is scheduled. The continuation
                // reads getCapturedData later, on the event thread.
                super.finished();

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        continuation.run(getCapturedData());
                    }
                });
            }
        });
    }

    /**
     * Asynchronous form: each target whose license test passes goes to receive, and finished is
     * called once every test has answered, or at once when there are no targets.
     */
    public static void getLicensedTargets(AsyncReceiver<Target> receiver)
    {
        getLicensedObjects(getTargets(), receiver);
    }

    /**
     * Blocking form: checkLicense runs in list order for each target and waits on a latch for
     * every target that names licenses.
     */
    public static List<Target> getLicensedTargets()
    {
        return getLicensedObjects(getTargets());
    }

    /**
     * Collects every target with the given key, normally zero or one, and checks their licenses
     * asynchronously. The continuation runs on the event thread with each target that passes, or
     * once with null when none passes, including when no target has the key.
     */
    public static void getLicensedTargetEDT(String targetKey, final ParameterRunnable<Target>continuation)
    {
        List<Target> target = new ArrayList<Target>();

        for (Target t : getTargets())
        {
            if (t.getKey().equals(targetKey))
            {
                target.add(t);
            }
        }

        // An empty match list makes getLicensedObjects call finished straight away, and since
        // found is false the continuation then receives null.
        getLicensedObjects(target, new AsyncReceiver<Target>()
        {
            // Set by receive so that finished knows whether any target passed and a null result
            // must be sent instead.
            private boolean found;

            public boolean receive(final Target target)
            {
                found = true;

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        continuation.run(target);
                    }
                });

                // getLicensedObjects ignores the value returned by receive, so returning false has
                // no effect on the remaining checks.
                return false;
            }

            public void finished()
            {
                if (!found)
                {
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            continuation.run(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocking lookup: returns the first target with the key whose license check passes. A match
     * without a license is skipped, so a later target with the same key can still be returned.
     * Returns null if none qualifies.
     */
    public static Target getLicensedTarget(String key)
    {
        for (Target target : getTargets())
        {
            if (target.getKey().equals(key) && checkLicense(target))
            {
                return target;
            }
        }

        return null;
    }

    /**
     * Linear scan for the first target with the key, without any license check. Returns null when
     * no target has it.
     */
    public static Target getTarget(String key)
    {
        for (Target target : getTargets())
        {
            if (target.getKey().equals(key))
            {
                return target;
            }
        }

        return null;
    }

    /**
     * Starts one asynchronous license check per object. An atomic counter of outstanding checks
     * makes finished fire exactly once, after the last callback, whatever threads run the
     * callbacks. Example: three objects start the counter at 3; the callbacks take it to 2, 1 and
     * 0, and only the one that reaches 0 calls finished.
     */
    private static <T extends LicensedObject> void getLicensedObjects(List<T> targets, final AsyncReceiver<T> receiver)
    {
        final AtomicInteger outstanding = new AtomicInteger();
        outstanding.set(targets.size());

        // With no objects there is no callback to bring the counter to zero, so finished has to be
        // signalled here.
        if (outstanding.get() == 0)
        {
            // We already know we're done.
            receiver.finished();
        }

        for (final T target : targets)
        {
            checkLicense(target, new ParameterRunnable<Boolean>()
            {
                public void run(Boolean allowed)
                {
                    if (allowed)
                    {
                        receiver.receive(target);
                    }

                    // The decrement comes after receive, so every allowed object has reached the
                    // receiver before finished is called.
                    if (outstanding.decrementAndGet() == 0)
                    {
                        receiver.finished();
                    }
                }
            });
        }
    }

    /**
     * Blocking filter that keeps, in list order, the objects for which checkLicense returns true.
     */
    private static <T extends LicensedObject> List<T> getLicensedObjects(List<T> targets)
    {
        List<T> licensedTargets = new ArrayList<T>();

        for (T target : targets)
        {
            if (checkLicense(target))
            {
                licensedTargets.add(target);
            }
        }

        return licensedTargets;
    }

    /**
     * Asynchronous check that tests license names one at a time through feval and stops at the
     * first available one. output receives true on the first success, false after every name has
     * failed, and true at once when the object names no license.
     */
    private static void checkLicense(final LicensedObject lo, final ParameterRunnable<Boolean> output)
    {
        final Iterator<String> iterator = lo.getLicenseNames().iterator();

        // The holder lets the runnable refer to itself, so the completion callback can start the
        // test of the next name.
        final Holder<Runnable> iterate = new Holder<Runnable>();

        // Tests the licenses one after another until one of them is available.
        iterate.set(new Runnable()
        {
            public void run()
            {
                if (iterator.hasNext())
                {
                    String next = iterator.next();

                    com.mathworks.jmi.Matlab m = new com.mathworks.jmi.Matlab();
                    // feval answers later through the observer, and the next name is tested only
                    // from inside that callback, so two tests of the same object never run at the
                    // same time.
                    m.feval("license", new String[] {"test", next}, new CompletionObserver()
                    {
                        public void completed(int i, Object o)
                        {
                            // The license test result arrives as a double array. A positive first
                            // element means the license is available; otherwise the next name is
                            // tried, or false is reported once the names run out.
                            if (((double [])o)[0] > 0)
                            {
                                output.run(true);
                            }
                            else if (iterator.hasNext())
                            {
                                iterate.get().run();
                            }
                            else
                            {
                                output.run(false);
                            }
                        }
                    });
                }
                else
                {
                    // No license is required.
                    output.run(true);
                }
            }
        });

        // Starts the chain with the first license name, or reports true straight away when the set
        // is empty.
        iterate.get().run();
    }

    /**
     * Blocking check: returns true without any test when no license is named or MATLAB is
     * unavailable. Otherwise it waits on a latch. If MATLAB thread use is allowed, one runnable
     * tests the names in order through mtFeval. If not, one feval is queued per name, and each
     * callback counts the latch down once.
     */
    private static boolean checkLicense(final LicensedObject lo)
    {
        // If no license is required, then we're good.
        if (lo.getLicenseNames().isEmpty())
        {
            return true;
        }

        // If we're not in MATLAB, then we have a license.
        if (!com.mathworks.jmi.Matlab.isMatlabAvailable())
        {
            return true;
        }

        // We do need to check the license.
        final boolean allowUse = sAllowMatlabThreadUse && com.mathworks.jmi.Matlab.isMatlabAvailable();

        // The latch count matches the route: one countdown from the runnable's finally block, or
        // one per license name on the feval route. Example: with two names and no MATLAB thread
        // use the count starts at 2, and await returns after both callbacks or skips have counted
        // down.
        final CountDownLatch latch = new CountDownLatch(allowUse ? 1 : lo.getLicenseNames().size());
        final Holder<Boolean> result = new Holder<Boolean>();
        // Starts as false, so a run in which every test fails returns false.
        result.set(false);

        // Tests the names in order and returns at the first positive mtFeval result. The finally
        // block counts the latch down on success, on failure and on an exception, so await is
        // always released.
        Runnable r = new Runnable()
        {
            public void run()
            {
                try
                {
                    for (String licenseName : lo.getLicenseNames())
                    {
                        try
                        {
                            if (((double[]) com.mathworks.jmi.Matlab.mtFeval("license", new String[]{"test", licenseName}, 1))[0] > 0)
                            {
                                result.set(true);
                                return;
                            }
                        }
                        catch(Exception e)
                        {
                            // A failure in mtFeval is rethrown unchecked on the thread that runs
                            // the runnable. The finally block still releases the latch, and the
                            // caller then returns the result collected so far.
                            throw new IllegalStateException(e);
                        }
                    }
                }
                finally
                {
                    latch.countDown();
                }
            }
        };

        if (!allowUse)
        {
            for (String licenseName : lo.getLicenseNames())
            {
                // A name whose test is skipped must still count down, so that the number of
                // countdowns equals the latch count set above.
                if (result.get())
                {
                    // We've already found a license.
                    latch.countDown();
                }
                else
                {
                    // Each queued test counts the latch down in its callback whatever the result,
                    // and sets result to true only when the license is available.
                    new com.mathworks.jmi.Matlab().feval("license", new String[]{"test", licenseName},
                                       new CompletionObserver()
                    {
                        public void completed(int index, Object value)
                        {
                            if (((double[]) value)[0] > 0)
                            {
                                result.set(true);
                            }
                            latch.countDown();
                        }
                    });
                }
            }
        }
        else if (NativeMatlab.nativeIsMatlabThread())
        {
            // On the MATLAB thread the runnable runs inline before await. From any other thread it
            // is queued with whenMatlabReady, and this thread blocks on the latch until it has
            // run.
            r.run();
        }
        else
        {
            com.mathworks.jmi.Matlab.whenMatlabReady(r);
        }

        try
        {
            // Blocks until every expected countdown has happened. An interrupt is turned into an
            // IllegalStateException rather than returning a partial result.
            latch.await();
        }
        catch(InterruptedException ie)
        {
            throw new IllegalStateException(ie);
        }

        return result.get();
    }

    /**
     * Treats each subfolder of every existing root as a plugin, except CVS and names starting with
     * a dot. For each one it merges the XML into one reader, records where each external product
     * and target was defined, and parses the products into targets. A folder's targets are kept
     * only if no diagnostics were raised. Last, targets whose isEnabled returns false are removed.
     */
    private static List<Target> readTargets(List<File> pluginRoots)
    {
        List<Target> targets = new ArrayList<Target>();

        for (File pluginRoot : pluginRoots)
        {
            if (pluginRoot.exists())
            {
                // listFiles returns entries in file-system order, so the order of plugins, and
                // therefore of targets, is not sorted.
                for (File pluginFolder : pluginRoot.listFiles())
                {
                    if (pluginFolder.isDirectory() && !pluginFolder.getName().equals("CVS") && !pluginFolder.getName().startsWith("."))
                    {
                        // Combine the files into a single XML reading thing.
                        Map<String, File> externalProducts = new HashMap<String, File>();
                        Map<String, File> targetLocations = new HashMap<String, File>();
                        // Besides returning the merged document, assemblePlugin fills both maps:
                        // product key to product folder, and target key to the file that defined
                        // the target.
                        XmlReader plugin = assemblePlugin(pluginFolder, externalProducts, targetLocations);

                        // The stack is seeded with the plugin folder and merged reader, then given
                        // the folder of each external product and the file of each target
                        // collected by assemblePlugin.
                        PluginReaderStack pluginKeyStack = new PluginReaderStack(pluginFolder, plugin);

                        for (Map.Entry<String, File> externalProduct : externalProducts.entrySet())
                        {
                            pluginKeyStack.setExternalProductLocation(externalProduct.getKey(), externalProduct.getValue());
                        }

                        for (Map.Entry<String, File> targetLocation : targetLocations.entrySet())
                        {
                            pluginKeyStack.setTargetLocation(targetLocation.getKey(), targetLocation.getValue());
                        }

                        List<Target> productTargets = new ArrayList<Target>();

                        // Each folder gets its own tracker, so problems in one plugin never remove
                        // another plugin's targets.
                        PluginProblemTracker problemTracker = new PluginProblemTracker();
                        readProducts(pluginFolder, pluginKeyStack, productTargets, problemTracker);

                        // The log name is a relative path, so the file is created in the process's
                        // working directory. Example: folder "foo" gives plugin_error_foo.log.
                        final String logName = "plugin_error_" + pluginFolder.getName() + ".log";

                        // Any message at all rejects the whole folder: productTargets is discarded
                        // and only the diagnostics are kept.
                        if (!problemTracker.getMessages().isEmpty())
                        {
                            PrintWriter out = null;

                            try
                            {
                                // Messages are stored before the log is opened, so they still
                                // reach getMessages when the file cannot be written.
                                sDiagnosticMessages.addAll(problemTracker.getMessages());
                                out = new PrintWriter(new FileWriter(logName));

                                for (PluginDiagnosticMessage message : problemTracker.getMessages())
                                {
                                    out.println(message.toString());
                                }

                                out.close();
                            }
                            catch(IOException ioe)
                            {
                                // Failures to write the log are ignored.
                            }
                            finally
                            {
                                if (out != null)
                                {
                                    out.close();
                                }
                            }
                        }
                        else
                        {
                            // After a clean read the log is deleted, which removes one left by an
                            // earlier failed load of the same folder.
                            new File(logName).delete();
                            targets.addAll(productTargets);
                        }
                    }
                }
            }
        }

        // Now remove all of the targets that are not enabled.
        for (Iterator<Target> iterator = targets.iterator(); iterator.hasNext();)
        {
            Target target = iterator.next();
            // Each target's isEnabled is given a static input built for that target, and targets
            // for which it returns false never reach the caller or the cache.
            if (!target.isEnabled(ProjectManager.createStaticXslInput(target)))
            {
                iterator.remove();
            }
        }

        return targets;
    }

    /**
     * Reads the plugins under one root as readTargets does, without touching the roots that
     * getTargets reads.
     */
    public static List<Target> readXmlPlugin(File pluginRoot)
    {
        // Uses the same loading steps as getTargets, but the result is not stored in sTargets and
        // the configured roots are not touched. Diagnostics are still appended to
        // sDiagnosticMessages.
        return readTargets(Collections.singletonList(pluginRoot));
    }

    /**
     * Accepts regular files whose names end in .xml in any case, and rejects names starting with
     * "._". Example: "Target.XML" is accepted; "._target.xml" and a directory named "x.xml" are
     * not.
     */
    private static boolean isXmlFile(File file)
    {
        return !file.isDirectory() &&
                file.getName().toLowerCase(Locale.ENGLISH).endsWith(".xml") &&
                !file.getName().startsWith("._");
    }

    /**
     * Builds one plugin document. Products listed in plugin.xml with key and location attributes
     * are loaded from location/key.xml. Listed products without them have their target keys mapped
     * to plugin.xml. Every top-level XML file, and every subfolder holding an XML file with its
     * own name, is also tried as a product. All products are inserted before plugin.xml's closing
     * tag.
     */
    private static XmlReader assemblePlugin(File pluginFolder, final Map<String, File> externalProductLocations, final Map<String, File> targetLocations)
    {
        // Read in the plugin.xml.
        List<XmlReader> itemsToAdd = new ArrayList<XmlReader>();

        File pluginFile = new File(pluginFolder, "plugin.xml");
        if (pluginFile.exists())
        {
            try
            {
                // getChild("product") returns the first product element, and the loop moves
                // through its siblings with next until isPresent is false.
                XmlReader product = XmlApi.getInstance().read(pluginFile).getChild("product");
                while(product.isPresent())
                {
                    String key = product.readAttribute("key");
                    String location = product.readAttribute("location");

                    // Example: key "abc" with location "../abc" loads ../abc/abc.xml relative to
                    // the plugin folder. The folder is recorded under the key read from the
                    // assembled product's own root, not under the attribute from plugin.xml.
                    if ((key != null) && (location != null))
                    {
                        File productFolder = new File(pluginFolder, location);
                        File productFile = new File(productFolder, key + ".xml");
                        if (productFile.exists())
                        {
                            XmlReader result = assembleProduct(productFile, targetLocations);
                            if (result != null)
                            {
                                itemsToAdd.add(result);
                                externalProductLocations.put(result.readAttribute("key"), productFolder);
                            }
                        }
                    }
                    else
                    {
                        // A product listed without key and location is defined inline in
                        // plugin.xml, so each of its targets is mapped to plugin.xml itself.
                        product.loop(new XmlLooper()
                        {
                            public void iterate(XmlReader reader)
                            {
                                targetLocations.put(reader.readAttribute("key"), pluginFile);
                            }
                        }, "target");
                    }

                    product = product.next();
                }
            }
            catch(Exception e)
            {
                // This must be invalid XML.  It isn't the plugin we're expecting to find, just ignore it.
            }
        }

        // Add products from XML files and product subfolders.
        for (File file : pluginFolder.listFiles())
        {
            // plugin.xml is also a top-level XML file, but assembleProduct returns null unless the
            // root element is product, so a normal plugin.xml is not added as a product.
            if (isXmlFile(file))
            {
                try
                {
                    XmlReader result = assembleProduct(file, targetLocations);
                    if (result != null)
                    {
                        itemsToAdd.add(result);
                    }
                }
                catch (Exception e) { Log.logException(e); }
            }
            else if (file.isDirectory())
            {
                // A subfolder counts as a product when it contains an XML file named after the
                // folder. Example: folder "abc" with abc.xml inside.
                File productFile = new File(file, file.getName() + ".xml");
                if (productFile.exists())
                {
                    XmlReader result = assembleProduct(productFile, targetLocations);
                    if (result != null)
                    {
                        itemsToAdd.add(result);
                    }
                }
            }
        }

        // When plugin.xml is missing, combineWithSeparateChildren wraps the products in a newly
        // made, empty plugin element.
        return combineWithSeparateChildren("plugin", pluginFile, itemsToAdd);
    }

    /**
     * Reads a product file and returns null unless its root element is product or if it cannot be
     * read. Inline target keys are mapped to the product file. Then every XML file in the same
     * folder whose root is target is inserted before the product's closing tag, and its key is
     * mapped to its own file.
     */
    private static XmlReader assembleProduct(final File productFile, final Map<String, File> targetLocations)
    {
        try
        {
            XmlReader reader = XmlApi.getInstance().read(productFile);
            // Checking the root element name separates product files from the target files that
            // share the folder with them.
            if (!reader.getCurrentElementName().equals("product"))
            {
                return null;
            }

            reader.loop(new XmlLooper()
            {
                public void iterate(XmlReader xmlReader)
                {
                    targetLocations.put(xmlReader.readAttribute("key"), productFile);
                }
            }, "target");
        }
        catch(Exception e)
        {
            Log.logException(e);

            return null;
        }

        List<XmlReader> targets = new ArrayList<XmlReader>();

        // The product file itself is among the files listed here; its root is product, so it is
        // not mistaken for a target.
        for (File targetFile : productFile.getParentFile().listFiles())
        {
            if (isXmlFile(targetFile))
            {
                try
                {
                    XmlReader target = XmlApi.getInstance().read(targetFile);
                    if (target.getCurrentElementName().equals("target"))
                    {
                        targets.add(target);
                        // put replaces any earlier mapping, so a target that has its own file is
                        // located there even if the product also listed the same key inline.
                        targetLocations.put(target.readAttribute("key"), targetFile);
                    }
                }
                catch(Exception e)
                {
                    // This must be invalid XML.  It isn't the plugin we're expecting to find, just ignore it.
                    Log.logException(e);
                }
            }
        }

        return combineWithSeparateChildren("product", productFile, targets);
    }

    /**
     * Merges documents as text: reads the parent file line by line, remembers the last line
     * containing the closing-tag text, writes each child's XML just before the last '<' on that
     * line, and reparses the result. Returns null when the combined text fails to parse.
     */
    private static XmlReader combineWithSeparateChildren(String parentTag, File parentFile, List<XmlReader> children)
    {
        List<String> lines = new ArrayList<String>();
        int row = 0;
        // The match is a plain substring test, so the last line that contains "/" plus the tag
        // anywhere is taken as the insertion line. Example: for "product" the text searched for is
        // "/product".
        final String parentCloseTag = "/" + parentTag;

        if (parentFile.exists())
        {
            BufferedReader in = null;

            // Read in the lines from the file.  The last one with the parent closing tag is the one we care about.
            try
            {
                in = new BufferedReader(new FileReader(parentFile));

                String line;
                while ((line = in.readLine()) != null)
                {
                    lines.add(line);

                    if (line.contains(parentCloseTag))
                    {
                        // If no line matches, row stays 0 and the children are inserted before the
                        // last '<' of the first line.
                        row = lines.size() - 1;
                    }
                }

                in.close();
            }
            catch (IOException ioe)
            {
                // After a read error the list is emptied, so the loop below writes nothing and the
                // parent's content does not appear in the result.
                lines.clear();
                Log.logException(ioe);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch(IOException ioe)
                    {
                        Log.logException(ioe);
                    }
                }
            }
        }
        else
        {
            // Without a parent file a minimal wrapper is made, and row 1 points at its closing
            // tag.
            lines.add("<" + parentTag + ">");
            lines.add("</" + parentTag + ">");
            row = 1;
        }

        // Now let's combine them all back into one lump.  We need the new stuff to be part of the
        // parent tag, so let's do it at the line with the parent closing tag.
        StringWriter sw = new StringWriter();
        PrintWriter pw = null;

        try
        {
            pw = new PrintWriter(sw);
            for (int i = 0; i < lines.size(); i++)
            {
                String line = lines.get(i);

                if (i == row)
                {
                    // Splitting at the last '<' keeps anything before the closing tag on that line
                    // ahead of the children. Example: the line "  </plugin>" prints "  ", then
                    // each child's XML on its own line, then "</plugin>".
                    String before = line.substring(0, line.lastIndexOf('<'));
                    String after = line.substring(line.lastIndexOf('<'));

                    pw.print(before);
                    for (XmlReader child : children)
                    {
                        pw.println(child.getXML());
                    }

                    // print rather than println, so no line break is written after the closing-tag
                    // text.
                    pw.print(after);
                }
                else
                {
                    pw.println(lines.get(i));
                }
            }
        }
        finally
        {
            if (pw != null)
            {
                pw.close();
            }
        }

        try
        {
            // The combined text is passed to read as a string rather than as a file.
            return XmlApi.getInstance().read(sw.toString());
        }
        catch(IOException ioe)
        {
            Log.logException(ioe);
            return null;
        }
    }

    /**
     * Visits each product element of the merged plugin in document order and records its key the
     * first time it appears. Targets are read into a list per key for every product that has
     * children. Finally the lists are added to targets in the order the keys first appeared.
     */
    private static void readProducts(File rootFolder, PluginReaderStack pluginReader, List<Target> targets, final PluginProblemTracker problemTracker)
    {
        final List<String> orderedProductKeys = new ArrayList<String>();
        final Map<String, List<Target>> targetsByProduct = new HashMap<String, List<Target>>();

        // Now go through the products.
        XmlReader topReader = pluginReader.getTopReader();

        final PluginReaderStack fPluginStack = pluginReader;
        final File fRootFolder = rootFolder;

        topReader.loop(new XmlLooper()
        {
            public void iterate(XmlReader xmlReader)
            {
                String key = xmlReader.readAttribute("key");
                // A repeated key keeps its first position, but if the later product has children
                // its list replaces the earlier one in targetsByProduct. Example: products A, B, A
                // give the order A then B, with A's targets taken from the second A.
                if (key != null && !orderedProductKeys.contains(key))
                {
                    orderedProductKeys.add(key);
                }

                // A product with no child elements is skipped here, and its key still holds its
                // place in the order.
                if (!xmlReader.getChild().isPresent())
                {
                    // Products without children have no targets.
                    return;
                }

                // The product reader is pushed onto the plugin stack, and this stack is what
                // checkKey and readTargets use for this product.
                PluginReaderStack productStack = fPluginStack.push(xmlReader);
                problemTracker.checkKey(productStack, xmlReader);

                List<Target> targetListForProduct = new ArrayList<Target>();
                // A product without a key is stored under null. orderedProductKeys never holds
                // null, so the targets of a keyless product never reach the result.
                targetsByProduct.put(key, targetListForProduct);

                readTargets(fRootFolder, fPluginStack, productStack, targetListForProduct, problemTracker);
            }
        }, "product");

        for (String productKey : orderedProductKeys)
        {
            List<Target> targetsforProduct = targetsByProduct.get(productKey);
            if (targetsforProduct != null)
            {
                targets.addAll(targetsforProduct);
            }
        }
    }

    /**
     * Builds one Plugin from the top plugin element, with version defaulting to "1.0" and
     * save-version to the version. Each target element of the product then becomes a Target, built
     * from its packaging, build script and validator, icon, dialog attributes, labels, lifecycle
     * MATLAB expressions, param sets, workflow, licenses, profiles, file sets and tabs.
     */
    private static void readTargets(final File rootFolder, final PluginReaderStack fPluginStack, final PluginReaderStack productStack, List<Target> targets, final PluginProblemTracker problemTracker)
    {
        String pluginKey = fPluginStack.getTopReader().readAttribute("key");
        String pluginName = fPluginStack.getResource(pluginKey);
        String version = fPluginStack.getTopReader().readAttribute("version");
        if (version == null)
        {
            // Example: with no version attribute the version is "1.0", and with no save-version
            // the save version is also "1.0".
            version = "1.0";
        }
        String saveVersion = fPluginStack.getTopReader().readAttribute("save-version");
        if (saveVersion == null)
        {
            saveVersion = version;
        }
        // One Plugin instance is shared by every target of this product, and it keeps the top
        // element's XML.
        final Plugin plugin = new Plugin(rootFolder, pluginKey, pluginName, version, saveVersion, fPluginStack.getTopReader().getXML());

        final XmlReader product = productStack.getTopReader();

        product.loop(new XmlLooper()
        {
            public void iterate(XmlReader xmlReader)
            {
                PluginReaderStack targetStack = productStack.push(xmlReader);
                problemTracker.checkKey(targetStack, xmlReader);

                // Read package types.
                String packageSetXML = targetStack.findChild("package").getXML();
                final List<PackageType> packageTypes = new ArrayList<PackageType>();

                // A package section that is null or empty yields no package types.
                if (packageSetXML != null && packageSetXML.length() > 0)
                {
                    try
                    {
                        XmlReader r = new XmlReaderImpl(packageSetXML);
                        r.loop(new XmlLooper()
                        {
                            public void iterate(XmlReader xmlReader)
                            {
                                problemTracker.checkKey(targetStack, xmlReader);
                                problemTracker.checkRequiredAttribute(targetStack, xmlReader, "extension");

                                String packageKey = xmlReader.readAttribute("key");
                                String label = targetStack.getResource(xmlReader.readAttribute("key"));
                                String extension = xmlReader.readAttribute("extension");
                                DynamicTargetAttribute enabled = readDynamicTargetAttribute(xmlReader, "enable");
                                // A package type is kept only when its key, resource label and
                                // extension are all non-empty. checkRequiredAttribute has already
                                // reported a missing extension.
                                if (packageKey != null && label != null && extension != null && packageKey.trim().length() > 0 && label.length() > 0 && extension.length() > 0)
                                {
                                    packageTypes.add(new PackageType(packageKey, label, extension, enabled));
                                }
                            }
                        }, "type");
                        problemTracker.flushKeyNamespace("type");
                    }
                    catch(Exception e)
                    {
                        Log.logException(e);
                    }
                }

                XmlReader buildNode = targetStack.findChild("build");
                if (buildNode.isPresent())
                {
                    problemTracker.checkBuildSection(targetStack, xmlReader.readAttribute("key"), buildNode);
                }

                // The build stack is pushed even when there is no build element; it is used only
                // by XslBasedValidator.
                PluginReaderStack buildStack = targetStack.push(buildNode);

                XmlReader validation = buildNode.getChild("validation");
                ConfigurationValidator builderValidator = null;
                // A validation element either names a class, which is created by reflection and
                // cast to ConfigurationValidator, or carries XSL given to XslBasedValidator. A
                // failed load or cast leaves builderValidator null and adds a diagnostic, which
                // rejects this whole plugin folder.
                if (validation.isPresent())
                {
                    String validationClass = validation.readAttribute("class");
                    if (validationClass != null)
                    {
                        try
                        {
                            builderValidator = (ConfigurationValidator) Class.forName(validationClass).newInstance();
                        }
                        catch(Exception e)
                        {
                            problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Validator class '" + validation.readAttribute("class") + "' doesn't exist, doesn't have a public constructor, or doesn't implement DynamicBuildConfigurationValidator"));
                        }
                    }
                    else
                    {
                        builderValidator = new XslBasedValidator(validation.getXML(), buildStack);
                    }
                }

                // Now read various other build stuff.

                problemTracker.checkRequiredAttribute(targetStack, xmlReader, "icon");

                String imageName = xmlReader.readAttribute("icon");
                Icon icon = targetStack.getIcon(imageName);
                // Only a declared icon that cannot be loaded is reported here. A missing icon
                // attribute was already reported by checkRequiredAttribute above.
                if (icon == null && xmlReader.readAttribute("icon") != null)
                {
                    problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Missing target icon: '" + xmlReader.readAttribute("icon") + "'"));
                }

                // The project save and load transforms are read as resource files through the
                // target stack, so each target can have its own pair.
                final String projectSave = targetStack.readResourceFile("projectsave.xsl");
                final String projectLoad = targetStack.readResourceFile("projectload.xsl");

                DynamicFileSubset deliverables = null;
                XmlReader deliverableReader = xmlReader.getChild("build-deliverables");
                if (deliverableReader.isPresent())
                {
                    // The build-deliverables XSL is wrapped in a data element by normalizeXsl
                    // before it becomes a DynamicFileSubset.
                    String xml = normalizeXsl(deliverableReader.getXML(), true);
                    deliverables = new DynamicFileSubset(new XslBasedTargetAttribute(xml));
                }

                final DynamicTargetAttribute enableAttribute = readDynamicTargetAttribute(xmlReader, "enable");
                final DynamicTargetAttribute windowTitleAttribute = readDynamicTargetAttribute(xmlReader, "project-window-title");
                // Dialog sizes set on the plugin element take precedence. The target's own
                // attributes are used only when the plugin sets none.
                DynamicTargetAttribute settingsDialogWidth = readDynamicTargetAttribute(fPluginStack.getTopReader(), "settings-dialog-width");
                if (settingsDialogWidth == null)
                {
                    // Fall back to the target.
                    settingsDialogWidth = readDynamicTargetAttribute(xmlReader, "settings-dialog-width");
                }
                DynamicTargetAttribute settingsDialogHeight = readDynamicTargetAttribute(fPluginStack.getTopReader(), "settings-dialog-height");
                if (settingsDialogHeight == null)
                {
                    settingsDialogHeight = readDynamicTargetAttribute(xmlReader, "settings-dialog-height");
                }
                DynamicTargetAttribute newDialogTitle = readDynamicTargetAttribute(xmlReader, "new-window-title");

                // The build script combines the build element's XML with the template element
                // found through the target stack.
                final XslBasedTargetScript builderSetup = new XslBasedTargetScript(buildNode.getXML(), "build", targetStack.findChild("template"));
                XslBasedTargetScript packageSetup = null;
                DynamicTargetAttribute packageEnable = null;
                // packageSetup is created whenever the package XML is non-null, even when it is
                // empty. Whether it is null also decides whether readProjectTabs adds a default
                // package tab.
                if (packageSetXML != null)
                {
                    packageSetup = new XslBasedTargetScript(packageSetXML, "package", targetStack.findChild("template"));
                    packageEnable = readDynamicTargetAttribute(targetStack.findChild("package"), "enable");
                }

                String helpMapPath = product.readAttribute("help-map-path");
                String helpKey = xmlReader.readAttribute("help-key");
                // help-key falls back to the plugin element when the target has none.
                // help-map-path is read only from the product.
                if (helpKey == null)
                {
                    helpKey = fPluginStack.getTopReader().readAttribute("help-key");
                }

                DynamicTargetAttribute labelKeyAttr = readDynamicTargetAttribute(xmlReader, "label-key");
                String label;
                // label-key is evaluated against a static input to produce a resource key, which
                // is then looked up, so the label can vary with the environment. Without it, the
                // target's key is looked up directly.
                if (labelKeyAttr != null)
                {
                    XslInput xslInput = new XslInput(ProjectManager.createStaticXslInput());
                    String labelKey = labelKeyAttr.evaluateString(xslInput);
                    label = targetStack.getResource(labelKey);
                }
                else
                {
                    label = targetStack.getResource(xmlReader.readAttribute("key"));
                }

                // Without a desc attribute, the description is the same as the label.
                String description = label;

                String descKey = xmlReader.readAttribute("desc");
                if (descKey != null)
                {
                    description = targetStack.getResource(descKey);
                }

                MatlabExpression projectOpenExpression = null;
                // Each of the three lifecycle hooks is the matlab text of its element when the
                // element exists, and null otherwise.
                if (targetStack.findChild("project-open").isPresent())
                {
                    projectOpenExpression = new MatlabExpression(targetStack.findChild("project-open").readText("matlab"));
                }

                MatlabExpression projectCloseExpression = null;
                if (targetStack.findChild("project-close").isPresent())
                {
                    projectCloseExpression = new MatlabExpression(targetStack.findChild("project-close").readText("matlab"));
                }

                MatlabExpression workflowResetExpression = null;
                if (targetStack.findChild("workflow-reset").isPresent())
                {
                    workflowResetExpression = new MatlabExpression(targetStack.findChild("workflow-reset").readText("matlab"));
                }

                final String targetKey = xmlReader.readAttribute("key");
                final boolean matlabPathFlag = targetStack.findNearestAttributeFlag("requires-matlab-path-in-project-file");

                // The workflow steps and the Target below share these param sets.
                List<ParamSet> paramSets = readParameterSets(targetStack, problemTracker);
                // Param sets are read before the workflow because workflow steps can refer to them
                // by key or reuse their params.
                Workflow workflow = readWorkflow(targetStack, problemTracker, paramSets);
                Set<String> licenses = readLicenseNames(xmlReader);

                // Walk up the parent chain until a level names licenses.
                XmlReader parent = xmlReader.getParent();
                // License names come from the nearest level that names any: the target first, then
                // each ancestor in turn. Example: a target with no license attribute under a
                // product with license="A,B" requires A or B.
                while (parent != null && licenses.isEmpty())
                {
                    licenses = readLicenseNames(parent);
                    parent = parent.getParent();
                }

                List<Profile> profiles = new ArrayList<Profile>();

                XmlReader profileNode = targetStack.findChild("profile");
                // Profiles are sibling elements walked with next. Each keeps its key and an
                // optional selected attribute.
                while (profileNode.isPresent())
                {
                    String profileKey = profileNode.readAttribute("key");
                    DynamicTargetAttribute selected = readDynamicTargetAttribute(profileNode, "selected");

                    profileNode = profileNode.next();

                    Profile profile = new Profile(profileKey, selected);
                    profiles.add(profile);
                }

                String helpKeyGenerator = xmlReader.readAttribute("settings-help-key-generator");
                String detector = xmlReader.readAttribute("client-class");
                String tooltipProvider = xmlReader.readAttribute("detailed-tooltip-provider");

                // The product name given to Target is the resource for the product's key.
                // readFileSets and readProjectTabs run here as arguments, after the param sets and
                // workflow have been read. readAttributes with true keeps only the target's
                // attributes whose names start with an underscore.
                final Target newTarget = new Target(targetKey, label, description,
                                                productStack.getResource(product.readAttribute("key")),
                                                detector, tooltipProvider, licenses, profiles, helpMapPath, helpKey,
                                                plugin, icon,
                                                enableAttribute, windowTitleAttribute, newDialogTitle,
                                                settingsDialogWidth, settingsDialogHeight,
                                                paramSets,
                                                readFileSets(targetStack, problemTracker),
                                                readProjectTabs(targetStack, packageSetup != null), readAttributes(xmlReader, true),
                                                builderSetup, packageTypes, packageSetup, packageEnable,
                                                builderValidator, targetStack, projectSave, projectLoad,
                                                deliverables, projectOpenExpression, projectCloseExpression, workflowResetExpression, matlabPathFlag, workflow, helpKeyGenerator);
                targets.add(newTarget);
            }
        }, "target");
    }

    /**
     * Collects the key of every tag element found under the top reader of the stack, then finds
     * each key's definition on the stack: the top non-empty one or the bottom one. Each definition
     * found is key-checked and passed to operation. A key with no definition gets a diagnostic
     * naming the plugin key.
     */
    private static void readOverridableElements(PluginReaderStack targetStack, PluginProblemTracker problemTracker, String tag, boolean useTopLocation, XmlLooper operation)
    {
        // Collect the keys of all elements with this tag.
        List<String> keys = new ArrayList<String>();
        targetStack.getTopReader().loop(new XmlLooper()
        {
            public void iterate(XmlReader xmlReader)
            {
                keys.add(xmlReader.readAttribute("key"));
            }
        }, tag);

        for (String key : keys)
        {
            // Keys are trimmed before lookup. Example: " fs.main " finds the definition keyed
            // "fs.main".
            key = key.trim();

            // Find the definition, either the top non-empty one or the bottom one.
            XmlReader definition;
            // readFileSets asks for the top non-empty definition and readParameterSets for the
            // bottom one.
            if (useTopLocation)
            {
                definition = targetStack.findTopNonEmptyChildWithAttribute(tag, "key", key);
            }
            else
            {
                definition = targetStack.findBottomChildWithAttribute(tag, "key", key);
            }

            if (!definition.isPresent())
            {
                String plugin = targetStack.getTopReader().readAttribute("key");
                problemTracker.addMessage(new PluginDiagnosticMessage(targetStack,
                                                               "Reference to nonexistent " + tag + " '" + key + "' in target" +
                                                               (plugin != null ? " '" + plugin + "'" : "")));
            }
            else
            {
                problemTracker.checkKey(targetStack, definition);
                operation.iterate(definition);
            }
        }

        // The tracker's namespace for this tag is flushed once, after every key has been handled.
        problemTracker.flushKeyNamespace(tag);
    }

    /**
     * Visits each child that reader.loop yields, passing it to operation when its name is in tags,
     * or always when tags is empty, and then recurses into that child. A parent is therefore
     * handled before its own children.
     */
    private static void loopRecursively(final XmlReader reader, final XmlLooper operation, final String... tags)
    {
        reader.loop(new XmlLooper()
        {
            public void iterate(XmlReader xmlReader)
            {
                if (tags.length == 0)
                {
                    operation.iterate(xmlReader);
                }
                else
                {
                    for (String tag : tags)
                    {
                        if (tag.equals(xmlReader.getCurrentElementName()))
                        {
                            operation.iterate(xmlReader);
                            break;
                        }
                    }
                }

                loopRecursively(xmlReader, operation, tags);
            }
        });

    }

    /**
     * Builds a FileSetDefinition for each file set used by the target. Rules come from allow,
     * disallow and allowDir elements at any depth inside the file set, and from the filters it
     * refers to by key. Rules inside a filter are grouped under it. If no file set has the key
     * fileset.package, a default one is appended.
     */
    private static List<FileSetDefinition> readFileSets(final PluginReaderStack targetStack, PluginProblemTracker problemTracker)
    {
        final List<FileSetDefinition> fileSets = new LinkedList<FileSetDefinition>();
        final Holder<Boolean> foundPackage = new Holder<Boolean>();
        foundPackage.set(false);

        readOverridableElements(targetStack, problemTracker, "file-set", true, new XmlLooper()
        {
            public void iterate(final XmlReader fileSetReader)
            {
                final List<FileSetRule> rules = new ArrayList<FileSetRule>();
                final Holder<Boolean> allowDir = new Holder<Boolean>();
                allowDir.set(false);

                final Map<String, FileSetFilter> filters = new LinkedHashMap<String, FileSetFilter>();
                final Map<FileSetRule, FileSetFilter> rulesToFilter = new HashMap<FileSetRule, FileSetFilter>();

                // allowDir sets the file set's directory flag. allow and disallow become rules,
                // with disallow marking a deny rule. When the element's parent is a filter with a
                // key, the rule joins that filter, which is created once per key and labelled with
                // its resource; an allowDir there marks the filter as allowing directories.
                final XmlLooper ruleLooper = new XmlLooper()
                {
                    public void iterate(XmlReader ruleReader)
                    {
                        FileSetRule rule = null;
                        if (ruleReader.getCurrentElementName().equals("allowDir"))
                        {
                            allowDir.set(true);
                        }
                        else
                        {
                            rule = new FileSetRule(ruleReader.readText(), ruleReader.getCurrentElementName().equals("disallow"));
                            rules.add(rule);
                        }

                        XmlReader parent = ruleReader.getParent();
                        if (parent.getCurrentElementName().equals("filter"))
                        {
                            problemTracker.checkKey(targetStack, parent);
                            problemTracker.flushKeyNamespace("filter");

                            String filterKey = parent.readAttribute("key");
                            if (filterKey != null)
                            {
                                // The LinkedHashMap keeps filters in the order their first rule
                                // was seen, and this is the order passed to FileSetDefinition.
                                FileSetFilter newFilter = filters.get(filterKey);

                                if (newFilter == null)
                                {
                                    newFilter = new FileSetFilter(targetStack.getResource(filterKey));
                                    filters.put(filterKey, newFilter);
                                }

                                if (rule != null)
                                {
                                    newFilter.addRule(rule);
                                    rulesToFilter.put(rule, newFilter);
                                }
                                else
                                {
                                    // This is an allow-directory filter.
                                    newFilter.setAllowDirectories(true);
                                }
                            }
                        }
                    }
                };

                // The first pass handles rule elements written inside the file set, whether inside
                // a filter or not.
                loopRecursively(fileSetReader, ruleLooper, "allow", "disallow", "allowDir");

                // And now look for references.
                loopRecursively(fileSetReader, new XmlLooper()
                {
                    public void iterate(XmlReader referenceReader)
                    {
                        // A filter element with no children is a reference. The filter definition
                        // with that key is found on the stack, and its rule elements go through
                        // ruleLooper, so they are grouped in the same way as inline rules.
                        if (!referenceReader.getChild().isPresent())
                        {
                            String filterKey = referenceReader.readAttribute("key");
                            targetStack.findChildWithAttribute("filter", "key", filterKey).loop(ruleLooper, "allow", "disallow", "allowDir");
                        }
                    }
                }, "filter");

                // Rules left outside any filter: a deny rule is reported, and an allow rule that
                // does not cover all files gets its own filter. Example: "*.m" becomes filter
                // "__filefilter.*.m" labelled "*.m".
                for (FileSetRule rule : rules)
                {
                    if (rulesToFilter.get(rule) == null)
                    {
                        if (rule.isDenyRule())
                        {
                            problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "file-set deny rules must be associated with a filter."));
                        }
                        else if (!rule.appliesToAllFiles())
                        {
                            FileSetFilter newFilter = new FileSetFilter(rule.getExpression());
                            filters.put("__filefilter." + rule.getExpression(), newFilter);
                            newFilter.addRule(rule);
                            rulesToFilter.put(rule, newFilter);
                        }
                    }
                }

                String label = targetStack.getResource(fileSetReader.readAttribute("key"));

                String addRowLabel = null;
                String sizeErrorString = null;
                String patternErrorString = null;
                if (fileSetReader.readAttribute("desc") != null)
                {
                    addRowLabel = targetStack.getResource(fileSetReader.readAttribute("desc"));
                }
                if (fileSetReader.readAttribute("size-error") != null)
                {
                    sizeErrorString = targetStack.getResource(fileSetReader.readAttribute("size-error"));
                }
                if (fileSetReader.readAttribute("pattern-error") != null)
                {
                    patternErrorString = targetStack.getResource(fileSetReader.readAttribute("pattern-error"));
                }

                DynamicTargetAttribute destination = readDynamicTargetAttribute(fileSetReader, "help-key");

                int[] minAndMax = readMinAndMax(targetStack, problemTracker, fileSetReader);
                final String key = fileSetReader.readAttribute("key");
                List<EntityDefinition> entities = readEntities(targetStack, problemTracker, fileSetReader);

                // Seeing fileset.package stops the default package file set from being added at
                // the end.
                if(key != null && key.equals("fileset.package"))
                {
                    foundPackage.set(true);
                }

                List<SpecialFile> specialFiles = new ArrayList<SpecialFile>();
                fileSetReader.loop(new XmlLooper()
                {
                    public void iterate(XmlReader specialFileReader)
                    {
                        // specialFileStack is used for the reference-mode diagnostics and the
                        // panel label lookup; the other lookups use targetStack.
                        PluginReaderStack specialFileStack = targetStack.push(specialFileReader);
                        problemTracker.checkKey(targetStack, specialFileReader);

                        String key = specialFileReader.readAttribute("key");
                        String desc = specialFileReader.readAttribute("desc");
                        // A location attribute becomes an expression over data, and each location
                        // child becomes XSL wrapped in a data element. Both kinds are collected,
                        // with the attribute first.
                        final String defaultLocations = specialFileReader.readAttribute("location");
                        List<DynamicTargetAttribute> defaultLocationAttrs = new ArrayList<DynamicTargetAttribute>();
                        if(defaultLocations != null)
                        {
                            defaultLocationAttrs.add(new ExpressionBasedTargetAttribute(defaultLocations, "data"));
                        }

                        for (XmlReader locationXml = specialFileReader.getChild("location"); (locationXml != null) && locationXml.isPresent(); locationXml = locationXml.next())
                        {
                            defaultLocationAttrs.add(new XslBasedTargetAttribute(normalizeXsl(locationXml.getXML(), true)));
                        }

                        List<FileReferenceMode> referenceModes = new ArrayList<FileReferenceMode>();

                        for (XmlReader modeReader = specialFileReader.getChild("reference-mode"); (modeReader != null) && modeReader.isPresent(); modeReader = modeReader.next())
                        {
                            String mode = modeReader.readAttribute("type");
                            if (mode != null)
                            {
                                // Mode names are uppercased and dashes become underscores to match
                                // FileReferenceMode constants. Example: "direct" gives DIRECT. A
                                // name with no constant is reported and skipped.
                                String fixedMode = mode.toUpperCase(Locale.ENGLISH).replace('-', '_');

                                try
                                {
                                    referenceModes.add(FileReferenceMode.valueOf(fixedMode));
                                }
                                catch(Exception e)
                                {
                                    problemTracker.addMessage(new PluginDiagnosticMessage(specialFileStack, "Invalid linking mode: "+ fixedMode));
                                }
                            }
                        }

                        // Default to a direct reference if that wasn't specified.
                        if (referenceModes.isEmpty())
                        {
                            // When no valid mode is given, DIRECT is the only mode.
                            referenceModes.add(FileReferenceMode.DIRECT);
                        }

                        String locationPanelName = specialFileReader.getChild("location-preference-panel").readAttribute("key");
                        // When a location-preference-panel key exists, its resource replaces it as
                        // the panel name.
                        if (locationPanelName != null)
                        {
                            locationPanelName = specialFileStack.getResource(locationPanelName);
                        }

                        String help = specialFileReader.readAttribute("help-key");

                        // Special files without a key are left out silently.
                        if (key != null)
                        {
                            specialFiles.add(new SpecialFile(key, targetStack.getResource(key),
                                                             (desc == null ? null : targetStack.getResource(desc)),
                                                             help,
                                                             locationPanelName, defaultLocationAttrs,
                                                             referenceModes));
                        }
                    }
                }, "special-file");

                String dataWidget = fileSetReader.readAttribute("custom-data-widget");
                String action = fileSetReader.readAttribute("custom-action");

                String singleFileName = fileSetReader.readAttribute("single-file-name");
                if (singleFileName != null)
                {
                    singleFileName = targetStack.getResource(singleFileName);
                }

                String exclude = fileSetReader.readAttribute("exclude-from-checksum");

                // exclude-from-checksum counts only when it is exactly "true". The count limits
                // come from readMinAndMax, and the filters are copied out of the map in insertion
                // order.
                fileSets.add(new FileSetDefinition(key, label, singleFileName, addRowLabel, sizeErrorString, patternErrorString, dataWidget, action, destination, allowDir.get(), minAndMax[0], minAndMax[1], entities, rules, new ArrayList<FileSetFilter>(filters.values()), specialFiles, exclude != null && exclude.equals("true")));

                // The entity and special-file namespaces are flushed after each file set.
                problemTracker.flushKeyNamespace("entity");
                problemTracker.flushKeyNamespace("special-file");
            }
        });

        // If "fileset.package" isn't defined, initialize it.
        if(!(foundPackage.get()))
        {
            final List<FileSetRule> defaultRules = new ArrayList<FileSetRule>();
            final List<FileSetFilter> defaultFilters = new ArrayList<FileSetFilter>();
            List<SpecialFile> defaultSpecialFiles = new ArrayList<SpecialFile>();

            defaultRules.add(new FileSetRule("*.*", /*isDenyRule*/false));
            // The default package set is labelled from built-in resources, allows directories,
            // accepts zero to unlimited entries, has a single "*.*" allow rule and is excluded
            // from the checksum.
            fileSets.add(new FileSetDefinition("fileset.package", BuiltInResources.getString("fileset.package.name.default"), null, BuiltInResources.getString("fileset.package.desc.default"),null, null, null, null, null, true, 0, Integer.MAX_VALUE, new ArrayList<EntityDefinition>(0), defaultRules, defaultFilters, defaultSpecialFiles, true));
        }

        return fileSets;
    }

    /**
     * Turns each tab element of the tab-set into a tab definition. Type "build" or "package" maps
     * to the built-in tab classes, with a default key and label when no key is given. Any other
     * type is used as a class name. A keyed tab without a type becomes a sectioned tab. If no tab
     * results, a build tab is supplied, plus a package tab when includePackageTab is true.
     */
    private static List<ProjectTabDefinition> readProjectTabs(final PluginReaderStack targetStack, boolean includePackageTab)
    {
        XmlReader xmlReader = targetStack.findChild("tab-set");

        final PluginReaderStack tabSetStack = targetStack.push(xmlReader);

        final List<ProjectTabDefinition> tabs = new ArrayList<ProjectTabDefinition>();

        if (xmlReader.isPresent())
        {
            xmlReader.loop(new XmlLooper()
            {
                public void iterate(XmlReader xmlReader)
                {
                    PluginReaderStack tabStack = tabSetStack.push(xmlReader);

                    String label = null;
                    String key = xmlReader.readAttribute("key");
                    String className = xmlReader.readAttribute("type");
                    boolean isPackage = false;

                    if ((className != null) && className.equals("build"))
                    {
                        className = BuildTab.class.getName();

                        if (key == null)
                        {
                            key = "tab.build";
                            label = BuiltInResources.getString("tab.build");
                        }
                    }
                    else if ((className != null) && className.equals("package"))
                    {
                        isPackage = true;

                        className = PackageTab.class.getName();

                        if (key == null)
                        {
                            key = "tab.package";
                            label = BuiltInResources.getString("tab.package");
                        }
                    }

                    // A tab needs both a key and a class. A typed tab without a key, other than
                    // build or package, is dropped.
                    if ((key != null) && (className != null))
                    {
                        if (label == null)
                        {
                            label = tabStack.getResource(key);
                        }

                        tabs.add(new ProjectTabDefinition(key, label, className, isPackage));
                    }
                    else if (key != null)
                    {
                        // A sectioned tab is built from its section children. Each section keeps
                        // its param-set and file-set keys, visible and help-key attributes, and
                        // the keys of any param children it lists.
                        final List<ProjectSectionDefinition> sectionDefs = new ArrayList<ProjectSectionDefinition>();
                        XmlReader sectionNode = xmlReader;

                        sectionNode.loop(new XmlLooper()
                            {
                                public void iterate(XmlReader xmlReader)
                                {
                                    String sectionKey = xmlReader.readAttribute("key");
                                    String sectionLabel = null;
                                    if (sectionKey != null)
                                    {
                                        // Section labels are looked up on tabSetStack and tab
                                        // labels on tabStack.
                                        sectionLabel = tabSetStack.getResource(sectionKey);
                                    }
                                    String sectionType = xmlReader.readAttribute("type");
                                    String paramSet = xmlReader.readAttribute("param-set");
                                    String fileSet = xmlReader.readAttribute("file-set");

                                    List<String> adhocParams = new ArrayList<String>();
                                    XmlReader params = xmlReader;
                                    params.loop(new XmlLooper()
                                    {
                                        public void iterate(XmlReader xReader)
                                        {
                                            adhocParams.add(xReader.readAttribute("key"));
                                        }
                                    }, "param");

                                    DynamicTargetAttribute visible = readDynamicTargetAttribute(xmlReader, "visible");

                                    ProjectSectionDefinition definition = new ProjectSectionDefinition(sectionKey, sectionLabel, sectionType, fileSet, paramSet, visible, readDynamicTargetAttribute(xmlReader, "help-key"), adhocParams);
                                    sectionDefs.add(definition);
                                }
                            }, "section");

                        label = tabStack.getResource(key);
                        tabs.add(new ProjectTabDefinition(key, label, SectionedProjectTab.class.getName(), false, sectionDefs));
                    }
                }
            }, "tab");
        }

        if (tabs.isEmpty())
        {
            tabs.add(new ProjectTabDefinition("tab.build", BuiltInResources.getString("tab.build"), BuildTab.class.getName(), false));

            if (includePackageTab)
            {
                tabs.add(new ProjectTabDefinition("tab.package", BuiltInResources.getString("tab.package"), PackageTab.class.getName(), true));
            }
        }

        return tabs;
    }

    /**
     * Maps the count attribute to an inclusive minimum and maximum. No attribute or "1+" gives 1
     * and MAX_VALUE, "0+" gives 0 and MAX_VALUE, "1" gives 1 and 1, "0..1" gives 0 and 1. Any
     * other value is reported and the 1 and MAX_VALUE default is returned.
     */
    private static int[] readMinAndMax(final PluginReaderStack targetStack,  PluginProblemTracker problemTracker, XmlReader reader)
    {
        int minimum = 1;
        int maximum = Integer.MAX_VALUE;

        String countString = reader.readAttribute("count");

        if(countString != null)
        {
            if(countString.equals("0+"))
            {
                minimum = 0;
            }
            else if(countString.equals("1"))
            {
                maximum = 1;
            }
            else if(countString.equals("0..1"))
            {
                minimum = 0;
                maximum = 1;
            }
            else if(!countString.equals("1+"))
            {
                problemTracker.addMessage(new PluginDiagnosticMessage(targetStack,
                                                               "Invalid count on " + reader.getCurrentElementName() + " '" +
                                                               reader.readAttribute("key") + "'"));
            }
        }

        return new int[] {minimum, maximum};
    }

    /**
     * Reads entity elements recursively into a tree. An entity needs a key, a label resource and
     * an icon that loads; without them it is dropped along with its child entities. An icon that
     * is declared but cannot be loaded is also reported.
     */
    private static List<EntityDefinition> readEntities(final PluginReaderStack targetStack, final PluginProblemTracker problemTracker, XmlReader reader)
    {
        final List<EntityDefinition> entities = new ArrayList<EntityDefinition>();

        reader.loop(new XmlLooper()
        {
            public void iterate(XmlReader entityReader)
            {
                problemTracker.checkKey(targetStack, entityReader);

                String key = entityReader.readAttribute("key");

                if(key != null)
                {
                    String label = targetStack.getResource(key);
                    String entityName = targetStack.getResource(key, false);
                    Icon icon = targetStack.getIcon(entityReader.readAttribute("icon"));
                    if (icon == null && entityReader.readAttribute("icon") != null)
                    {
                        problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Missing target icon: '" + entityReader.readAttribute("icon") + "'"));
                    }

                    int[] minAndMax = readMinAndMax(targetStack, problemTracker, entityReader);

                    if (label != null && icon != null)
                    {
                        entities.add(new EntityDefinition(key, label, entityName, icon, minAndMax[0], minAndMax[1], readEntities(targetStack, problemTracker, entityReader)));
                    }
                }
            }
        }, "entity");

        return entities;
    }

    /**
     * For each param-set key, uses the bottom definition on the stack to build a ParamSet. The set
     * holds its label, a description from desc or from key plus ".desc", an icon, panel, builder,
     * help-key and visible attributes, and the params, categories, subsets and string groups found
     * by readParameters.
     */
    private static List<ParamSet> readParameterSets(final PluginReaderStack targetStack, PluginProblemTracker problemTracker)
    {
        final List<ParamSet> paramSets = new LinkedList<ParamSet>();

        readOverridableElements(targetStack, problemTracker, "param-set", false, new XmlLooper()
        {
            public void iterate(final XmlReader paramSetReader)
            {
                String key = paramSetReader.readAttribute("key");
                String label = targetStack.getResource(key);
                String desc = null;

                if (paramSetReader.readAttribute("desc") != null)
                {
                    desc = targetStack.getResource(paramSetReader.readAttribute("desc"));
                }
                else
                {
                    desc = targetStack.getResource(key + ".desc");
                }

                DynamicTargetAttribute helpKey = readDynamicTargetAttribute(paramSetReader, "help-key");
                String panel = paramSetReader.readAttribute("panel");
                String builder = paramSetReader.readAttribute("panel-builder");

                Map<Param, String> categorization = new HashMap<Param, String>();
                List<Param> params = new ArrayList<Param>();
                final Map<Param, String> subsets = new LinkedHashMap<Param, String>();
                Map<Param, Set<Param>> stringGroups = new HashMap<Param, Set<Param>>();

                Icon icon = null;
                if (paramSetReader.readAttribute("icon") != null)
                {
                    icon = targetStack.getIcon(paramSetReader.readAttribute("icon"));
                }

                // No enclosing category, subset, instance or string group applies here.
                // allParamSets is null, so findReferencedParam cannot match and a typeless param
                // is built as a new Param.
                readParameters(paramSetReader, null, null, null, null, null, null, params,
                               categorization, subsets, stringGroups, null, targetStack, problemTracker);

                // If subsets are being used, then every parameter must be in a subset
                if (!subsets.isEmpty())
                {
                    // Example: params a, b and c where only a and b sit inside subsets produce one
                    // diagnostic, for c.
                    for (Param param : params)
                    {
                        if (!subsets.containsKey(param))
                        {
                            problemTracker.addMessage(new PluginDiagnosticMessage(targetStack.push(paramSetReader), "If subsets are used, every param in the param-set must be in a subset."));            }
                    }
                }

                DynamicTargetAttribute visible = readDynamicTargetAttribute(paramSetReader, "visible");

                // The param, category and subset namespaces are flushed per param set, so the same
                // keys may appear again in another set.
                problemTracker.flushKeyNamespace("param");
                problemTracker.flushKeyNamespace("category");
                problemTracker.flushKeyNamespace("subset");

                paramSets.add(new ParamSet(key, label, desc, icon, visible, panel, builder, helpKey, params, categorization, subsets, stringGroups, readProfileKeys(paramSetReader)));
            }
        });

        return paramSets;
    }

    /**
     * Walks the children of xmlReader recursively, building Param objects. Context is passed down
     * through the arguments: the category and subset names, the sibling keys and instance name of
     * a multi-instance block, and the set and attributes of an enclosing string group. Each param
     * is added to params and recorded against its category, subset and string group.
     */
    private static void readParameters(final XmlReader xmlReader, final String category,
                                       final String subset, final Set<String> otherNames,
                                       final String uniqueName, final Set<Param> enclosingStringGroup,
                                       final Map<String, String> stringGroupParamAttributes, final List<Param> params,
                                       final Map<Param, String> categorization,
                                       final Map<Param, String> subsetMapping,
                                       final Map<Param, Set<Param>> stringGroups,
                                       final List<ParamSet> allParamSets,
                                       final PluginReaderStack targetStack, final PluginProblemTracker problemTracker)
    {
        xmlReader.loop(new XmlLooper()
        {
            public void iterate(XmlReader paramsReader)
            {
                if (paramsReader.getCurrentElementName().equals("param"))
                {
                    String key = paramsReader.readAttribute("key");
                    // Keys starting with "var." are not key-checked.
                    if ( key == null || !key.startsWith("var."))
                    {
                        problemTracker.checkKey(targetStack, paramsReader);
                    }

                    String paramTypeString = paramsReader.readAttribute("type");

                    Param p = null;

                    // A param without a type outside a string group may refer to an existing param.
                    if (paramTypeString == null && enclosingStringGroup == null)
                    {
                        // Loop through the allParamSets. If it's a param that we've seen before, then we're good.
                        Param existingParam = findReferencedParam(key, allParamSets);
                        if(existingParam != null)
                        {
                            p = existingParam;
                        }
                    }

                    if (p == null)
                    {
                        if (enclosingStringGroup == null)
                        {
                            // Params inside a string group become strings below, so only the
                            // others are type-checked.
                            problemTracker.checkType(targetStack, paramsReader);
                        }

                        // desc and detailed-desc are looked up through the override chain, then in
                        // the string group's attributes, and then default to the resources for key
                        // plus ".desc" and key plus ".desc.detailed".
                        String desc = readParamAttributeSpecialized(paramsReader, "desc", targetStack);
                        if (desc == null && stringGroupParamAttributes != null)
                        {
                            desc = stringGroupParamAttributes.get("desc");
                        }


                        String detailedDesc = readParamAttributeSpecialized(paramsReader, "detailed-desc", targetStack);
                        if (detailedDesc == null && stringGroupParamAttributes != null)
                        {
                            detailedDesc = stringGroupParamAttributes.get("detailed-desc");
                        }

                        String moreInfo = null;
                        String moreInfoCallback = null;

                        boolean isVarKey = false;
                        String label = targetStack.getResource(key);

                        // A "var." key with no resource gets a made-up label. Example: "var.x" in
                        // instance "i1" is labelled "var.x.i1". Such params are hidden unless
                        // visible is set, and are never saved.
                        if (( label == null ) && (key.startsWith("var.")))
                        {
                            isVarKey = true;
                            label = key + (uniqueName == null ? "" : ("." + uniqueName));
                        }

                        if (desc != null)
                        {
                            desc = targetStack.getResource(desc);
                        }
                        else
                        {
                            desc = targetStack.getResource(key + ".desc");
                        }


                        if (detailedDesc != null)
                        {
                            detailedDesc = targetStack.getResource(detailedDesc);
                        }
                        else
                        {
                            detailedDesc = targetStack.getResource(key + ".desc.detailed");
                        }

                        Set<String> dependencies = new HashSet<String>();
                        String dependencyAttr = readParamAttributeSpecialized(paramsReader, "dependency", targetStack);
                        if (dependencyAttr != null)
                        {
                            // StringTokenizer's default delimiters are whitespace, so
                            // dependency="a b" gives the set {a, b}.
                            StringTokenizer st = new StringTokenizer(dependencyAttr);

                            while(st.hasMoreTokens())
                            {
                                dependencies.add(st.nextToken());
                            }
                        }

                        moreInfo = readParamAttributeSpecialized(paramsReader, "more-info", targetStack);
                        if (moreInfo != null)
                        {
                            moreInfo = targetStack.getResource(moreInfo);
                        }

                        moreInfoCallback = readParamAttributeSpecialized(paramsReader, "more-info-callback", targetStack);

                        // Params in a string group are always strings.
                        if (enclosingStringGroup != null)
                        {
                            paramTypeString = "string";
                        }

                        ParamType type = null;
                        if (paramTypeString != null)
                        {
                            type = convertToType(paramTypeString);
                        }

                        DynamicTargetAttribute defaultAttribute = null;
                        // A custom-type default comes from a default child, whose content is
                        // wrapped in an element named after the param key and normalized without a
                        // data wrapper. Example: key "p" with <default><x/></default> gives XSL
                        // that outputs <p><x/></p>. A parse failure leaves no default.
                        if (type != null && type.equals(ParamType.CUSTOM))
                        {
                            String xml = readParamXMLFromChildSpecialized(paramsReader, "default", targetStack);
                            if (xml != null)
                            {
                                try
                                {
                                    XmlReader contents = XmlApi.getInstance().read(xml).getChild();
                                    if (contents.isPresent())
                                    {
                                        String defaultXML = contents.getXML();
                                        String newXML = "<" + key + ">" + defaultXML + "</" + key + ">";
                                        defaultAttribute = new XslBasedTargetAttribute(normalizeXsl(newXML, false));
                                    }
                                }
                                catch(IOException e)
                                {
                                }
                            }
                        }
                        else
                        {
                            // Other defaults come from the attribute as an expression, or failing
                            // that from the child as XSL without a data wrapper, with instance
                            // references rewritten.
                            defaultAttribute = readParamDynamicAttribute(paramsReader, "default", otherNames, uniqueName, targetStack, true);
                        }

                        DynamicTargetAttribute enable = readParamDynamicAttribute(paramsReader, "visible", otherNames, uniqueName, targetStack, false);
                        DynamicTargetAttribute isEnabled = readParamDynamicAttribute(paramsReader, "enable", otherNames, uniqueName, targetStack, false);
                        DynamicTargetAttribute syntax = readParamDynamicAttribute(paramsReader, "syntax", otherNames, uniqueName, targetStack, false);
                        if (enable == null && isVarKey)
                        {
                            enable = new ExpressionBasedTargetAttribute("false", "data");
                        }
                        // The fallback syntax is read from the enclosing element, xmlReader, not
                        // from the param.
                        if (syntax == null)
                        {
                            // If no syntax is present for the parameter, see if it's in the enclosing element.
                            syntax = readDynamicTargetAttribute(otherNames, uniqueName, xmlReader, "syntax");
                        }

                        // Underscore and ordinary attributes are each collected across the
                        // override chain. String group attributes are added last and replace
                        // ordinary attributes with the same name.
                        Map<String, String> specializedAttributes = readAttributesSpecialized(paramsReader, targetStack, true);
                        Map<String, String> attributes = readAttributesSpecialized(paramsReader, targetStack, false);
                        if (stringGroupParamAttributes != null)
                        {
                            attributes.putAll(stringGroupParamAttributes);
                        }

                        Map<String, String> enumOptions = new LinkedHashMap<String, String>();
                        // Enum options and warning keys both fill enumOptions, mapped to their
                        // resource labels. Option or warning children on other types are reported.
                        if (type == ParamType.ENUM)
                        {
                            readEnumOptions(targetStack, paramsReader, enumOptions, problemTracker);
                        }
                        else if (type == ParamType.WARNINGS)
                        {
                            readWarnings(targetStack, paramsReader, enumOptions, problemTracker);
                        }
                        else if (paramsReader.getChild("option").isPresent() || paramsReader.getChild("warning").isPresent())
                        {
                            problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Non-enum param" + ((key != null) ? " with key '" + key + "'" : "") + " should not have option elements."));
                        }

                        // A param is saved unless it has a "var." key or save-unset-value is
                        // present and not "true". Example: "TRUE" keeps saving; "no" turns it off.
                        boolean save = !isVarKey;

                        String saveUnsetValueString = paramsReader.readAttribute("save-unset-value");
                        if (saveUnsetValueString != null && !Boolean.parseBoolean(saveUnsetValueString))
                        {
                            save = false;
                        }

                        String customControlName = paramsReader.readAttribute("widget");

                        try
                        {
                            // The widget class must load and implement ParamWidget. Otherwise it
                            // is reported and dropped, so the param has no custom widget.
                            if ((customControlName != null) && !(ParamWidget.class.isAssignableFrom(Class.forName(customControlName))))
                            {
                                problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Custom widget class " + customControlName + " should implement ParamWidget"));
                                customControlName = null;
                            }
                        }
                        catch(Exception ce)
                        {
                            problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Custom widget class not found: " + customControlName));
                            customControlName = null;
                        }

                        EnumOptionExpression optionExpression = null;
                        MatlabExpression localExpr = null;

                        // For enums, matlab text gives a MATLAB options expression, and without it
                        // a dynamic-options child gives XSL options. For other types, matlab text
                        // becomes a plain expression. In both cases instance references are
                        // rewritten first.
                        if (type == ParamType.ENUM)
                        {
                            String localString = paramsReader.readText("matlab");

                            if (localString != null)
                            {
                                optionExpression = new MatlabEnumOptionExpression(key, new MatlabExpression(fixParamInstanceReferences(localString, otherNames, uniqueName)));
                            }
                            else if (paramsReader.getChild("dynamic-options").isPresent())
                            {
                                optionExpression = new XslEnumOptionExpression((XslBasedTargetAttribute)readDynamicTargetAttribute(paramsReader, "dynamic-options"), targetStack);
                            }
                        }
                        else
                        {
                            String localString = paramsReader.readText("matlab");

                            if (localString != null)
                            {
                                localExpr = new MatlabExpression(fixParamInstanceReferences(localString, otherNames, uniqueName));
                            }
                        }

                        List<FileSetFilter> filters = new ArrayList<FileSetFilter>();
                        String filtersString = readParamAttributeSpecialized(paramsReader, "filters", targetStack);
                        if (filtersString != null)
                        {
                            // Filter tokens are split on commas and semicolons, and each becomes a
                            // one-rule filter labelled with its pattern. Example: "*.m;*.p" gives
                            // two filters.
                            StringTokenizer filterTokens = new StringTokenizer(filtersString, ",;");

                            while(filterTokens.hasMoreTokens())
                            {
                                String filterName = filterTokens.nextToken();
                                FileSetFilter filter = new FileSetFilter(filterName);
                                FileSetRule rule = new FileSetRule(filterName, false);
                                filter.addRule(rule);
                                filters.add(filter);
                            }
                        }

                        // The instance suffix is added after the attribute lookups, which rely on
                        // the XML rather than on this key. Example: "p" in instance "i1" becomes
                        // "p.i1".
                        if (uniqueName != null)
                        {
                            key = key + "." + uniqueName;
                        }

                        String pattern = readParamAttributeSpecialized(paramsReader, "pattern", targetStack);
                        String patternErrorAttr = readParamAttributeSpecialized(paramsReader, "pattern-error", targetStack);
                        if (patternErrorAttr != null)
                        {
                            patternErrorAttr = targetStack.getResource(patternErrorAttr);
                        }

                        String validationRuleAttr = readParamAttributeSpecialized(paramsReader, "validation-rule", targetStack);

                        ValidationRule validationRule = null;

                        // A pattern makes a StringRule only when an error message is also given.
                        // Otherwise validation-rule names a class that is created by reflection. A
                        // failure is reported and leaves no rule.
                        if ( pattern != null && patternErrorAttr != null )
                        {
                            validationRule = new StringRule(Pattern.compile(pattern), patternErrorAttr);
                        }
                        else if ( validationRuleAttr != null )
                        {
                            try
                            {
                                validationRule = (ValidationRule) Class.forName(validationRuleAttr).newInstance();
                            }
                            catch (InstantiationException e)
                            {
                                problemTracker.addMessage(new PluginDiagnosticMessage(targetStack,"Unable to instantiate validation rule class: " + validationRuleAttr));
                            }
                            catch (IllegalAccessException e)
                            {
                                problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Validation rule class is not accessible: " + validationRuleAttr));
                            }
                            catch (ClassNotFoundException e)
                            {
                                problemTracker.addMessage(new PluginDiagnosticMessage(targetStack, "Validation rule class does not exist or failed to statically initialize: " + validationRuleAttr));
                            }
                        }

                        String experimentalString = readParamAttributeSpecialized(paramsReader, "experimental", targetStack);
                        DynamicTargetAttribute showMoreInfoAttr = readParamDynamicAttribute(paramsReader, "more-info-visible", otherNames, uniqueName, targetStack, false);

                        String exclude = readParamAttributeSpecialized(paramsReader, "exclude-from-checksum", targetStack);
                        String loadOnDemand = readParamAttributeSpecialized(paramsReader, "load-options-on-demand", targetStack);

                        p = new Param(type, targetStack, key, label, desc, detailedDesc, moreInfo, moreInfoCallback, showMoreInfoAttr, exclude != null && exclude.equals("true"), loadOnDemand != null && loadOnDemand.equals("true"), uniqueName, targetStack.getResource(uniqueName), optionExpression, localExpr, defaultAttribute, enumOptions, filters, customControlName, save, enable, isEnabled, syntax, validationRule, experimentalString != null && experimentalString.equals("true"), readProfileKeys(paramsReader), attributes, specializedAttributes, dependencies);
                    }

                    // Do these regardless of which path was taken above.
                    params.add(p);

                    // Set it for any category we're in.
                    if (category != null)
                    {
                        // The category stored is the resource label of the enclosing category, not
                        // its key.
                        categorization.put(p, category);
                    }
                    // Set it for any subset we're in.
                    if (subset != null)
                    {
                        subsetMapping.put(p, subset);
                    }
                    // Set which string group we belong to.
                    if (enclosingStringGroup != null)
                    {
                        stringGroups.put(p, enclosingStringGroup);
                        // Every member of a string group shares the same set object, so after the
                        // walk each member maps to the complete group.
                        enclosingStringGroup.add(p);
                    }
                }
                else if (paramsReader.getCurrentElementName().equals("category"))
                {
                    problemTracker.checkKey(targetStack, paramsReader);
                    String categoryKey = paramsReader.readAttribute("key");

                    // A category with no children refers to a category of an earlier param set,
                    // whose params are copied in along with their category names.
                    if (!paramsReader.getChild().isPresent())
                    {
                        bindCategoryReference(targetStack, categoryKey, categorization, params, allParamSets);
                    }
                    else
                    {

                        String subCategoryName = targetStack.getResource(categoryKey);
                        readParameters(paramsReader, subCategoryName, subset, otherNames, uniqueName, null, null, params, categorization, subsetMapping, stringGroups, allParamSets, targetStack, problemTracker);
                    }
                }
                else if (paramsReader.getCurrentElementName().equals("subset"))
                {
                    problemTracker.checkKey(targetStack, paramsReader);
                    String subsetKey = paramsReader.readAttribute("key");

                    // A childless subset copies the params of the first earlier set that has a
                    // subset with that name. The recursive call below then finds no children to
                    // read.
                    if (!paramsReader.getChild().isPresent())
                    {
                        bindSubsetReference(targetStack, subsetKey, categorization, stringGroups, params, allParamSets);
                    }

                    String subCategoryName = targetStack.getResource(subsetKey);
                    readParameters(paramsReader, category, subCategoryName, otherNames, uniqueName, null, null, params, categorization, subsetMapping, stringGroups, allParamSets, targetStack, problemTracker);

                }
                else if (paramsReader.getCurrentElementName().equals("multi-instance"))
                {
                    // Find all of the param names.
                    Set<String> keys = new HashSet<String>();
                    // The param keys are collected first so each instance can rewrite references
                    // to its siblings. The block is then read again once per instance, with that
                    // instance's name and optional category. Example: params a and b with
                    // instances i1 and i2 give a.i1, b.i1, a.i2 and b.i2.
                    for (Map<String, String> param : readAttributeList(paramsReader, "param", "key"))
                    {
                        String newKey = param.get("key");
                        if (newKey != null)
                        {
                            keys.add(newKey);
                        }
                    }

                    // For each instance, go through this logic again.
                    for (Map<String, String> instance : readAttributeList(paramsReader, "instance", "key", "category-key"))
                    {
                        String newName = instance.get("key");
                        String newCategory = instance.get("category-key");

                        String instanceCategory = category;
                        if (newCategory != null)
                        {
                            instanceCategory = targetStack.getResource(newCategory);
                        }

                        readParameters(paramsReader, instanceCategory, subset, keys, newName, null, null, params, categorization, subsetMapping, stringGroups, allParamSets, targetStack, problemTracker);
                        // The namespaces are flushed after every instance, because each instance
                        // repeats the same param, category and subset keys.
                        problemTracker.flushKeyNamespace("category");
                        problemTracker.flushKeyNamespace("subset");
                        problemTracker.flushKeyNamespace("param");
                    }
                }
                else if (paramsReader.getCurrentElementName().equals("string-group"))
                {
                    Map<String, String> attributes = readAttributesSpecialized(paramsReader, targetStack, false);
                    // Each string group gets a new LinkedHashSet, and the group element's
                    // attributes are passed down as defaults for its params.
                    readParameters(paramsReader, category, subset, otherNames, uniqueName, new LinkedHashSet<Param>(), attributes, params, categorization, subsetMapping, stringGroups, allParamSets, targetStack, problemTracker);
                }
                else if (paramsReader.getCurrentElementName().equals("warnings"))
                {
                    // We don't do anything special with warnings... but we want to discover params inside them.
                    readParameters(paramsReader, category, subset, otherNames, uniqueName, null, null, params, categorization, subsetMapping, stringGroups, allParamSets, targetStack, problemTracker);
                }
            }
        });

    }

    /**
     * Splits the profile attribute on commas, semicolons, spaces and tabs. Example: "a, b;c" gives
     * {a, b, c}. No attribute gives an empty set.
     */
    private static Set<String> readProfileKeys(XmlReader reader)
    {
        Set<String> profiles = new HashSet<String>();

        String profilesAttribute = reader.readAttribute("profile");
        if (profilesAttribute != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(profilesAttribute, ",; \t");
            while (tokenizer.hasMoreTokens())
            {
                 profiles.add(tokenizer.nextToken());
            }
        }

        return profiles;
    }

    /**
     * Returns the first param with the key, searching the sets in list order. Returns null for a
     * null list or when there is no match.
     */
    private static Param findReferencedParam(String key, List<ParamSet> paramSets)
    {
        if (paramSets != null)
        {
            for (ParamSet paramSet : paramSets)
            {
                // Look through this one param set.. if we find it we win.. else forget about it.
                for (Param newParam : paramSet.getParams())
                {
                    if (newParam.getKey().equals(key))
                    {
                        return newParam;
                    }
                }
            }
        }

        return null;
    }

    /**
     * For a set of XML attributes of a child xml tag, return a list of Maps of the attributes
     */
    private static List<Map<String, String>> readAttributeList(
            XmlReader xmlReader, String tagName, String...attributes)
    {
        // Produces one map per child with the tag, holding only the listed attributes that are
        // present. A child with none of them still adds an empty map.
        List<Map<String, String>> attributeList = new ArrayList<Map<String, String>>();

        for (XmlReader child = xmlReader.getChild(tagName); child.isPresent(); child = child.next())
        {
            Map<String, String> map = new HashMap<String, String>();
            for (String key : attributes)
            {
                String att = child.readAttribute(key);
                if (att != null)
                {
                    map.put(key, att);
                }
            }
            attributeList.add(map);
        }

        return attributeList;
    }

    /**
     * Adds to params every param of the earlier sets whose category name equals the resource label
     * of the key, and records that category for it.
     */
    private static void bindCategoryReference(PluginReaderStack targetStack, String categoryKey,
                                              Map<Param, String> categorization,
                                              List<Param> params, List<ParamSet> allParamSets)
    {
        // If there's an existing category by that name, then allow that to happen.
        String categoryName = targetStack.getResource(categoryKey);
        for (ParamSet paramSet : allParamSets)
        {
            for (Param param : paramSet.getParams())
            {
                String existingCategoryName = paramSet.getCategoryName(param);

                if (existingCategoryName != null && existingCategoryName.equals(categoryName))
                {
                    params.add(param);
                    categorization.put(param, categoryName);
                }
            }
        }
    }

    /**
     * Copies the params of the first set that has a subset with this resource name, together with
     * their category names and string groups, and stops after that set.
     */
    private static void bindSubsetReference(PluginReaderStack targetStack, String subsetKey, Map<Param, String> categorization,
                                            Map<Param, Set<Param>> stringGroups, List<Param> params, List<ParamSet> allParamSets)
    {
        String subsetName = targetStack.getResource(subsetKey);
        for (ParamSet paramSet : allParamSets)
        {
            List<Param> existingSubsetParams = paramSet.getSubsets().get(subsetName);

            if (existingSubsetParams == null)
            {
                continue;
            }
            else
            {
                // We've found the one set, now let's copy all the associated params and mappings
                for (Param param : existingSubsetParams)
                {
                    params.add(param);
                    String catName = paramSet.getCategoryName(param);

                    if (catName != null)
                    {
                        categorization.put(param, catName);
                    }

                    // add the string group associations
                    Set<Param> strGroup = paramSet.getStringGroup(param);

                    if (strGroup != null)
                    {
                        stringGroups.put(param, strGroup);
                    }
                }

                break;
            }
        }
    }

    /**
     * Looks the attribute up through the override chain and wraps it as an expression over data.
     * Otherwise it looks for a child element of that name and turns it into XSL, wrapped in data
     * except for defaults. Instance references are rewritten in both cases. Returns null when
     * neither exists.
     */
    private static DynamicTargetAttribute readParamDynamicAttribute(XmlReader paramsReader, String attributeName,
                                                                    Set<String> otherNames, String uniqueName, PluginReaderStack targetStack, boolean isDefault)
    {
        DynamicTargetAttribute attr = null;
        String attributeValue = readParamAttributeSpecialized(paramsReader, attributeName, targetStack);
        if (attributeValue != null)
        {
            String fixedAttributeValue = fixParamInstanceReferences(attributeValue, otherNames, uniqueName);
            attr = new ExpressionBasedTargetAttribute(fixedAttributeValue, "data");
        }
        else
        {
            String dynamicXml = readParamXMLFromChildSpecialized(paramsReader, attributeName, targetStack);
            if (dynamicXml != null)
            {
                String fixedDynamicXml = fixParamInstanceReferences(dynamicXml, otherNames, uniqueName);
                attr = new XslBasedTargetAttribute(normalizeXsl(fixedDynamicXml, !isDefault));
            }
        }
        return attr;
    }

    /**
     * Inside a multi-instance block, every literal occurrence of a sibling key gets the instance
     * suffix, and "_instance" becomes the quoted instance name. Example: "a > 1" with names {a}
     * and instance i1 becomes "a.i1 > 1". Outside an instance the value is returned unchanged.
     */
    private static String fixParamInstanceReferences(String attributeValue, Set<String> otherNames, String uniqueName)
    {
        if (uniqueName == null )
        {
            return attributeValue;
        }
        String fixedAttributeValue = attributeValue;
        for (String name : otherNames)
        {
            // Replace 'paramName' with paramName.instanceName
            fixedAttributeValue = fixedAttributeValue.replaceAll("\\Q" + name + "\\E", name + "." + uniqueName);

            // The "_instance" replacement runs inside the loop, so it happens only when otherNames
            // is non-empty. After the first pass there is nothing left to replace.
            fixedAttributeValue = fixedAttributeValue.replaceAll("\\Q_instance\\E", "'" + uniqueName + "'");
        }
        return fixedAttributeValue;
    }

    private static DynamicTargetAttribute readDynamicTargetAttribute( XmlReader xmlReader,
                                                                      String attributeName )
    {
        return readDynamicTargetAttribute(null, null, xmlReader, attributeName);
    }

    /**
     * An attribute wins over a child element. The attribute becomes an expression over data. A
     * child becomes XSL wrapped in a data element, with references rewritten after wrapping. When
     * neither is present the result is null, which callers use to try a fallback.
     */
    private static DynamicTargetAttribute readDynamicTargetAttribute(Set<String> otherNames, String uniqueName, XmlReader xmlReader, String attributeName)
    {
        String attributeValue = xmlReader.readAttribute(attributeName);
        XmlReader childXmlReader = xmlReader.getChild(attributeName);

        DynamicTargetAttribute targetAttribute;

        if(attributeValue != null)
        {
            targetAttribute = new ExpressionBasedTargetAttribute(fixParamInstanceReferences(attributeValue, otherNames, uniqueName), "data");
        }
        else if(childXmlReader.isPresent())
        {
            String xml = fixParamInstanceReferences(normalizeXsl(childXmlReader.getXML(), true), otherNames, uniqueName);
            targetAttribute = new XslBasedTargetAttribute(xml);
        }
        else
        {
            targetAttribute = null;
        }

        return targetAttribute;
    }

    /**
     * Maps each keyed option to its resource label and returns the key of the option marked
     * default="true". A second default is reported, and the first one is kept.
     */
    private static String readEnumOptions( PluginReaderStack argStack, XmlReader optionsReader,
                                        final Map<String, String> argEnumOptions,
                                        final PluginProblemTracker argTracker)
    {
        final Holder<String> defaultValue = new Holder<String>();

        final PluginReaderStack paramStack = argStack.push(optionsReader);

        optionsReader.loop(new XmlLooper()
        {
            public void iterate(XmlReader optionReader)
            {
               argTracker.checkKey(paramStack, optionReader);

               String key = optionReader.readAttribute("key");
               if(key != null)
               {
                    argEnumOptions.put(key, argStack.getResource(key));

                    if ((optionReader.readAttribute("default") != null) && (optionReader.readAttribute("default").equals("true")))
                    {
                        if(defaultValue.get() != null)
                        {
                            argTracker.addMessage(new PluginDiagnosticMessage(paramStack,
                                                                              "More than one enum option marked as default."));
                        }
                        else
                        {
                            defaultValue.set(key);
                        }
                    }
                }
            }
                                 }, "option");

        argTracker.flushKeyNamespace("option");

        return defaultValue.get();
    }

    /**
     * Same as readEnumOptions but for warning elements, with no default handling.
     */
    private static void readWarnings( PluginReaderStack argStack, XmlReader optionsReader,
                                      final Map<String, String> argWarnings,
                                      final PluginProblemTracker argTracker)
    {
        final PluginReaderStack paramStack = argStack.push(optionsReader);

        optionsReader.loop(new XmlLooper()
        {
            public void iterate(XmlReader optionReader)
            {
               argTracker.checkKey(paramStack, optionReader);

               String key = optionReader.readAttribute("key");

               if(key != null)
               {
                   argWarnings.put(key, argStack.getResource(key));
               }
            }
        }, "warning");

        argTracker.flushKeyNamespace("warning");
    }

    /**
     * Normalizes the name to a ParamType constant. Example: "custom" gives CUSTOM and "my-type"
     * gives MY_TYPE. An unknown name returns null instead of throwing.
     */
    private static ParamType convertToType(String type)
    {
        try
        {
            String fixedType = type.toUpperCase(Locale.ENGLISH).replace('-', '_');
            return ParamType.valueOf(fixedType);
        }
        catch(IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Wraps a fragment in an XSLT 1.0 stylesheet whose only template matches /configuration,
     * optionally inside a data element, so running it on a configuration document outputs the
     * fragment's result.
     */
    static String normalizeXsl(String rawXml, boolean createDataTag)
    {
        return
            "<?xml version=\"1.0\" ?>\r\n\r\n" +
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\r\n" +
            "<xsl:output method=\"xml\" />\r\n" +
            "<xsl:template match=\"/configuration\">\r\n" +
            (createDataTag ? "<data>\r\n" : "") +
            rawXml + "\r\n" +
            (createDataTag ? "</data>\r\n" : "") +
            "</xsl:template>\r\n" +
            "</xsl:stylesheet>";
    }

    /**
     * The XOR picks the attributes: with forBuild true only names starting with "_" are kept, with
     * false only the others. Example: {_a, b} gives {_a} or {b}. The TreeMap sorts the names.
     */
    private static Map<String, String> readAttributes(XmlReader xmlReader, boolean forBuild)
    {
        Map<String, String> attributes = new TreeMap<String, String>();

        for (Map.Entry<String, String> attribute : xmlReader.readAttributes().entrySet())
        {
            if (forBuild ^ !attribute.getKey().startsWith("_"))
            {
                attributes.put(attribute.getKey(), attribute.getValue());
            }
        }

        return attributes;
    }

    /**
     * This method finds elements being overridden by this element (by searching its parent) and
     * organizes them into a list. Everything in this list can be used to determine the attribute
     * of a particular param, set "detailed-desc", etc.
     *
     * @param param         the param to checkout
     * @param targetStack   the current stack, should reflect the current location of param.
     * @return         a list of reader objects, starting with the most pertinent one,
     *                 and ending with the least pertinent, suitable for iterating over.
     */
    private static List<XmlReader> getOverrideList(final XmlReader param, PluginReaderStack targetStack)
    {
        List<XmlReader> parentParamSet;

        // The param's owner is its parent element. If the parent has no key, the chain holds only
        // the param itself.
        String paramOwnerKey = param.getParent().readAttribute("key");

        if(paramOwnerKey == null)
        {
            parentParamSet = new ArrayList<XmlReader>(0);
        }
        else
        {
            // Params with the same key from every param-set with the owner's key come first, then
            // the param itself is added last. If the param sits in one of those sets it appears
            // twice.
            parentParamSet = targetStack.findChildrenWithAttribute("param-set", "key", paramOwnerKey);
        }

        final List<XmlReader> result = new ArrayList<XmlReader>();
        for(XmlReader parent: parentParamSet)
        {
            parent.loop(new XmlLooper()
            {
                public void iterate(XmlReader xmlReader)
                {
                    if (xmlReader.readAttribute("key") != null && param.readAttribute("key") != null)
                    {
                        if(param.readAttribute("key").equals(xmlReader.readAttribute("key")))
                        {
                            result.add(xmlReader);
                        }
                    }
                }
            }, "param");
        }

        result.add(param);
        return result;
    }

    /**
     * Cycles through the hierarchy of a given XmlReader parent element and finds the named
     * attribute. Returns the most pertinent (if there's a more specific replacement elsewhere)
     * definition of an attribute.
     *
     * If the attribute can't be found, this returns null.
     */
    private static String readParamAttributeSpecialized(XmlReader param, String attr, PluginReaderStack targetStack)
    {
        // The first reader in the chain that has the attribute supplies the value.
        List<XmlReader> attributeChain = getOverrideList(param, targetStack);
        for(XmlReader reader: attributeChain)
        {
            if(reader.readAttribute(attr) != null)
            {
                return reader.readAttribute(attr);
            }
        }

        return null;
    }

    /**
     * Performs a similar function to {@link #readParamAttributeSpecialized}, but
     * instead of searching for an attribute, searches for an element
     */
    private static String readParamXMLFromChildSpecialized(XmlReader param, String childName, PluginReaderStack targetStack)
    {
        List<XmlReader> attributeChain = getOverrideList(param, targetStack);
        for(XmlReader reader: attributeChain)
        {
            // The first reader in the chain that has a child of that name supplies its XML.
            if(reader.getChild(childName).isPresent())
            {
                return reader.getChild(childName).getXML();
            }
        }

        return null;
    }

    /**
     * Performs a similar function to {@link #readAttributes} but instead of reading all attributes
     * of one element, reads all attributes from all of the elements and resolves them down into one
     * list of elements.
     * @param param       the param to check out
     * @param targetStack the current stack.
     * @param forBuild    whether to only read build attributes (begin with _), or regular ones.
     * @return            A list of all attributes and their values at the most specific level possible.
     */
    private static Map<String, String> readAttributesSpecialized(XmlReader param, PluginReaderStack targetStack, boolean forBuild)
    {
        List<XmlReader> attributeChain = getOverrideList(param, targetStack);
        // The chain is reversed so that readers earlier in it are applied last and win when the
        // same attribute name appears twice.
        Collections.reverse(attributeChain);
        Map<String, String> result = new HashMap<String, String>();
        for(XmlReader reader: attributeChain)
        {
            result.putAll(readAttributes(reader, forBuild));
        }

        return result;
    }

    /**
     * Resolves the map path against the documentation root when the file exists there, and
     * otherwise against the MATLAB root. Example: "help/x.map" resolves under the documentation
     * root only if that file exists there. A null path gives null.
     */
    public static String resolveHelpMapPath(String mapPath)
    {
        if (mapPath == null)
        {
            return null;
        }
        else
        {

            String docRoot = MLHelpServices.getDocRoot();
            File mlPath = (docRoot != null) ? new File(new File(docRoot), mapPath) : null;
            File targetPath = new File(com.mathworks.jmi.Matlab.matlabRoot(), mapPath);

            // Use the doc root when it is known and contains the map; otherwise use the MATLAB root.
            if ((docRoot != null) && (mlPath.exists()))
            {
                return mlPath.getAbsolutePath();
            }
            else
            {
                return targetPath.getAbsolutePath();
            }
        }
    }

    /**
     * Splits the license attribute on spaces, tabs and commas. Example: "A, B" gives {A, B}. No
     * attribute gives an empty set, which makes readTargets try the parent.
     */
    private static Set<String> readLicenseNames(final XmlReader xmlReader)
    {
        Set<String> licenseNames = new HashSet<String>();

        if (xmlReader.readAttribute("license") != null)
        {
            StringTokenizer licenses = new StringTokenizer(xmlReader.readAttribute("license"), " \t,");
            while (licenses.hasMoreTokens())
            {
                licenseNames.add(licenses.nextToken());
            }
        }

        return licenseNames;
    }

    /**
     * Returns null when the target has no workflow element. Otherwise the steps are read
     * recursively with one shared map of every step, and the top-level steps form the Workflow in
     * document order.
     */
    private static Workflow readWorkflow(final PluginReaderStack targetStack, final PluginProblemTracker problemTracker, final List<ParamSet> paramSets)
    {
        XmlReader workflowXml = targetStack.findChild("workflow");
        if(!workflowXml.isPresent())
        {
            return null; // Bail out early if we don't have a workflow defined.
        }

        Map<String, WorkflowStep> steps = readWorkflowSteps(targetStack, problemTracker, workflowXml, paramSets, new HashMap<String, WorkflowStep>());
        return new Workflow(new ArrayList<WorkflowStep>(steps.values()));
    }

    /**
     * Builds a WorkflowStep for each step child of root. Sub-steps are read first, so they are
     * already in allStepsByKey. Dependencies are looked up in that map, so only steps read earlier
     * can be found, such as previous siblings and this step's own sub-steps; any other key adds a
     * null entry.
     */
    private static Map<String, WorkflowStep> readWorkflowSteps(final PluginReaderStack targetStack, final PluginProblemTracker problemTracker, final XmlReader root, final List<ParamSet> paramSets, final Map<String, WorkflowStep> allStepsByKey)
    {
        final Map<String, WorkflowStep> stepById = new LinkedHashMap<String, WorkflowStep>();

        root.loop(new XmlLooper()
        {
            public void iterate(XmlReader xmlReader)
            {
                final String key = xmlReader.readAttribute("key");
                final String label = targetStack.getResource(key);

                String defaultState = xmlReader.readAttribute("default-skip-state");
                boolean defaultSkipState = false;
                if(defaultState != null)
                {
                    // parseBoolean is true only for "true" in any case, so any other value leaves
                    // the skip default false.
                    defaultSkipState = Boolean.parseBoolean(defaultState);
                }

                String skippable = xmlReader.readAttribute("skippable");
                boolean isSkippable = false;
                if(skippable != null)
                {
                    isSkippable = Boolean.parseBoolean(skippable);
                }

                String descKey = xmlReader.readAttribute("desc");

                String desc = null;
                if(descKey != null)
                {
                    desc = targetStack.getResource(descKey);
                }
                else
                {
                    desc = targetStack.getResource(key + ".desc");
                }

                // The recursive call shares allStepsByKey, so sub-steps at any depth are recorded
                // there before their parent.
                List<WorkflowStep> subSteps = new ArrayList<WorkflowStep>(readWorkflowSteps(targetStack, problemTracker, xmlReader, paramSets, allStepsByKey).values());

                final List<WorkflowStep> dependencies;

                XmlReader dependenciesXml = xmlReader.getChild("dependencies");
                if(dependenciesXml.isPresent())
                {
                    dependencies = new ArrayList<WorkflowStep>();
                    dependenciesXml.loop(new XmlLooper()
                    {
                        public void iterate(XmlReader xmlReader)
                        {
                            String step = xmlReader.readAttribute("key");
                            WorkflowStep dep = allStepsByKey.get(step);
                            dependencies.add(dep);
                        }
                    }, "step");
                }
                else
                {
                    dependencies = null;
                }

                final XslBasedTargetScript scriptSetup;
                if(xmlReader.getChild("script").isPresent())
                {
                    scriptSetup = new XslBasedTargetScript(xmlReader.getChild("script").getXML(), "script", targetStack.findChild("template"));
                }
                else
                {
                    scriptSetup = null;
                }

                String optionWidget = null;

                List<ParamSet> stepParamSets;
                // optional is true only when the attribute equals "true", ignoring case.
                boolean optional = xmlReader.readAttribute("optional") != null && xmlReader.readAttribute("optional").equalsIgnoreCase("true");
                String helpKey = xmlReader.readAttribute("help-key");

                XmlReader optionsReader = xmlReader.getChild("options");
                stepParamSets = new ArrayList<ParamSet>();
                if (optionsReader.readAttribute("widget") != null)
                {
                    optionWidget = optionsReader.readAttribute("widget");
                }
                // A param-set attribute reuses a target param set by key, or adds null when none
                // matches. Param-set children define new sets read on a pushed stack. Otherwise
                // the params directly under options form an anonymous set. Example: step "build"
                // gets "_workflow.params.build".
                if(optionsReader.readAttribute("param-set") != null)
                {
                    stepParamSets.add(findParamSetByKey(paramSets, optionsReader.readAttribute("param-set")));
                }
                else if(optionsReader.getChild("param-set").isPresent())
                {
                    stepParamSets = readParameterSets(targetStack.push(optionsReader), problemTracker);
                }
                else
                {
                    Map<Param, Set<Param>> stringGroups = new HashMap<Param, Set<Param>>();
                    List<Param> params = new ArrayList<Param>();
                    Map<Param, String> subsets = new LinkedHashMap<Param, String>();
                    Map<Param, String> categorization = new HashMap<Param, String>();

                    // paramSets is passed here, so inline step params without a type can reuse
                    // params from the target's sets.
                    readParameters(optionsReader, null, null, null, null, null, null, params,
                                   categorization, subsets, stringGroups, paramSets, targetStack, problemTracker);
                    ParamSet anonymousParamSet = new ParamSet("_workflow.params." + key, label, null, null, null,
                                                              null, null, readDynamicTargetAttribute(optionsReader, "help-key"), params, categorization, subsets, stringGroups, new HashSet<String>());

                    problemTracker.flushKeyNamespace("param");
                    problemTracker.flushKeyNamespace("category");
                    problemTracker.flushKeyNamespace("subset");

                    stepParamSets.add(anonymousParamSet);
                }

                // Step visibility is read through the override chain in the same way as a param's
                // visible attribute.
                DynamicTargetAttribute enablementExpression = readParamDynamicAttribute(xmlReader, "visible", null, null, targetStack, false);

                List<OutputTabDefinition> outputTabs = new LinkedList<OutputTabDefinition>();
                for(XmlReader outputTabXml = xmlReader.getChild("output-tab"); outputTabXml.isPresent(); outputTabXml = outputTabXml.next())
                {
                    String tabKey = outputTabXml.readAttribute("key");
                    String outputType = outputTabXml.readAttribute("widget");
                    String tabResource = targetStack.getResource(tabKey);
                    outputTabs.add(new OutputTabDefinition(tabResource, outputType));
                }

                String customWidget = xmlReader.readAttribute("control-widget");
                String widget = xmlReader.readAttribute("widget");
                WorkflowStep curStep = new WorkflowStep(key, label, desc, optionWidget, widget, stepParamSets,
                                                        optional, isSkippable, defaultSkipState,
                                                        enablementExpression, scriptSetup,
                                                        dependencies, subSteps, outputTabs, customWidget, helpKey);
                // Parents are set after the step exists, because the constructor needs the
                // sub-step list first.
                for(WorkflowStep step: subSteps)
                {
                    step.setParent(curStep);
                }

                // The shared map lets later steps list this one as a dependency; stepById holds
                // only this level, in document order.
                allStepsByKey.put(curStep.getKey(), curStep);
                stepById.put(curStep.getKey(), curStep);
            }
        }, "step");

        return stepById;
    }

    /**
     * Returns the first param set with the key, or null when none matches.
     */
    private static ParamSet findParamSetByKey(List<ParamSet> paramSets, String key)
    {
        for (ParamSet paramSet : paramSets)
        {
            if (paramSet.getKey().equals(key))
            {
                return paramSet;
            }
        }

        return null;
    }
}
