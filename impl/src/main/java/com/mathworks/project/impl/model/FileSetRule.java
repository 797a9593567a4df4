package com.mathworks.project.impl.model;

import com.mathworks.project.impl.util.StringUtils;

import java.io.File;

/**
 * Rules that constitute the fileset definition.
 */
public final class FileSetRule {
    private final String fExpression;
    private boolean fIsDenyRule;

    /**
     * Construct a fileset rule.
     *
     * @param expression name expression for file
     */
    public FileSetRule(final String expression, final boolean isDenyRule) {
        assert expression != null;
        
        fExpression = expression;
        fIsDenyRule = isDenyRule;
    }

    /**
     * Matches the file name only, never the directory part, against the wildcard expression.
     */
    public boolean appliesTo(final File file) {
        return StringUtils.matchesWildcardPattern(file.getName(), fExpression);
    }

    /**
     * Does this rule apply to all files?
     *
     * @return true if '*.*' or '*' was the expression used.
     */
    public boolean appliesToAllFiles() {
        // Only the exact strings * and *.* count; any other expression is not reported here, even
        // if it would accept every name.
        return fExpression.equals("*.*") || fExpression.equals("*");
    }

    /**
     * @return the expression with which this rule was defined.
     */
    public String getExpression() {
        return fExpression;
    }

    public boolean isDenyRule() {
        return fIsDenyRule;
    }
    
    public boolean isAllowRule() {
        return !fIsDenyRule;
    }
}
