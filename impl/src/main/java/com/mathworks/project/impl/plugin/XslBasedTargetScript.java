/*
 * Turns a project configuration into a sequence of deployment commands. XSL snippets are wrapped
 * into a stylesheet whose output is a build script; each top-level element of that script is then
 * dispatched in order to the DeploymentScriptWriter as a MATLAB command, an Ant script, a copy, a
 * zip or a Java Command. Snippets inside function elements are also compiled into their own
 * stylesheets at construction, and an element named after such a function is expanded by running
 * that stylesheet on the element's attributes and dispatching the resulting commands the same way.
 * evaluate rethrows every exception wrapped in an IllegalStateException.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.Command;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.api.XmlApi;
import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.engine.CopyCommand;
import com.mathworks.project.impl.engine.DeploymentScriptWriter;
import com.mathworks.project.impl.engine.ZipCommand;
import com.mathworks.project.impl.model.DynamicTargetScript;
import com.mathworks.project.impl.model.GeneratedReferenceSet;
import com.mathworks.project.impl.model.PackageType;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.xml.XMLUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of {@link DynamicTargetScript} that wraps a hard-coded XSL string for transforming the input
 * argument.
 */
final class XslBasedTargetScript implements DynamicTargetScript
{
    /**
     * Function name to its complete stylesheet, filled once in the constructor; a later function
     * with the same name replaces an earlier one.
     */
    private final Map<String, String> fFunctions = new TreeMap<String, String>();
    private final String fNormalizedXsl;
    /**
     * Named template text appended to every generated stylesheet, including each function's, or
     * empty when none is given.
     */
    private final String fTemplate;

    XslBasedTargetScript(String argXsl, final String argScriptRootTag, XmlReader argTemplate)
    {
        // The named template of the plugin file (an xsl:template of the target, product or plugin) goes beside the
        // script's template, where its snippets can call it.
        fTemplate = argTemplate.isPresent() ? argTemplate.getXML() : "";
        // fTemplate has to be set first, because normalizeXsl appends it to every stylesheet it
        // builds.
        fNormalizedXsl = normalizeXsl(argScriptRootTag, "configuration", argXsl, fFunctions);
    }

    @Override
    public void evaluate(final Project argInput, GeneratedReferenceSet enclosingProject, final DeploymentScriptWriter argWriter, final PackageType pt, final File argTargetFile)
    {
        String readableConfiguration;
        String scriptXsl;
        try
        {
            readableConfiguration = ProjectManager.configurationToXml(argInput, pt, argTargetFile, enclosingProject);
            scriptXsl = XMLUtils.transform(readableConfiguration, fNormalizedXsl);
            XmlReader r = XmlApi.getInstance().read(scriptXsl);
            // The snippets are placed verbatim inside build-script, so the parsed root is
            // build-script and its one child is the snippets' own root, whose children are the
            // commands.
            r = r.getChild();
            r.loop(new XmlLooper()
            {
                @Override
                public void iterate(XmlReader argReader)
                {
                    // Function definitions and these other declarative elements are copied into
                    // the output along with the rest of the snippets, so they are skipped rather
                    // than run.
                    if(argReader.getCurrentElementName().equals("function") || argReader.getCurrentElementName().equals("type") || argReader.getCurrentElementName().equals("output") || argReader.getCurrentElementName().equals("validation") || argReader.getCurrentElementName().equals("command-line-adapter"))
                    {
                        return;
                    }
                    else if(argReader.getCurrentElementName().equals("matlab"))
                    {
                        String echoAttribute = argReader.readAttribute("echo");
                        String interruptibleAttribute = argReader.readAttribute("interruptible");

                        // Defaults apply unless the attribute is exactly "false" or "true"; e.g.
                        // echo="FALSE" still echoes.
                        boolean echo = true;
                        if (echoAttribute != null && echoAttribute.equals("false"))
                        {
                            echo = false;
                        }

                        boolean interruptible = false;
                        if (interruptibleAttribute != null && interruptibleAttribute.equals("true"))
                        {
                            interruptible = true;
                        }

                        String command = argReader.readText().trim();
                        argWriter.writeMatlabCommand(command, echo, interruptible);
                    }
                    else if(argReader.getCurrentElementName().equals("ant"))
                    {
                        String ant = argReader.getCurrentSubtree().getXML();
                        argWriter.writeAntScript(ant);
                    }
                    else if(fFunctions.get(argReader.getCurrentElementName()) != null)
                    {
                        String functionXsl = fFunctions.get(argReader.getCurrentElementName());
                        // The call element's attributes become the function's input. Its
                        // stylesheet reproduces the function element under the root tag, so
                        // getChild then getChild("function") reaches it, and loop(this) dispatches
                        // its children with this same looper, so they may hold any command,
                        // including further function calls.
                        final String functionInput = ProjectManager.configurationToXslInput(argInput, null, argReader.readAttributes());
                        try
                        {
                            XmlReader function = XmlApi.getInstance().read(XMLUtils.transform(functionInput, functionXsl));
                            function.getChild().getChild("function").loop(this);
                        }
                        catch(Exception x)
                        {
                            throw new IllegalStateException(x);
                        }
                    }
                    else if(argReader.getCurrentElementName().equals("copy"))
                    {
                        String config = argReader.getCurrentSubtree().getXML();
                        argWriter.writeArbitraryCommand(new CopyCommand(config));
                    }
                    else if(argReader.getCurrentElementName().equals("zip"))
                    {
                        String config = argReader.getCurrentSubtree().getXML();
                        argWriter.writeArbitraryCommand(new ZipCommand(config));
                    }
                    else if(argReader.getCurrentElementName().equals("java"))
                    {
                        try
                        {
                            Class<?> toInvoke = Class.forName(argReader.readAttribute("class"));
                            Constructor constructor = null;
                            try
                            {
                                // The constructor taking a ReadableConfiguration is tried first,
                                // then the one taking a WritableConfiguration; either gets the
                                // project file, its configuration and this element's subtree.
                                constructor = toInvoke.getConstructor(File.class, ReadableConfiguration.class, XmlReader.class);
                            }
                            catch(Exception e)
                            {
                                constructor = toInvoke.getConstructor(File.class, WritableConfiguration.class, XmlReader.class);
                            }
                            Command command = (Command)constructor.newInstance(argInput.getFile(), argInput.getConfiguration(), argReader.getCurrentSubtree());
                            argWriter.writeArbitraryCommand(command);
                        }
                        catch(Exception s)
                        {
                            throw new IllegalStateException("Invalid java command (class should have a String constructor, implement Command, and be specified with fully qualified name: " + argReader.getCurrentElementName(), s);
                        }
                    }
                    else
                    {
                        throw new IllegalStateException("Unrecognized command: " + argReader.getCurrentElementName());
                    }
                }
            });
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String normalizeXsl(final String argScriptRootTag, final String argMatchTag, String argXslSnippets, final Map<String, String> argFunctions)
    {
        // Functions are collected only on the top-level call; each function body is wrapped in the
        // root tag and built with a null map, so functions defined inside a function are not
        // collected.
        if(argFunctions != null && argXslSnippets != null)
        {
            try
            {
                XmlApi.getInstance().read(argXslSnippets).loop(new XmlLooper()
                {
                    @Override
                    public void iterate(XmlReader argReader)
                    {
                        // A function without a name attribute gives a null key, which a TreeMap
                        // rejects, ending construction with an IllegalStateException.
                        String name = argReader.readAttribute("name");
                        String xsl = normalizeXsl(argScriptRootTag, argMatchTag, "<" + argScriptRootTag + ">" + argReader.getXML() + "</" + argScriptRootTag + ">", null);
                        argFunctions.put(name, xsl);
                    }
                }, "function");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        // The template matches the argMatchTag root of the input and wraps the snippets' output in
        // a build-script element.
        return "<?xml version=\"1.0\" ?>\r\n\r\n" +
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\r\n" +
                "<xsl:output method=\"xml\" />\r\n" +
                '<' + "xsl:template match=\"/" + argMatchTag + "\">\r\n" +
                "<build-script>\r\n" +
                (argXslSnippets == null ? "" : argXslSnippets) + "\r\n" +
                "</build-script>\r\n" +
                "</xsl:template>\r\n" + fTemplate + "\r\n" +
                "</xsl:stylesheet>";
    }
}
