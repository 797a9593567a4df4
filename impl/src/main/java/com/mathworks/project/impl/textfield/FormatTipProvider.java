/*
 * Supplies tip content for a field; null makes FormatTip close the tip.
 */
package com.mathworks.project.impl.textfield;

public interface FormatTipProvider
{
    FormatTipContent getTipComponent(FormattedTextField field);
}
