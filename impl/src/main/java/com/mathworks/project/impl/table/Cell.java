/*
 * Immutable value paired with the row and column index of the cell it came from.
 */
package com.mathworks.project.impl.table;

public class Cell<T>
{
    private final T         fValue;
    private final int       fRowIndex;
    private final int       fColumnIndex;
    
    public Cell( final int rowIndex, final int columnIndex, final T value )
    {
        fRowIndex = rowIndex;
        fColumnIndex = columnIndex;
        fValue = value;
    }
    
    public int getRowIndex()
    {
        return fRowIndex;
    }
    
    public int getColumnIndex()
    {
        return fColumnIndex;
    }
    
    public T getValue()
    {
        return fValue;
    }
}
