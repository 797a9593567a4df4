/*
 * Immutable pair of an integer type and its text; toString returns the text alone, so a token
 * prints as its text.
 */
package com.mathworks.project.impl.textfield;

public final class Token
{

    private final int fType;
    private final String fText;
    
    public Token(int type, String text)
    {
        fText = text;
        fType = type;
    }
    
    public String getText()
    {
        return fText;
    }
    
    public int getType()
    {
        return fType;
    }
    
    public String toString()
    {
        return fText;
    }
    
}
