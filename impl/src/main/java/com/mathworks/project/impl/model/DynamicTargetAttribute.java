package com.mathworks.project.impl.model;

import com.mathworks.project.api.XmlReader;

/**
 * A target attribute whose value is computed from the XSL input of a configuration. The keys it
 * refers to are exposed through ReferenceSource, so values that depend on it can be regenerated.
 */
public interface DynamicTargetAttribute extends ReferenceSource {

    XmlReader evaluate(XslInput input);

    boolean evaluateBoolean(XslInput input);

    String evaluateString(XslInput input);
}
