/*
 * Stand-in for the maker's library: a text validator whose result carries a help text.
 */
package com.mathworks.widgets;

public interface ValidatableWithHelp {

    ValidityWithHelp getValidity(String text);

    ValidityWithHelp getValidityWhenBlank();
}
