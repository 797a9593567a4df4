/*
 * Shared icons and colors for the project UI. Every icon is loaded once, during class
 * initialization, from one of two classpath resource directories. Several 16 and 24 pixel image
 * pairs are each combined into one IconSet, and their single-size fields stay private, so callers
 * see only the combined icon. Help icons, the entry images and most others are exposed as separate
 * single-size images instead.
 */
package com.mathworks.project.impl;

import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.mwswing.IconSet;
import com.mathworks.project.impl.util.Matlab;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ResourceUtils
{
    private static final String ARCH               = Matlab.arch();
    /**
     * Common icon directory; unlike IMPL_RES_PATH it has no trailing slash, and both strings are
     * passed to getIcon unchanged.
     */
    private static final String RES_PATH           = "/com/mathworks/common/icons/resources";
    /**
     * Directory for this package's own images.
     */
    private static final String IMPL_RES_PATH      = "/com/mathworks/project/impl/resources/";
    /**
     * Public as a single image so it can go straight onto a button, as the list cell renderer
     * does.
     */
    public static final ImageIcon DELETE_SERVER_CONFIG = IconEnumerationUtils.getIcon(RES_PATH, "cancel_15.png");
    private static final ImageIcon NEWICON_16       = IconEnumerationUtils.getIcon(RES_PATH, "new_ts_16.png");
    private static final ImageIcon NEWICON_24       = IconEnumerationUtils.getIcon(RES_PATH, "new_ts_24.png");
    /**
     * Lists the 16-pixel image before the 24-pixel one; OPENICON, SAVEICON, SETTINGSICON and CLOSE
     * follow the same pattern.
     */
    public static final Icon NEWICON              = new IconSet(new Icon[]{NEWICON_16, NEWICON_24});
    
    private static final ImageIcon OPENICON_16      = IconEnumerationUtils.getIcon(RES_PATH, "open_ts_16.png");
    private static final ImageIcon OPENICON_24      = IconEnumerationUtils.getIcon(RES_PATH, "open_ts_24.png");
    public static final Icon OPENICON             = new IconSet(new Icon[]{OPENICON_16, OPENICON_24});

    private static final ImageIcon SAVEICON_16      = IconEnumerationUtils.getIcon(RES_PATH, "save_dirty_ts_16.png");
    private static final ImageIcon SAVEICON_24      = IconEnumerationUtils.getIcon(RES_PATH, "save_dirty_ts_24.png");
    public static final Icon SAVEICON             = new IconSet(new Icon[]{SAVEICON_16, SAVEICON_24});
    
    private static final ImageIcon SETTINGSICON_16  = IconEnumerationUtils.getIcon(RES_PATH, "settings_ts_16.png");
    private static final ImageIcon SETTINGSICON_24  = IconEnumerationUtils.getIcon(RES_PATH, "settings_ts_24.png");
    public static final Icon SETTINGSICON         = new IconSet(new Icon[]{SETTINGSICON_16, SETTINGSICON_24});
    
    /**
     * One image with no size pair, loaded from the package's own directory.
     */
    public static final Icon PACKAGEICON          = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "package_ts.png");
    
    /**
     * Two public sizes kept apart instead of in an IconSet, so callers choose between HELPICON and
     * HELPICON_32 themselves.
     */
    public static final Icon HELPICON             = IconEnumerationUtils.getIcon(RES_PATH, "icon_help.png");
    public static final Icon HELPICON_32          = IconEnumerationUtils.getIcon(RES_PATH, "icon_help_32.png");
    
    private static final ImageIcon CLOSE_16         = IconEnumerationUtils.getIcon(RES_PATH, "close_ts_16.png");
    private static final ImageIcon CLOSE_24         = IconEnumerationUtils.getIcon(RES_PATH, "close_ts_24.png");
    public static final Icon CLOSE                = new IconSet(new Icon[]{CLOSE_16, CLOSE_24});
    
    /**
     * Two variants each of the minus and plus images, loaded from different files in the package
     * directory.
     */
    public static final ImageIcon REMOVEENTRY       = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "minus.png");
    public static final ImageIcon ADDENTRY          = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "plus.png");
    
    public static final ImageIcon TSREMOVEENTRY     = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "minus_ts_16.png");
    public static final ImageIcon TSADDENTRY        = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "plus_ts_16.png");

    public static final ImageIcon COMPILER_ICON     = IconEnumerationUtils.getIcon(RES_PATH, "matlab_compiler_24.png");
    
    public static final ImageIcon WARNING_ICON      = IconEnumerationUtils.getIcon(RES_PATH, "step_warning.png");
    public static final ImageIcon AFFIRMATION_ICON  = IconEnumerationUtils.getIcon(RES_PATH, "step_passed.png");
    public static final ImageIcon INFO_ICON         = IconEnumerationUtils.getIcon(RES_PATH, "dialog_info_16.png");
    
    /**
     * Images for the closed and open states, in a default and a black variant.
     */
    public static final ImageIcon TWIST_CLOSED    = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "twist_closed_16.png");
    public static final ImageIcon TWIST_OPEN      = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "twist_open_16.png");
    public static final ImageIcon TWIST_CLOSED_BLACK    = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "twist_closed_black_16.png");
    public static final ImageIcon TWIST_OPEN_BLACK      = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "twist_open_black_16.png");

    /**
     * 24-pixel status images for passed and failed steps and for warnings.
     */
    public static final ImageIcon STEP_PASSED = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "check_24.png");
    public static final ImageIcon STEP_FAILED = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "x_24.png");
    public static final ImageIcon WARNING_ICO_24 = IconEnumerationUtils.getIcon(IMPL_RES_PATH, "dialog_warning_24.png");
    /**
     * Used by the required-products list renderer beside each entry's text.
     */
    public static final ImageIcon MEMBRANE_16 = IconEnumerationUtils.getIcon(RES_PATH, "membrane_16.png");


    public static final float ERROR_MESG_RATIO = 0.5f;

    /**
     * Light red, a soft background tint for marking errors.
     */
    public static final Color ERROR_COLOR = new Color(255, 200, 200);

    public static final Color APP_BACKGROUND = new Color(240, 240, 241);
    /**
     * Slightly lighter than APP_BACKGROUND; the list renderer uses it for each row's panel.
     */
    public static final Color APP_INNER_BACKGROUND = new Color(248, 248, 246);
    public static final Color FILESET_BACKGROUND = Color.WHITE;
}
