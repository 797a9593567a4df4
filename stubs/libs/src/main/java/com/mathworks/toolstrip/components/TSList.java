/*
 * Stand-in for the maker's library: a toolstrip list (a JList).
 */
package com.mathworks.toolstrip.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class TSList extends JList {

    public TSList(ListModel model) {
        super(model);
    }
}
