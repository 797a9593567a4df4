/*
 * Stand-in for the maker's library: a file chooser filter: a label and the wildcard patterns ("*.prj") of the files it shows.
 */
package com.mathworks.mwswing;

public interface FilePatternFilter {

    String getDescription();

    String[] getPatterns();
}
