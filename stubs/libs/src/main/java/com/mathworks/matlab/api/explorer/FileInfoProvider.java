/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): decorates the entries it applies to. */
package com.mathworks.matlab.api.explorer;

public interface FileInfoProvider {
    boolean isApplicable(FileSystemEntry entry);

    void configureDecorations(FileSystemEntry entry, FileDecorators decorators, FileDecorations decorations);
}
