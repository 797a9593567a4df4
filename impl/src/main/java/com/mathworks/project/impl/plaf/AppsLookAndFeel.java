/*
 * Registers the three button painter class names in the UIManager defaults under Project keys,
 * once per class loader. Swing then calls each class's static createUI for components whose UI
 * class ID matches a key. Loading this class runs install.
 */
package com.mathworks.project.impl.plaf;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class AppsLookAndFeel
{
    private static boolean sLookAndFeelIsInstalled = false;

    static
    {
        install();
    }

    private AppsLookAndFeel()
    {

    }

    public static void install()
    {
        if( !sLookAndFeelIsInstalled )
        {
            final UIDefaults defaults = UIManager.getDefaults();
            defaults.put( "Project.AppsPanelButtonUI", AppsPanelButtonUI.class.getName() );
            defaults.put( "Project.AppsFormatButtonUI", AppsFormatButtonUI.class.getName() );
            defaults.put( "Project.AppsPickerButtonUI", AppsPickerButtonUI.class.getName() );
            sLookAndFeelIsInstalled = true;
        }
    }
}
