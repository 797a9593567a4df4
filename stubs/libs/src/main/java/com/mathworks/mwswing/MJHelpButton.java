/*
 * Stand-in for the maker's library: a button labelled "Help"; its users add the action.
 */
package com.mathworks.mwswing;

public class MJHelpButton extends MJButton {

    public MJHelpButton() {
        super(MJUtilities.intlString("button.help"));
    }
}
