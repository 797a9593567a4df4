/*
 * Parameter list for function outputs, whose variable-length argument name is "varargout";
 * everything else comes from FunctionParameterList.
 */
package com.mathworks.project.impl.model;

import java.util.List;

public class OutputParameterList extends FunctionParameterList {
    private static final String VARARGOUT_NAME = "varargout";

    public OutputParameterList(List<String> parametersList) {
        super(parametersList);
    }

    @Override
    public String getVarargName() {
        return VARARGOUT_NAME;
    }
}
