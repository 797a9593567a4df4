/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): a kind of value shown with a file, by name. */
package com.mathworks.matlab.api.explorer;

public class FileDecoration<T> {
    private final String fId;

    public FileDecoration(String id) {
        fId = id;
    }

    @Override
    public String toString() {
        return fId;
    }
}
