package com.mathworks.project.impl.model;

import com.mathworks.util.ParameterRunnable;

/**
 * Results go to the callback rather than being returned, and referenced names are exposed through
 * ReferenceSource.
 */
public interface EnumOptionExpression extends ReferenceSource
{
    /**
     * @param input             XML input
     * @param results           the result
     */
    void evaluate(XslInput input, ParameterRunnable<OptionListWithDefault> results);
}
