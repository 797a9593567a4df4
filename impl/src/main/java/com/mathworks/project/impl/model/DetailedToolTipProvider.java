package com.mathworks.project.impl.model;

/**
 * Supplies the detailed tool tip of a parameter. A target names the implementing class, which must
 * have a public no-argument constructor.
 */
public interface DetailedToolTipProvider {

    /**
     * Returns the HTML content of the tool tip for the parameter.
     */
    String getContent(Configuration configuration, Param param);
}
