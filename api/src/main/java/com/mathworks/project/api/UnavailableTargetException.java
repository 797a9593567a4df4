package com.mathworks.project.api;

/**
 * The target a project belongs to is not available on this system.
 */
public class UnavailableTargetException extends Exception {
    public UnavailableTargetException(String message) {
        super(message);
    }
}
