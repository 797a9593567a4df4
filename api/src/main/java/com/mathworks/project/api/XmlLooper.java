package com.mathworks.project.api;

/**
 * Callback of XmlReader.loop, called once for each visited element.
 */
public interface XmlLooper {
    void iterate(XmlReader element);
}
