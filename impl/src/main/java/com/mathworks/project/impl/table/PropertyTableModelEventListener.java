/*
 * Callback interface through which PropertyTableModelEvent changes reach their observers.
 */
package com.mathworks.project.impl.table;

public interface PropertyTableModelEventListener
{
    public void tableChanged(PropertyTableModelEvent event);
}
