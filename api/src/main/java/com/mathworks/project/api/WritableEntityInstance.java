package com.mathworks.project.api;

/**
 * An entity of a file set, as seen by writers.
 */
public interface WritableEntityInstance extends ReadableEntityInstance {
}
