/*
 * Signals that a parameter's raw XML value was not accepted; the message embeds the key and the
 * full XML text, and both stay available through the getters.
 */
package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;

public final class InvalidParameterValueException extends Exception {
    private final String fParamKey;
    private final XmlReader fRawValue;
    
    public InvalidParameterValueException(String paramKey, XmlReader rawValue) {
        // rawValue must be non-null, since its XML is read here to build the message.
        super("Invalid value for param '" + paramKey + "': '" + rawValue.getXML() + "'");
        fParamKey = paramKey;
        fRawValue = rawValue;
    }
    
    public String getParamKey() {
        return fParamKey;
    }
    
    public XmlReader getRawValue() {
        return fRawValue;
    }
}
