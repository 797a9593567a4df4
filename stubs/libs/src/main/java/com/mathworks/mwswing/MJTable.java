/*
 * Stand-in for the maker's library: a JTable whose own drag gesture can be turned on and off.
 */
package com.mathworks.mwswing;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class MJTable extends JTable {

    public MJTable() {
    }

    public MJTable(TableModel model) {
        super(model);
    }

    public void enableDragHandling(boolean enable) {
        setDragEnabled(enable);
    }
}
