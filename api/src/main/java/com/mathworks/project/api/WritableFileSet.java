package com.mathworks.project.api;

/**
 * A file set that can be changed.
 */
public interface WritableFileSet extends ReadableFileSet {
}
