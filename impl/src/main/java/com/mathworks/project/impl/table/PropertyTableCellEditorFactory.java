package com.mathworks.project.impl.table;

/** Generates cell editor widgets for a {@link PropertyTable}. */
public interface PropertyTableCellEditorFactory<T>
{
    /**
     * Generates a cell editor widget.
     * @param table table that owns the widget
     * @param rowIndex row index of the target cell
     * @param columnIndex column index of the target cell
     * @param value value of the underlying cell, may be {@code null}
     * @return editor for the cell
     */
    PropertyTableCellEditor<T> createWidget(PropertyTable<T> table, int rowIndex, int columnIndex, T value);
}
