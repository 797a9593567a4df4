/*
 * Groups actions so they can be enabled or disabled together and checked for whether any of them
 * is enabled. Actions are kept in the order added, and an empty group reports that none is
 * enabled.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJAbstractAction;

import java.util.ArrayList;
import java.util.List;

public class ActionGroup {
    private List<MJAbstractAction> fActions = new ArrayList<MJAbstractAction>();

    public void add(MJAbstractAction action) {
        fActions.add(action);
    }

    /**
     * Stops at the first enabled action, so it returns false only after checking every action.
     */
    public boolean isAnyEnabled() {
        for (MJAbstractAction action : fActions) {
            if (action.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void setEnabled(boolean isEnabled) {
        for (MJAbstractAction action : fActions) {
            action.setEnabled(isEnabled);
        }
    }
}
