package com.mathworks.project.impl.plugin;

/**
 * An abstraction for interacting with an arbitrary XPath implementation.
 */
public interface XpathEvaluator<CompiledInputType, CompiledXPathType>
{
    CompiledInputType compileInput(String argInput);
    CompiledXPathType compileXPath(String argXpath);
    /**
     * Takes the results of compileInput and compileXPath, so each can be reused.
     */
    String evaluate(CompiledInputType argInput, CompiledXPathType argXpath);
}
