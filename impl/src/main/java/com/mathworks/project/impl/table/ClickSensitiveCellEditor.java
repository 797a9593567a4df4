package com.mathworks.project.impl.table;

import java.awt.Point;

/**
 *  Cell editor that accepts the point of the click that started editing.
 */
public interface ClickSensitiveCellEditor<T> extends PropertyTableCellEditor<T>
{
    public void setInitialClickPoint( Point point );
}
