/*
 * Keeps a stack of XML readers for a plugin description, with the current element at index 0 and
 * its enclosing elements after it. Two parallel lists hold resource bundles, one for the default
 * locale and one for the root locale, in the same innermost-first order. push builds a new stack
 * from this one, copying the readers, bundles and location maps, and adds a RES_<key> bundle when
 * the new element is a keyed target or product. Most lookups walk from index 0 outward and return
 * the first hit, so nearer elements override enclosing ones.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.project.api.XmlLooper;
import com.mathworks.project.api.XmlReader;
import com.mathworks.project.impl.model.ResourceStringProvider;
import com.mathworks.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Instances are not changed by push; each push yields a separate stack that shares the parent's
 * readers and bundles by reference.
 */
final class PluginReaderStack implements ResourceStringProvider {
    /**
     * Index 0 is the current element; later entries are its enclosing elements, outermost last.
     */
    private final List<XmlReader> fReaders;
    /**
     * Default-locale bundles, innermost element's bundle first, ending with RES_plugin.
     */
    private final List<ResourceBundle> fResources;
    /**
     * Root-locale counterparts of fResources, in the same order, used when translation is turned
     * off.
     */
    private final List<ResourceBundle> fEnglishResources;
    private final Map<String, File> fExternalProductLocations;
    private final Map<String, File> fTargetLocations;
    private final File fPluginRoot;

    /**
     * An empty locale, so getBundle resolves the base bundle file that has no language suffix.
     */
    private static final Locale ROOT_LOCALE = new Locale("", "", "");

    /**
     * Builds the bottom of the stack from <pluginRoot>/resources/RES_plugin.
     */
    PluginReaderStack(File pluginRoot, XmlReader reader) {
        fPluginRoot = pluginRoot;
        fReaders = new ArrayList<XmlReader>();
        fResources = new ArrayList<ResourceBundle>();
        fEnglishResources = new ArrayList<ResourceBundle>();
        fReaders.add(reader);
        final File resourceDirectory = new File(pluginRoot, "resources");
        fResources.add(findResourceBundle(resourceDirectory, Locale.getDefault(),
            "RES_plugin"));
        fEnglishResources.add(findResourceBundle(resourceDirectory, ROOT_LOCALE,
            "RES_plugin"));
        fExternalProductLocations = new HashMap<String, File>();
        fTargetLocations = new HashMap<String, File>();

        // Only the default-locale lookup is required to succeed here.
        if (fResources.get(0) == null) {
            throw new IllegalStateException(
                "There should be a resource bundle called RES_plugin in " + resourceDirectory);
        }
    }

    /**
     * Used only by push; builds the new stack before any location is set on it.
     */
    private PluginReaderStack(PluginReaderStack parent, XmlReader reader) {
        fReaders = new ArrayList<XmlReader>();
        fResources = new ArrayList<ResourceBundle>();
        fEnglishResources = new ArrayList<ResourceBundle>();
        fReaders.add(reader);
        // The new reader goes in front of the parent's, so it becomes index 0.
        fReaders.addAll(parent.fReaders);
        fPluginRoot = parent.fPluginRoot;
        // Copies rather than shares the maps, so locations set on this stack do not reach the
        // parent.
        fExternalProductLocations = new HashMap<String, File>(parent.fExternalProductLocations);
        fTargetLocations = new HashMap<String, File>(parent.fTargetLocations);

        // Only keyed target and product elements bring their own resource bundle.
        final String key = reader.readAttribute("key");
        if (key != null
            && (reader.getCurrentElementName().equals("target") || reader
                .getCurrentElementName().equals("product"))) {
            // fReaders and the location maps are filled above because pushResourceBundle reads
            // them through getProductKey and getExternalProductLocation.
            pushResourceBundle(fResources, Locale.getDefault(), key);
            pushResourceBundle(fEnglishResources, ROOT_LOCALE, key);
        }
        // Parent bundles go after this element's bundle, so its strings take precedence.
        fResources.addAll(parent.fResources);
        fEnglishResources.addAll(parent.fEnglishResources);
    }
    
    /**
     * Looks for RES_<key> in the external product location's resources, then
     * <pluginRoot>/<productKey>/resources, then <pluginRoot>/resources, and adds the first bundle
     * found. For example, with product key p and key t, it tries RES_t under the external
     * location, then root/p/resources, then root/resources. Nothing is added when all three miss.
     */
    private void pushResourceBundle(final List<ResourceBundle> resources, final Locale locale, final String key) {
        ResourceBundle resourceBundle = null;
        final String productKey = getProductKey();
        if (productKey != null) {
            final File externalProductLocation = getExternalProductLocation();
            if (externalProductLocation != null) {
                resourceBundle = findResourceBundle(new File(externalProductLocation, "resources"), locale, "RES_" + key);
            }
            if (resourceBundle == null) {
                resourceBundle = findResourceBundle(new File(new File(
                                                                                            fPluginRoot, productKey), "resources"),
                                                    locale, "RES_" + key);
            }
        }
        if (resourceBundle == null) {
            resourceBundle = findResourceBundle(new File(fPluginRoot, "resources"),
                    locale, "RES_" + key);
        }
        if (resourceBundle != null) {
            resources.add(resourceBundle);
        }
    }


    /**
     * Affects this stack and stacks pushed from it later, not stacks that already exist.
     */
    public void setTargetLocation(String key, File location) {
        fTargetLocations.put(key, location);
    }

    public void setExternalProductLocation(String key, File location) {
        fExternalProductLocations.put(key, location);
    }

    /**
     * Stops at the nearest keyed target, returning its mapped location or null if none was set,
     * without looking further out.
     */
    public File getTargetLocation() {
        for (XmlReader reader : fReaders) {
            if (reader.getCurrentElementName().equals("target")
                && reader.readAttribute("key") != null) {
                return fTargetLocations.get(reader.readAttribute("key"));
            }
        }
        return null;
    }

    /**
     * Same rule as getTargetLocation, applied to keyed product elements.
     */
    public File getExternalProductLocation() {
        for (XmlReader reader : fReaders) {
            if (reader.getCurrentElementName().equals("product")
                && reader.readAttribute("key") != null) {
                return fExternalProductLocations.get(reader.readAttribute("key"));
            }
        }
        return null;
    }

    public XmlReader getTopReader() {
        return fReaders.get(0);
    }

    public PluginReaderStack push(XmlReader reader) {
        return new PluginReaderStack(this, reader);
    }

    /**
     * Scans from the last index, so it finds the outermost product element and returns its key
     * attribute, which may be null, without looking further.
     */
    public String getProductKey() {
        for (int i = fReaders.size() - 1; i >= 0; i--) {
            final XmlReader reader = fReaders.get(i);
            if (reader.getCurrentElementName().equals("product")) {
                return reader.readAttribute("key");
            }
        }
        return null;
    }

    /**
     * Tries <pluginRoot>/<productKey>/resources first and then <pluginRoot>/resources, giving the
     * icon a path that uses forward slashes.
     */
    public Icon getIcon(String name) {
        if (name == null) {
            return null;
        }
        final String productKey = getProductKey();
        if (productKey != null) {
            final File imageFileProduct = new File(new File(new File(fPluginRoot, productKey),
                "resources"), name);
            if (imageFileProduct.exists()) {
                return new LazyIcon(imageFileProduct.getAbsolutePath().replace(
                    File.separatorChar, '/'));
            }
        }
        final File imageFile = new File(new File(fPluginRoot, "resources"), name);
        if (imageFile.exists()) {
            return new LazyIcon(imageFile.getAbsolutePath().replace(File.separatorChar, '/'));
        }
        return null;
    }

    @Override
    public String getResource(String name) {
        return getResource(name, true);
    }

    /**
     * With translate false the root-locale bundles are used; either way the first bundle holding
     * the name wins.
     */
    public String getResource(String name, boolean translate) {
        if (name == null) {
            return null;
        }

        for (ResourceBundle resource : translate ? fResources : fEnglishResources) {
            try {
                return resource.getString(name);
            } catch (MissingResourceException ex) {
                // not in this bundle, try the next one
            }
        }
        return null;
    }

    /**
     * When no reader has the child, it returns the absent result from the outermost reader.
     */
    public XmlReader findChild(String... path) {
        XmlReader result = null;
        for (XmlReader reader : fReaders) {
            result = reader.getChild(path);
            if (result.isPresent()) {
                return result;
            }
        }
        return result;
    }

    /**
     * The fallback is built by casting the top reader to XmlReaderImpl, so the top reader must be
     * of that type.
     */
    public XmlReader findChildWithAttribute(final String tag, final String attribute,
        final String value) {
        final List<XmlReader> children = findChildrenWithAttribute(tag, attribute, value);
        return !children.isEmpty() ? children.get(0) : new XmlReaderImpl(
            (XmlReaderImpl) fReaders.get(0), null);
    }
    
    /**
     * Only a nearest value equal to "true", ignoring case, gives true; a missing attribute gives
     * false.
     */
    public boolean findNearestAttributeFlag(String attributeName) {
        final String attribute = findNearestAttribute(attributeName);
        return attribute != null && attribute.equalsIgnoreCase("true");
    }
    
    public String findNearestAttribute(String attributeName) {
        for (XmlReader reader : fReaders) {
            final String attribute = reader.readAttribute(attributeName);
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Picks the last match, which comes from the outermost reader that has one.
     */
    public XmlReader findBottomChildWithAttribute(final String tag, final String attribute,
        final String value) {
        final List<XmlReader> children = findChildrenWithAttribute(tag, attribute, value);
        return !children.isEmpty() ? children.get(children.size() - 1) : new XmlReaderImpl(
            (XmlReaderImpl) fReaders.get(0), null);
    }


    /**
     * Returns the first match that has any child present, skipping empty ones.
     */
    public XmlReader findTopNonEmptyChildWithAttribute(final String tag, final String attribute,
        final String value) {
        final List<XmlReader> children = findChildrenWithAttribute(tag, attribute, value);
        for (XmlReader child : children) {
            if (child.getChild().isPresent()) {
                return child;
            }
        }

        return new XmlReaderImpl((XmlReaderImpl) fReaders.get(0), null);
    }

    /**
     * Matches from every reader are kept, innermost first, so duplicates across levels remain; a
     * null value never matches.
     */
    public List<XmlReader> findChildrenWithAttribute(final String tag, final String attribute,
        final String value) {
        final List<XmlReader> result = new ArrayList<XmlReader>();
        for (XmlReader reader : fReaders) {
            reader.loop(new XmlLooper() {
                @Override
                public void iterate(XmlReader child) {
                    if (child.readAttribute(attribute) != null
                        && child.readAttribute(attribute).equals(value)) {
                        result.add(child);
                    }
                }
            }, tag);
        }
        return result;
    }

    /**
     * Returns null when no bundle is found, and callers treat that as absent.
     */
    private static ResourceBundle findResourceBundle(final File argFolder, Locale locale,
        final String name) {
        try {
            // The loader serves bundle files straight from argFolder, answering each requested
            // resource with a file URL or null.
            return ResourceBundle.getBundle(name, locale, new ClassLoader() {
                @Override
                protected URL findResource(String resource) {
                    try {
                        // Slashes in a bundle path become dots, so the bundle files sit flat in
                        // the folder.
                        File resourceFile = new File(argFolder, resource.replace('/', '.'));
                        return resourceFile.exists() ? new URL("file", "localhost",
                            resourceFile.getAbsolutePath().replace(File.separatorChar, '/'))
                            : null;
                    } catch (IOException e) {
                        Log.logException(e);
                        return null;
                    }
                }
            });
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * Collects keys from every reader, innermost first, and keeps duplicates.
     */
    public String[] findAllKeys(String tag) {
        final List<String> result = new ArrayList<String>();
        for (XmlReader reader : fReaders) {
            reader.loop(new XmlLooper() {
                @Override
                public void iterate(XmlReader child) {
                    if (child.readAttribute("key") != null) {
                        result.add(child.readAttribute("key"));
                    }
                }
            }, tag);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns a copy so callers cannot reorder or change the stack.
     */
    public List<XmlReader> getReaders() {
        return new ArrayList<XmlReader>(fReaders);
    }

    public List<ResourceBundle> getResources() {
        return new ArrayList<ResourceBundle>(fResources);
    }

    /**
     * Reads only from <pluginRoot>/resources, ignoring product folders, and decodes with the
     * platform default charset.
     */
    public String readResourceFile(final String fileName) {
        final File resourceFile = new File(new File(fPluginRoot, "resources"), fileName);
        if (!resourceFile.exists()) {
            return null;
        }
        InputStream is = null;
        try {
            // The length is cast to int, and the text is returned only when a single read fills
            // the array; otherwise the method returns null.
            final byte[] fileContents = new byte[(int) resourceFile.length()];
            is = new FileInputStream(resourceFile);
            int result = is.read(fileContents);
            if (result == fileContents.length) {
                return new String(fileContents);
            }
        } catch (IOException e) {
            Log.logException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.logException(e);
                }
            }
        }
        return null;
    }
}
