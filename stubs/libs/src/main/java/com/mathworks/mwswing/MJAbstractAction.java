/*
 * Stand-in for the maker's library: an Action with named accessors over its properties: the name, the
 * tip (short description), the accelerator, the icon that only buttons show, and the name given to the
 * components made for it.
 */
package com.mathworks.mwswing;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public abstract class MJAbstractAction extends AbstractAction {

    private static final String BUTTON_ONLY_ICON = "ButtonOnlyIcon";
    private static final String COMPONENT_NAME = "ComponentName";

    public MJAbstractAction(String name) {
        super(name);
    }

    public MJAbstractAction(String name, Icon icon) {
        super(name, icon);
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    public String getName() {
        return (String) getValue(NAME);
    }

    public void setTip(String tip) {
        putValue(SHORT_DESCRIPTION, tip);
    }

    public String getTip() {
        return (String) getValue(SHORT_DESCRIPTION);
    }

    public void setComponentName(String name) {
        putValue(COMPONENT_NAME, name);
    }

    public String getComponentName() {
        return (String) getValue(COMPONENT_NAME);
    }

    public void setButtonOnlyIcon(Icon icon) {
        putValue(BUTTON_ONLY_ICON, icon);
    }

    public Icon getButtonOnlyIcon() {
        return (Icon) getValue(BUTTON_ONLY_ICON);
    }

    public void setAccelerator(KeyStroke keyStroke) {
        putValue(ACCELERATOR_KEY, keyStroke);
    }
}
