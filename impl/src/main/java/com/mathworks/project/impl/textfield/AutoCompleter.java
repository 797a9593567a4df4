/*
 * Hook that maps a proposed token list to suggested completed tokens.
 */
package com.mathworks.project.impl.textfield;

import java.util.List;

public interface AutoCompleter
{
    List<Token> getSuggestedCompletion(List<Token> proposed);
}
