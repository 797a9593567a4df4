package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlReader;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A diagnostic message produced while loading a plug-in. Each message includes details on the stack of
 * elements that produced the error, to make it simple to diagnose.
 */
public final class PluginDiagnosticMessage {
    private final PluginReaderStack fStack;
    private final String fText;

    PluginDiagnosticMessage(PluginReaderStack stack, String text) {
        fStack = stack;
        fText = text;
    }

    public String getText() {
        return fText;
    }

    PluginReaderStack getStack() {
        return fStack;
    }

    /**
     * Prints the message text, then the depth of the resource bundle, then one "at" line per
     * reader on the stack. The key is shown when the element has one.
     */
    public String toString() {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        pw.println(fText);
        pw.println("\t with " + getStack().getResources().size() + "-level resource bundle");
        for (XmlReader r : getStack().getReaders()) {
            String key = r.readAttribute("key");
            pw.println("\t at " + r.getCurrentElementName() + (key == null ? "" : " [" + key + "]"));
        }
        pw.close();

        return sw.toString();
    }
}
