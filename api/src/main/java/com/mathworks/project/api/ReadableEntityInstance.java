package com.mathworks.project.api;

/**
 * An entity of a file set, as seen by readers.
 */
public interface ReadableEntityInstance {
}
