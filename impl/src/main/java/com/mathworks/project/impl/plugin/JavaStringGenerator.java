/*
 * Writes Java source holding one String constant per plug-in resource key, so code can refer to
 * keys by constant name. generateForTargets takes the keys of each target in this order: the
 * target's own key, then parameter keys, file set keys, nested entity keys and special file keys.
 * Each key goes through writeConstant, which skips keys already written and emits an optional
 * wrapped doc comment built from the description. generateForAllTargets feeds it every target from
 * PluginManager and derives the package and class name from the output file's path.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.jmi.Matlab;
import com.mathworks.project.impl.model.EntityDefinition;
import com.mathworks.project.impl.model.FileSetDefinition;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.SpecialFile;
import com.mathworks.project.impl.model.Target;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * A tool to generate Java classes containing string constants for all elements of a particular plug-in.
 */
public class JavaStringGenerator {
    private JavaStringGenerator() {
    }

    /**
     * Generate constants for all targets.
     *
     * @param outputFile
     *   The Java class file to write to.
     * @throws IOException
     *   If there is a problem writing the file.
     */
    public static void generateForAllTargets(File outputFile) throws IOException {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(outputFile));
            // The header placed in the generated file records the call that rebuilds it, using the
            // output path relative to the platform root.
            pw.print(generateForTargets(PluginManager.getTargets(), getPackageName(outputFile),
                    getClassName(outputFile),
                    "// To regenerate this file, run this command in the MATLAB Command Window:\r\n//" +
                    JavaStringGenerator.class.getName() + ".generateForAllTargets(java.io.File([matlabroot '" +
                    getRelativeToMatlabRoot(outputFile.getAbsolutePath()) + "']));"));
            pw.close();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Generate a java source code file with constants for each used/defined resource string.
     *
     * @param targets
     *   The target(s) to generate string for.
     * @param packageName
     *   The Java package name to declare for the file.
     * @param className
     *   The Java class name to write out to the file.
     * @return
     *   The entire file contents, as a string.
     */
    public static String generateForTargets(List<Target> targets, String packageName, String className, String header) {

        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        pw.println("/**");
        pw.println(" * Copyright 2009 Example Corp.");
        pw.println(" * $Revision: 1.1.6.1 $");
        pw.println(" */");
        pw.println();

        pw.println("package " + packageName + ";");
        pw.println();

        if (header != null) {
            pw.println(header);
        }

        pw.println("public final class " + className);
        pw.println("{");

        // Shared across all targets and nesting levels, so a key defined in several places yields
        // one constant, described by its first occurrence.
        final Set<String> writtenKeys = new HashSet<String>();
        for (Target t : targets) {
            writeConstant(pw, t.getKey(), t.getName(), writtenKeys);

            for (ParamSet set : t.getParamSets()) {
                for (Param p : set.getParams()) {
                    writeConstant(pw, p.getKey(), p.getDescription(), writtenKeys);
                }
            }

            for (FileSetDefinition fs : t.getFileSets()) {
                writeConstant(pw, fs.getKey(), fs.getDescription(), writtenKeys);

                if (!fs.getRootLevelEntities().isEmpty()) {
                    writeEntityConstantsRecursively(pw, fs.getRootLevelEntities(), writtenKeys);
                }

                for (SpecialFile sf : fs.getSpecialFiles()) {
                    writeConstant(pw, sf.getKey(), sf.getDescription(), writtenKeys);
                }
            }
        }

        pw.println("}");
        pw.close();

        return sw.toString();
    }

    private static void writeEntityConstantsRecursively(PrintWriter pw, List<EntityDefinition> entities,
                                                        Set<String> writtenKeys) {
        for (EntityDefinition entity : entities) {
            writeConstant(pw, entity.getKey(), entity.getName(), writtenKeys);
            // Depth-first: each entity's constant comes before those of its children, at any
            // nesting depth.
            writeEntityConstantsRecursively(pw, entity.getChildren(), writtenKeys);
        }
    }

    private static void writeConstant(PrintWriter pw, String key, String description, Set<String> writtenKeys) {
        // Set.add returns false for a key already present, and that is what suppresses duplicate
        // constants.
        if (writtenKeys.add(key)) {
            String constant = getConstantName(key);
            String comment = formatDescriptionAsComment(description);
            if (comment != null) {
                pw.println(comment);
            }
            // For key "target.name" this prints a declaration of TARGET_NAME whose value is the
            // literal "target.name".
            pw.println("\tpublic static final String " + constant + " = \"" + key + "\";");
            pw.println();
        }
    }

    private static String getPackageName(File output) {
        File parent = output;
        final Stack<String> pathElements = new Stack<String>();
        // Walks upward from the file, pushing each directory name (the .java file itself is
        // skipped), until it reaches a directory named com.
        while (parent != null) {
            if (parent.getName() != null && !parent.getName().toLowerCase(Locale.ENGLISH).endsWith(".java")) {
                pathElements.push(parent.getName());
            }
            if (parent.getName().equals("com")) {
                break;
            }
            parent = parent.getParentFile();
        }

        final StringBuilder sb = new StringBuilder();
        // The stack top is com, so popping gives the package in order: for
        // .../src/com/a/b/Strings.java the names pushed are b, a, com, and the result is
        // "com.a.b".
        if (!pathElements.isEmpty() && pathElements.peek().equals("com")) {
            while (!pathElements.isEmpty()) {
                sb.append(pathElements.pop());
                if (!pathElements.isEmpty()) {
                    sb.append('.');
                }
            }
        } else {
            // Reached when no ancestor is named com, because the loop then climbs all the way to
            // the filesystem root.
            throw new IllegalArgumentException("The output file is not in a Java package location: " + parent);
        }

        return sb.toString();
    }

    private static String getClassName(File output) {
        // Drops the last five characters, the extension, so "Strings.java" gives "Strings".
        return output.getName().substring(0, output.getName().length() - 5);
    }

    private static String getConstantName(String key) {
        // Dots become underscores and every part is uppercased, so "a.b.c" gives "A_B_C"; the
        // tokenizer skips empty parts between consecutive dots.
        final StringTokenizer st = new StringTokenizer(key, ".");
        final StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            sb.append(st.nextToken().toUpperCase(Locale.ENGLISH));
            if (st.hasMoreTokens()) {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    private static String formatDescriptionAsComment(String description) {
        if (description == null) {
            return null;
        }
        // Re-flows the description word by word, so its original line breaks and tab spacing are
        // lost.
        final StringTokenizer stk = new StringTokenizer(description, " \r\n\t");
        final StringBuilder comment = new StringBuilder();
        comment.append("\t/** ");
        int lineLength = 7;
        while (stk.hasMoreTokens()) {
            final String nextWord = stk.nextToken();
            // A word that would push the running length past 120 starts a new line. For example,
            // at length 115 a five-letter word gives 115+5+1=121, so it wraps and the length
            // becomes 7+6=13.
            if (lineLength + nextWord.length() + 1 > 120) {
                comment.append("\r\n\t *  ");
                comment.append(nextWord);
                lineLength = 7;
            } else {
                comment.append(nextWord);
            }
            comment.append(' ');
            lineLength += nextWord.length() + 1;
        }
        comment.append("\r\n\t */");

        return comment.toString();
    }

    private static String getRelativeToMatlabRoot(String absolutePath) {
        final String matlabRoot = Matlab.matlabRoot();
        // Assumes the absolute path begins with the root directory. A leading separator is added
        // to the remainder if it lacks one, which is the form the header's concatenation expects.
        final String relativePath = absolutePath.substring(matlabRoot.length());
        return relativePath.startsWith("\\") || relativePath.startsWith("/") ? relativePath : File.separator +
                                                                                              relativePath;
    }
}
