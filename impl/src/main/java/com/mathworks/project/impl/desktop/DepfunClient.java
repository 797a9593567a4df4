/*
 * Adds a DepfunAction getter and a cancel operation to ProjectClient.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.project.impl.plugin.DepfunAction;

public interface DepfunClient extends ProjectClient
{
    DepfunAction getDepfunAction();

    void cancel();
}
