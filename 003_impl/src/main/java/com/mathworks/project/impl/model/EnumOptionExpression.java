package com.mathworks.project.impl.model;

import com.mathworks.util.Converter;
import com.mathworks.util.ParameterRunnable;

/**
 * Results go to the callback rather than being returned, and referenced names are exposed through
 * ReferenceSource.
 */
public interface EnumOptionExpression extends ReferenceSource
{
    /**
     * @param source            the target
     * @param input             XML input
     * @param converter         the converter to apply to each expression
     * @param results           the result
     */
    void evaluate(Target source, XslInput input, final Converter<String, String> converter, ParameterRunnable<OptionListWithDefault> results);

    boolean canEvaluate();
}
