package com.mathworks.project.impl.table;

import javax.swing.JComponent;

/** Widget that enables editing a single cell of a {@code PropertyTable}. */
public interface PropertyTableCellEditor<T>
{
    /**
     * Notify of new data.
     * @param cellValue value of the cell
     * @param text cell text assigned by the column
     */
    void loadData(Object cellValue, String text);

    /** Update the model object associated with the active cell. */
    void commitData();

    /**
     * Returns the component of the editor.
     * @return the editor component
     */
    JComponent getComponent();

    /**
     * Activation of the editor. Called after the editor has become visible in the table.
     */
    void activate();

    /** Release all resources associated with the cell editor. */
    void dispose();
}
