/*
 * Stand-in for the maker's library: the validator of a ValidatableTextField's text.
 */
package com.mathworks.mwswing.validation;

public interface Validatable {

    Validity validateText(String text);

    Validity getValidityWhenBlank();
}
