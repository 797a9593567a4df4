/*
 * Hook that decides whether a typed character is accepted by a field.
 */
package com.mathworks.project.impl.textfield;

public interface CharacterFilter
{
    boolean accept(FormattedTextField tf, char c);
}
