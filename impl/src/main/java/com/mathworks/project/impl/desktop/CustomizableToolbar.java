/*
 * Builds the Project window's main toolbar from the project actions, a history combo and an
 * actions button, and lets the user choose which items appear through the desktop's toolbar
 * customization panel. The constructor lowercases the default item keys, assembles a DTToolSet,
 * creates the toolbar from the default layout and registers a registrant with the desktop toolbar
 * registry. Creating that registrant loads any saved layout and applies it through updateToolBars
 * before registration. Each later customization also goes through updateToolBars, which saves the
 * layout and rebuilds the bar. Layouts are kept as XML files in the preferences directory, named
 * after the plugin key, and load falls back to a shared file and then to the default.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.DocumentIcon;
import com.mathworks.mde.desk.MLDesktop;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.mwswing.SimpleDOMParser;
import com.mathworks.mwswing.SimpleElement;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.services.Prefs;
import com.mathworks.util.Log;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.desk.ComponentIcon;
import com.mathworks.widgets.desk.DTToolBarConfiguration;
import com.mathworks.widgets.desk.DTToolBarFactory;
import com.mathworks.widgets.desk.DTToolBarInfo;
import com.mathworks.widgets.desk.DTToolBarRegistry;
import com.mathworks.widgets.desk.DTToolSet;
import com.mathworks.xml.XMLUtils;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * This class represents the main toolbar in the Project GUI. It implements a construct that allows the end-user to customize the toolbar.
 * 
 */
public final class CustomizableToolbar
{
    /**
     * Key of the shared layout file that load reads when no file exists for the specific plugin
     * key.
     */
    static final String NON_PLUGIN_SPECIFIC_KEY = "9b";
    /**
     * Appended to the plugin key when the toolbar requires package support, so such a toolbar
     * keeps a layout file separate from the same plugin's toolbar without it.
     */
    private static final String PACKAGE_SUPPORT_KEY_SUFFIX = "_p";

    /**
     * Tool-set keys of the two built-in components; they are already lowercase, like the action
     * keys, so they can match entries of the lowercased default set.
     */
    public static final String HISTORY_COMPONENT_KEY = "history";
    public static final String ACTION_BUTTON_COMPONENT_KEY = "actions";

    /**
     * Plugin key plus the optional package suffix; it names the layout file used by save and load.
     */
    private final String fPluginKey;
    private final JToolBar fToolBar;
    /**
     * Describes the toolbar to the desktop with its key, title, tool set and default layout; its
     * key also identifies the registrant and the customization panel.
     */
    private final DTToolBarInfo fInfo;

    /**
     * The caller's defaultSet list is changed in place, each entry lowercased, so it must be
     * mutable and the caller sees the new values.
     */
    CustomizableToolbar(final ProjectClient client, final List<ProjectAction> actionList, List<String> defaultSet,
            final JComponent actionButton, final JComponent historyCombo, String pluginKey, final boolean requiresPackage)
    {
        for (int i = 0; i < defaultSet.size(); i++)
        {
            // English-locale lowercasing keeps keys stable under any default locale; action keys
            // are lowercased the same way below so the two can match.
            defaultSet.set(i, defaultSet.get(i).toLowerCase(Locale.ENGLISH));
        }
        fPluginKey = pluginKey + (requiresPackage ? PACKAGE_SUPPORT_KEY_SUFFIX : "");

        // includeLabelOnBar always returns false, so no item shows a text label next to its icon
        // on the bar.
        final DTToolSet toolSet = new DTToolSet()
        {
            @Override
            public boolean includeLabelOnBar(final String aString)
            {
                return false;
            }
        };
        // The history combo is added first, then the actions in list order, then the actions
        // button, which sets the order the tool set offers them.
        toolSet.add(HISTORY_COMPONENT_KEY, BuiltInResources.getString("history.toolbar.label"), historyCombo,
                ComponentIcon.COMBO_BOX.getIcon());

        for (final ProjectAction action : actionList)
        {
            toolSet.add(action.getKey().toLowerCase(Locale.ENGLISH), action);
        }
        toolSet.add(ACTION_BUTTON_COMPONENT_KEY, BuiltInResources.getString("tooltip.actions"), actionButton,
                DocumentIcon.ACTIONS.getIcon());

        // The lowercased default set is both the bar's first layout and the fallback that load
        // returns.
        final DTToolBarConfiguration defaultConfig = new DTToolBarConfiguration(defaultSet);
        fInfo = new DTToolBarInfo("deploytool", BuiltInResources.getString("title"), toolSet, defaultConfig);

        fToolBar = DTToolBarFactory.createToolBar(fInfo, defaultConfig, client.getComponent());
        fToolBar.setBorder(BorderFactory.createEmptyBorder(2, 0, 4, 0));

        // Context menu with a single entry that opens the desktop customization panel for this
        // toolbar's key.
        final MJPopupMenu popup = new MJPopupMenu();
        popup.add(new MJAbstractAction(BuiltInResources.getString("toolbar.popup.customize"))
        {
            public void actionPerformed(final ActionEvent e)
            {
                MLDesktop.getInstance().showToolBarCustomizationPanel(fInfo.getKey());
            }
        });

        final MouseAdapter contextListener = new MouseAdapter()
        {
            @Override
            public void mouseReleased(final MouseEvent e)
            {
                // On Mac the platform popup trigger decides; on other platforms any right-button
                // release shows the menu.
                if (MJUtilities.isMacintoshPopupTrigger(e) || (!PlatformInfo.isMacintosh() && SwingUtilities.isRightMouseButton(e)))
                {
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        // Only the bar itself gets the listener here; updateToolBars also adds it to each child so
        // right-clicks over buttons open the menu too.
        fToolBar.addMouseListener(contextListener);

        MLDesktop.getInstance().getToolBarRegistry().register(fInfo.getKey(), new DTToolBarRegistry.Registrant()
        {
            // Layout last applied; returned when the desktop asks for the current configuration.
            private DTToolBarConfiguration fConfig;
            {
                // Instance initializer: runs while the registrant is built, so the saved or
                // default layout is applied, and written back to the file, before register is
                // called.
                updateToolBars(fInfo.getKey(), load(fInfo.getToolSet(), fInfo.getDefaultConfig(), fPluginKey));
            }

            @Override
            public String getToolBarLabel(final String s)
            {
                return fInfo.getLabel();
            }

            @Override
            public DTToolBarInfo getToolBarInfo(final String s)
            {
                return fInfo;
            }

            @Override
            public DTToolBarConfiguration getToolBarConfiguration(final String s)
            {
                return fConfig;
            }

            @Override
            public void updateToolBars(final String s, final DTToolBarConfiguration dtToolBarConfiguration)
            {
                // Stored before saving, so getToolBarConfiguration reflects the new layout even if
                // writing the file fails, since save only logs errors.
                fConfig = dtToolBarConfiguration;
                save(fConfig, fPluginKey);
                DTToolBarFactory.udpateToolBar(fToolBar, fInfo.getToolSet(), fConfig, client);

                // Removing before adding leaves each child with a single copy of the listener when
                // the same component survives several updates.
                for (int i = 0; i < fToolBar.getComponentCount(); i++)
                {
                    fToolBar.getComponent(i).removeMouseListener(contextListener);
                    fToolBar.getComponent(i).addMouseListener(contextListener);
                }
            }
        });
    }

    /**
     * Only unregisters from the desktop registry; the layout file and the toolbar component are
     * left as they are.
     */
    void dispose()
    {
        MLDesktop.getInstance().getToolBarRegistry().unregister(fInfo.getKey());
    }

    JToolBar getComponent()
    {
        return fToolBar;
    }

    /**
     * Writes the layout as a UTF-8 XML document to deploytool_toolbar_<pluginKey>.xml in the
     * preferences directory, replacing any earlier file. Every exception is logged and swallowed,
     * so callers are never told of a failure.
     */
    static void save(final DTToolBarConfiguration config, final String pluginKey)
    {
        try
        {
            final File propDir = new File(Prefs.getPropertyDirectory());
            final File fileName = new File(propDir, "deploytool_toolbar_" + pluginKey + ".xml");
            final FileOutputStream out = new FileOutputStream(fileName);
            // The stream is closed in the finally block even if building or serializing the
            // document throws.
            try
            {
            final DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = db.newDocument();
            doc.appendChild(config.toXML(doc, null));
            XMLUtils.serializeXML(doc, new OutputStreamWriter(out, "utf-8"), "utf-8");
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            Log.logException(e);
        }
    }

    /**
     * Tries the plugin-specific file, then the shared file, then returns the default; for
     * pluginKey "x_p" it first looks for deploytool_toolbar_x_p.xml. A read or parse error also
     * returns the default, without logging.
     */
    static DTToolBarConfiguration load(DTToolSet toolSet, DTToolBarConfiguration defaultConfig, String pluginKey)
    {
        File propDir = new File(Prefs.getPropertyDirectory());
        File fileName = new File(propDir, "deploytool_toolbar_" + pluginKey + ".xml");
        DTToolBarConfiguration savedConfig = defaultConfig;
        if (!fileName.exists())
        {
            // Fall back to the non-plugin-specific file.
            fileName = new File(propDir, "deploytool_toolbar_" + NON_PLUGIN_SPECIFIC_KEY + ".xml");
        }
        if (fileName.exists())
        {
            try
            {
                FileInputStream in = new FileInputStream(fileName);
                try
                {
                final BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                SimpleDOMParser sdp = new SimpleDOMParser();
                SimpleElement root = sdp.parse(streamReader);
                // The parsed layout is passed through reconcile with the current tool set and the
                // default before it is returned.
                savedConfig = DTToolBarFactory.reconcile(toolSet, new DTToolBarConfiguration(root), defaultConfig);
                }
                finally
                {
                    in.close();
                }
            }
            catch (Exception e2)
            {
                savedConfig = defaultConfig;
            }
        }
        return savedConfig;
    }
}
