/*
 * Stand-in for the maker's library: a validation result with the help text that explains it (or null).
 */
package com.mathworks.widgets;

import com.mathworks.mwswing.validation.Validity;

public final class ValidityWithHelp {

    private final Validity fValidity;
    private final String fHelp;

    public ValidityWithHelp(Validity validity) {
        this(validity, null);
    }

    public ValidityWithHelp(Validity validity, String help) {
        fValidity = validity;
        fHelp = help;
    }

    public Validity getValidity() {
        return fValidity;
    }

    public String getHelp() {
        return fHelp;
    }
}
