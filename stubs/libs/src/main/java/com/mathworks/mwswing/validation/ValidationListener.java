/*
 * Stand-in for the maker's library: told when a ValidatableTextField's validity changes.
 */
package com.mathworks.mwswing.validation;

public interface ValidationListener {

    void validityChanged(Validity oldValidity, Validity newValidity);
}
