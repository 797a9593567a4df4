/*
 * Stand-in for the maker's library: the outcome of validating a text.
 */
package com.mathworks.mwswing.validation;

public enum Validity {
    VALID,
    WARNING,
    INVALID
}
