/*
 * Hook that splits a field's raw text into a list of tokens.
 */
package com.mathworks.project.impl.textfield;

import java.util.List;

public interface FormatTokenizer
{
    List<Token> tokenize(String raw);
}
