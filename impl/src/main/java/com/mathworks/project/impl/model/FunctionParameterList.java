/*
 * Splits a function's parameter names into fixed names and an optional trailing variable-argument
 * name, whose spelling each subclass supplies through getVarargName. The constructor decides from
 * the last name whether a vararg is present and keeps the names before it for index lookup and
 * listing.
 */
package com.mathworks.project.impl.model;

import java.util.LinkedList;
import java.util.List;

public abstract class FunctionParameterList {
    private boolean fHasVararg;
    private int fNumberOfNamedParameters;
    private List<String> fNonVariableParameterNames;

    public FunctionParameterList(List<String> parameterList) {
        fHasVararg = hasVariableArgument(parameterList);
        fNumberOfNamedParameters = parameterList.size();
        int numberOfNonVararg = fNumberOfNamedParameters;
        if (fHasVararg) {
            numberOfNonVararg--;
        }
        // subList gives a view backed by the caller's list; for example, [a, b, varargin] yields 3
        // named parameters and fixed names [a, b].
        fNonVariableParameterNames = parameterList.subList(0, numberOfNonVararg);
    }

    /**
     * Called from the constructor before subclass fields are set, so getVarargName must not depend
     * on instance state; only the last name counts, matched case-insensitively, and an empty list
     * has none.
     */
    private boolean hasVariableArgument(List<String> parameterList) {
        boolean hasVararg = false;
        if (parameterList.size() > 0) {
            int index = parameterList.size() - 1;
            String lastParameterName = parameterList.get(index);
            hasVararg = lastParameterName.equalsIgnoreCase(getVarargName());
        }
        return hasVararg;
    }

    public boolean hasVararg() {
        return fHasVararg;
    }

    public int getNumberOfNamedParameters() {
        return fNumberOfNamedParameters;
    }

    public String getParameterName(int index) {
        String returnName;
        if (index < fNonVariableParameterNames.size()) {
            returnName = fNonVariableParameterNames.get(index);
        } else if (index < fNumberOfNamedParameters && fHasVararg) {
            returnName = getVarargName();
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return returnName;
    }

    public int getNumberOfNonVariableArguments() {
        return fNonVariableParameterNames.size();
    }

    public List<String> getParameterNames() {
        List<String> nameList = new LinkedList<String>(fNonVariableParameterNames);
        if (fHasVararg) {
            nameList.add(getVarargName());
        }
        return nameList;
    }

    abstract public String getVarargName();
}
