/*
 * Describes .prj files to the editor as a product-priority language with its own XML MIME type. It
 * supplies an XML editor kit that reports that MIME type and is not modifiable.
 */
package com.mathworks.project.impl;

import com.mathworks.matlab.api.editor.EditorLanguage;
import com.mathworks.matlab.api.editor.EditorLanguagePriority;
import com.mathworks.widgets.text.xml.XMLKit;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.text.EditorKit;

/**
 * Integration with the generic Editor for editing PRJ XML file case.
 */
public class PRJLanguage implements EditorLanguage {
    public final static String PRJ_MIME_TYPE = "text/xml-PRJ";  //$NON-NLS-1$

    /**
     * Loaded once when the class is initialised. ResourceBundle.getString throws
     * MissingResourceException if the "prj-file-type" key is absent.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.mathworks.project.impl.resources.RES_DeployTool");//$NON-NLS-1$

    /**
     * An exact, case-sensitive match, so "PRJ" does not match.
     */
    public boolean isMatchingExtension(final String extensionWithoutDot) {
        return extensionWithoutDot.equals("prj"); //$NON-NLS-1$
    }

    public List<String> getDefaultExtensions() {
        return Arrays.asList("prj"); //$NON-NLS-1$
    }

    public EditorLanguagePriority getPriority() {
        return EditorLanguagePriority.PRODUCT;
    }

    public String getMimeType() {
        return PRJ_MIME_TYPE;
    }

    public String getName() {
        return "Deployment Project"; //$NON-NLS-1$
    }

    public String getInternalName() {
        return "PRJ"; //$NON-NLS-1$
    }

    public String getDescription() {
        return bundle.getString("prj-file-type");
    }

    public EditorKit createDefaultKit() {
        // The anonymous XMLKit subclass reports the PRJ MIME type instead of the generic XML one,
        // and isModifiable returns false.
        return new XMLKit() {
           @Override
           public String getContentType() {
               return PRJ_MIME_TYPE;
           }

           public boolean isModifiable() {
               return false;
           }
        };
    }
}
