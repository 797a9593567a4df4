package com.mathworks.project.impl.model;

import java.util.List;

/**
 * Carries the outcome of a Depfun analysis: error data plus extra result objects, both returned
 * exactly as given, with no copy made.
 */
public class DepfunEvent {
    /**
     * Error information reported when the Depfun analysis can not calculate
     * a proper dependency graph.
     */
    private List<AnalysisErrorData> fErrorData;
    private Object[] fWrappedData;
    
    private DepfunEvent(List<AnalysisErrorData> errorData) {
        this.fErrorData = errorData;
    }
    
    public DepfunEvent(List<AnalysisErrorData> errorData, Object[] wrappedData) {
        this(errorData);
        this.fWrappedData = wrappedData;
    }
    
    public List<AnalysisErrorData> getErrorData() {
        return fErrorData;
    }
    
    public Object[] getObjectData() {
        return fWrappedData;
    }
    
}
