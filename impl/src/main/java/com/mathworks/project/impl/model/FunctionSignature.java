/*
 * Holds a function's name together with its input and output parameter lists, wrapping the raw
 * name lists in InputParameterList and OutputParameterList so each gets the vararg detection of
 * FunctionParameterList. The name and count getters delegate to those lists.
 */
package com.mathworks.project.impl.model;

import java.util.List;

public class FunctionSignature {
    private String fFunctionName;
    private InputParameterList fInputList;
    private OutputParameterList fOutputList;

    /**
     * Both name lists are parsed once here, when the signature is built.
     */
    public FunctionSignature(String functionName, List<String> inputParameterList, List<String> outputParameterList) {
        fFunctionName = functionName;
        fInputList = new InputParameterList(inputParameterList);
        fOutputList = new OutputParameterList(outputParameterList);
    }

    public FunctionParameterList getInputParameterList() {
        return fInputList;
    }

    public FunctionParameterList getOutputParameterList() {
        return fOutputList;
    }

    public String getFunctionName() {
        return fFunctionName;
    }

    public List<String> getInputParameterNames() {
        return fInputList.getParameterNames();
    }

    public List<String> getOutputParameterNames() {
        return fOutputList.getParameterNames();
    }

    public int getNumberOfNamedOutputs() {
        return fOutputList.getNumberOfNamedParameters();
    }

    public int getNumberOfNamedInputs() {
        return fInputList.getNumberOfNamedParameters();
    }
}
