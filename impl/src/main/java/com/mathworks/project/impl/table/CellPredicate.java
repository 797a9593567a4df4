/*
 * Tests a cell by its row and column index and returns true to accept it.
 */
package com.mathworks.project.impl.table;

public interface CellPredicate
{
    public boolean accept( int rowIndex, int columnIndex );
}
