/*
 * Collects diagnostic messages while plug-in XML is read. Each check method inspects the current
 * reader element and, when it finds a problem, records a message tied to the reader stack for
 * context. Key uniqueness is tracked per element name in a map that persists across calls until
 * flushKeyNamespace clears that element's entry, so callers decide the scope in which keys must be
 * unique. getMessages returns the accumulated messages sorted by text.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.model.ParamType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Tracks problems found while loading plug-ins.
 */
final class PluginProblemTracker {
    /**
     * Maps an element name to the keys already seen on elements with that name.
     */
    private final Map<String, Set<String>> fKeysByElementName = new TreeMap<String, Set<String>>();
    /**
     * Vector synchronizes individual adds, and messages stay in the order they were recorded until
     * getMessages sorts them.
     */
    private final List<PluginDiagnosticMessage> fMessages = new Vector<PluginDiagnosticMessage>();

    public void checkKey(PluginReaderStack stack, XmlReader reader) {
        final String key = reader.readAttribute("key");
        if (key == null) {
            fMessages.add(
                    new PluginDiagnosticMessage(stack, "Missing key on " + reader.getCurrentElementName() + " element"));
        } else {
            final String elementName = reader.getCurrentElementName();
            Set<String> nsKeys = fKeysByElementName.get(elementName);
            if (nsKeys == null) {
                nsKeys = new TreeSet<String>();
                fKeysByElementName.put(elementName, nsKeys);
            }

            // A repeated key is reported each time it recurs; adding it again is harmless because
            // the set already holds it.
            if (nsKeys.contains(key)) {
                fMessages.add(
                        new PluginDiagnosticMessage(stack, "Duplicate " + elementName + " key: " + key));
            }
            nsKeys.add(key);

            // Every keyed element also needs a resource string, so a null from the stack's lookup
            // is reported.
            if (stack.getResource(key) == null) {
                fMessages.add(new PluginDiagnosticMessage(stack, "Missing resource string: '" + key + "' for " +
                        reader.getCurrentElementName()));
            }
        }
    }

    public void checkRequiredAttribute(PluginReaderStack stack, XmlReader reader, String attrName) {
        final String attr = reader.readAttribute(attrName);
        // Blank or whitespace-only values count as missing, the same as an absent attribute.
        if (attr == null || attr.trim().length() == 0) {
            fMessages.add(
                    new PluginDiagnosticMessage(stack, "Missing required attribute '" + attrName + "' on " +
                            reader.getCurrentElementName() +
                            (reader.readAttribute("key") != null ? " with key '" + reader.readAttribute("key") + "'" :
                                    "")));
        }
    }

    public void checkRequiredSection(PluginReaderStack stack, XmlReader parentReader, String sectionName,
                                     XmlReader sectionReader) {
        if (!sectionReader.isPresent()) {
            final String key = parentReader.readAttribute("key");
            fMessages.add(
                    new PluginDiagnosticMessage(stack,
                            "Missing '" + sectionName + "' section for " + parentReader.getCurrentElementName() +
                                    (key == null ? "" : " with key '" + key + "'")));
        }
    }

    public void checkType(PluginReaderStack stack, XmlReader reader) {
        final String type = reader.readAttribute("type");
        final String key = reader.readAttribute("key");
        if (type == null) {
            fMessages.add(
                    new PluginDiagnosticMessage(stack,
                            "Missing type for param" + (key != null ? " with key '" + key + "'" : "")));
        } else {
            boolean typeFound = false;
            try {
                // Normalizes the attribute to a constant name, e.g. "some-type" to "SOME_TYPE".
                // valueOf throws for an unknown name, and the catch leaves typeFound false so the
                // error below is reported.
                typeFound = ParamType.valueOf(type.toUpperCase(Locale.ENGLISH).replace('-', '_')) != null;
            }
            catch (Exception e) {
                // Unknown type, reported below
            }

            if (!typeFound) {
                fMessages.add(new PluginDiagnosticMessage(stack,
                        "Invalid type '" + type + "' for param" + (key != null ? " with key '" + key + "'" : "")));
            }
        }
    }

    public void checkBuildSection(PluginReaderStack stack, String key, XmlReader buildSection) {
        // Only checks that the section has a child element; what that child contains is not
        // validated here.
        if (!buildSection.getChild().isPresent()) {
            fMessages.add(
                    new PluginDiagnosticMessage(stack, "Empty build section for target" + (key == null ? "" : " with key '" + key + "'")));
        }
    }

    /**
     * Flushes the mappings for keys defined within the specified element.
     *
     * @param elementName The name of the XML element whose mappings should be cleared.
     */
    public void flushKeyNamespace(String elementName) {
        fKeysByElementName.remove(elementName);
    }

    /**
     * Adds a message to the list of errors.
     *
     * @param message The message to add to the list.
     */
    public void addMessage(PluginDiagnosticMessage message) {
        fMessages.add(message);
    }

    /**
     * @return
     *   The collection of messages identified by this problem tracker so far.
     */
    public Collection<PluginDiagnosticMessage> getMessages() {
        // Messages compare by text alone, so two messages with identical text from different
        // stacks collapse into one, and the result is in alphabetical order rather than the order
        // they were found.
        final Set<PluginDiagnosticMessage> messages = new TreeSet<PluginDiagnosticMessage>(new Comparator<PluginDiagnosticMessage>() {
            public int compare(PluginDiagnosticMessage message1, PluginDiagnosticMessage message2) {
                return message1.getText().compareTo(message2.getText());
            }
        });
        messages.addAll(fMessages);
        return messages;
    }
}
