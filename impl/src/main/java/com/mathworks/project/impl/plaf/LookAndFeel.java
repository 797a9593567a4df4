/*
 * Registers the three project button UI class names in the Swing UI defaults under Project keys,
 * so components reporting those UI class IDs get these UIs through their static createUI methods.
 */
package com.mathworks.project.impl.plaf;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class LookAndFeel {
    
    private static boolean sLookAndFeelIsInstalled = false;
    
    static{
        // Loading the class is enough to register them; later install calls do nothing because of
        // the flag.
        install();
    }
    
    private LookAndFeel() {
        // Prevents construction
    }
    
    /**
     * Registers the project button UI classes in the UI defaults, once.
     */
    public static void install() {
        if (!sLookAndFeelIsInstalled) {
            final UIDefaults uiDefs = UIManager.getDefaults();

            uiDefs.put("Project.PanelButtonUI", PanelButtonUI.class.getName());
            uiDefs.put("Project.FormatButtonUI", FormatButtonUI.class.getName());
            uiDefs.put("Project.PickerButtonUI", PickerButtonUI.class.getName());
            sLookAndFeelIsInstalled = true;
        }
    }
}
