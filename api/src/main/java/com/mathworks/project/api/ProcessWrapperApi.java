package com.mathworks.project.api;

import java.util.ArrayList;
import java.util.List;

public abstract class ProcessWrapperApi {
    private static Class<? extends ProcessWrapper> sImplementationClass;

    /**
     * Replaces any earlier implementation class.
     */
    public static void setImplementationClass(Class<? extends ProcessWrapper> implementationClass) {
        sImplementationClass = implementationClass;
    }

    /**
     * Splits a command line into words as a shell does: white space separates words, and double
     * quotes group words and are removed, also inside a word ("" gives an empty word).
     */
    public static String[] parse(String commandLine) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        boolean quoted = false;
        for (int i = 0; i < commandLine.length(); i++) {
            char c = commandLine.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (!quoted && Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words.toArray(new String[words.size()]);
    }
}
