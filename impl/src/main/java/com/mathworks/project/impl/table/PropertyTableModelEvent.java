/*
 * Carries a row-range change from a PropertyTableModel to its listeners, holding the first and
 * last affected rows and an integer type, for which INSERT, DELETE and UPDATE are defined as 1, -1
 * and 0.
 */
package com.mathworks.project.impl.table;

import java.util.EventObject;

public class PropertyTableModelEvent extends EventObject
{
    public static final int INSERT = 1;
    public static final int DELETE = -1;
    public static final int UPDATE = 0;
    
    private final int fFirstRow;
    private final int fLastRow;
    private final int fType;
    
    /**
     * Row bounds and type are stored as given, without any range or ordering check.
     */
    public PropertyTableModelEvent(PropertyTableModel<?> source, int row1, int row2, int type)
    {
        super(source);
        fFirstRow = row1;
        fLastRow = row2;
        fType = type;
    }
    
    public int getFirstRow()
    {
        return fFirstRow;
    }

    public int getLastRow()
    {
        return fLastRow;
    }
    
    public int getType()
    {
        return fType;
    }

}
