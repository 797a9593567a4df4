/*
 * Input-side parameter list whose variable-argument name is varargin, so a trailing varargin in
 * any letter case marks the inputs as variadic.
 */
package com.mathworks.project.impl.model;

import java.util.List;

public class InputParameterList extends com.mathworks.project.impl.model.FunctionParameterList {
    private static final String VARARGIN_NAME = "varargin";

    public InputParameterList(List<String> parameterList) {
        super(parameterList);
    }

    public String getVarargName() {
        return VARARGIN_NAME;
    }
}
