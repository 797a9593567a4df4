package com.mathworks.project.impl.table;

import com.mathworks.mwswing.MJPopupMenu;

/** Customizes context menus shown for cells in a {@link PropertyTable}. */
public interface PropertyTableContextMenuCustomizer
{
    /** Can change the menu that is shown in the table in response to a mouse click.
     * @param menu customizable menu
     * @param rowIndex index of the row that the menu is meant to apply to
     * @param columnIndex index of the column that the menu is meant to apply to
     */
    void customize(MJPopupMenu menu, int rowIndex, int columnIndex);
}
