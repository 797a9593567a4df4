package com.mathworks.project.api;

import java.util.List;

/**
 * Plugins name implementations by class; they need a public no-argument constructor.
 */
public interface ConfigurationValidator {
    List<ValidationMessage> validate(ReadableConfiguration configuration);
}
