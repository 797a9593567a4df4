/*
 * Immutable pair of the tip's component and the token it points at; a null token makes FormatTip
 * anchor at the text component's preferred width.
 */
package com.mathworks.project.impl.textfield;

import java.awt.Component;

public final class FormatTipContent
{
    private final Component fComponent;
    private final Token fToken;
    
    public FormatTipContent(Component component, Token token)
    {
        fComponent = component;
        fToken = token;
    }
    
    public Component getComponent()
    {
        return fComponent;
    }
    
    public Token getToken()
    {
        return fToken;
    }
}
