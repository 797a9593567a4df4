/*
 * Stand-in for the maker's library: the parse tree of a file of the host language, reduced to what is
 * read from it here: its function declarations, each with its name and its input and output arguments
 * (an ignored argument, "~", is a NOT node). Comments (%, %{ ... %} blocks), strings and "..."
 * continuations are understood; the statements in function bodies are not parsed.
 */
package com.mathworks.widgets.text.mcode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MTree {

    public enum NodeType {
        /** A function declaration. */
        FUNCTION,
        /** A name: a function's name or an argument. */
        ID,
        /** An ignored argument, "~". */
        NOT
    }

    public static final class Node {
        private final NodeType fType;
        private final String fText;
        private final Node fFunctionName;
        private final List<Node> fInputs;
        private final List<Node> fOutputs;

        private Node(NodeType type, String text, Node functionName, List<Node> inputs, List<Node> outputs) {
            fType = type;
            fText = text;
            fFunctionName = functionName;
            fInputs = inputs;
            fOutputs = outputs;
        }

        public NodeType getType() {
            return fType;
        }

        /** The source text of the node; for a function, its declaration. */
        public String getText() {
            return fText;
        }

        /** The name of a function; null for other nodes. */
        public Node getFunctionName() {
            return fFunctionName;
        }

        /** The inputs of a function in order; empty for other nodes. */
        public List<Node> getInputArguments() {
            return fInputs;
        }

        /** The outputs of a function in order; empty for other nodes. */
        public List<Node> getOutputArguments() {
            return fOutputs;
        }
    }

    private final List<Node> fNodes = new ArrayList<Node>();
    private boolean fHasCode;

    private MTree() {
    }

    public static MTree parse(File file) throws IOException {
        final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        final MTree tree = new MTree();
        for (String line : codeLines(text)) {
            if (line.trim().length() > 0) {
                tree.fHasCode = true;
                tree.parseDeclaration(line.trim());
            }
        }
        return tree;
    }

    /** True when the file holds no code (nothing but blanks and comments). */
    public boolean isEmpty() {
        return !fHasCode;
    }

    /** The nodes of the given types, in the order of the source (a function before its name and arguments). */
    public List<Node> findAsList(NodeType... types) {
        final List<NodeType> wanted = Arrays.asList(types);
        final List<Node> found = new ArrayList<Node>();
        for (Node node : fNodes) {
            if (wanted.contains(node.getType())) {
                found.add(node);
            }
        }
        return found;
    }

    /** Adds the nodes of the line if it declares a function; a malformed declaration adds nothing. */
    private void parseDeclaration(String line) {
        if (!line.matches("function\\b.*")) {
            return;
        }
        String rest = line.substring("function".length()).trim();
        final int end = firstOutsideBrackets(rest, ";,");
        if (end >= 0) {
            rest = rest.substring(0, end).trim();
        }
        List<String> outputs = Collections.emptyList();
        final int equals = firstOutsideBrackets(rest, "=");
        if (equals >= 0) {
            String left = rest.substring(0, equals).trim();
            rest = rest.substring(equals + 1).trim();
            if (left.startsWith("[")) {
                if (!left.endsWith("]")) {
                    return;
                }
                left = left.substring(1, left.length() - 1);
            }
            outputs = splitArguments(left);
        }
        String name = rest;
        List<String> inputs = Collections.emptyList();
        final int open = rest.indexOf('(');
        if (open >= 0) {
            final int close = rest.lastIndexOf(')');
            if (close < open) {
                return;
            }
            name = rest.substring(0, open).trim();
            inputs = splitArguments(rest.substring(open + 1, close));
        }
        if (!name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")) {
            return;
        }
        final Node nameNode = new Node(NodeType.ID, name, null, Collections.<Node>emptyList(), Collections.<Node>emptyList());
        final List<Node> outputNodes = argumentNodes(outputs);
        final List<Node> inputNodes = argumentNodes(inputs);
        fNodes.add(new Node(NodeType.FUNCTION, line, nameNode, inputNodes, outputNodes));
        fNodes.add(nameNode);
        fNodes.addAll(outputNodes);
        fNodes.addAll(inputNodes);
    }

    private static List<Node> argumentNodes(List<String> names) {
        final List<Node> nodes = new ArrayList<Node>();
        for (String name : names) {
            nodes.add(new Node(name.equals("~") ? NodeType.NOT : NodeType.ID, name, null,
                               Collections.<Node>emptyList(), Collections.<Node>emptyList()));
        }
        return Collections.unmodifiableList(nodes);
    }

    /** Splits an argument list at commas or blanks, e.g. "a, ~ ,b" or "a b". */
    private static List<String> splitArguments(String list) {
        final List<String> names = new ArrayList<String>();
        for (String name : list.trim().split("\\s*,\\s*|\\s+")) {
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names;
    }

    private static int firstOutsideBrackets(String text, String characters) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                depth--;
            } else if (depth == 0 && characters.indexOf(c) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The lines of code: comments and block comments removed, continued lines joined. The text of
     * strings is kept as it is.
     */
    private static List<String> codeLines(String text) {
        final List<String> lines = new ArrayList<String>();
        final StringBuilder pending = new StringBuilder();
        int blockDepth = 0;
        for (String line : text.split("\r\n|\r|\n", -1)) {
            final String trimmed = line.trim();
            if (trimmed.equals("%{")) {
                blockDepth++;
                continue;
            }
            if (blockDepth > 0) {
                if (trimmed.equals("%}")) {
                    blockDepth--;
                }
                continue;
            }
            final StringBuilder code = new StringBuilder();
            final boolean continued = stripComment(line, code);
            pending.append(code);
            if (continued) {
                pending.append(' ');
            } else {
                lines.add(pending.toString());
                pending.setLength(0);
            }
        }
        if (pending.length() > 0) {
            lines.add(pending.toString());
        }
        return lines;
    }

    /** Copies the code of the line before any comment or "..."; returns whether "..." continues it. */
    private static boolean stripComment(String line, StringBuilder code) {
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (quote != 0) {
                code.append(c);
                if (c == quote) {
                    if (i + 1 < line.length() && line.charAt(i + 1) == quote) {
                        code.append(quote);
                        i++;
                    } else {
                        quote = 0;
                    }
                }
            } else if (c == '%') {
                return false;
            } else if (line.startsWith("...", i)) {
                return true;
            } else if (c == '"' || (c == '\'' && !isTransposeContext(code))) {
                quote = c;
                code.append(c);
            } else {
                code.append(c);
            }
        }
        return false;
    }

    /** A quote right after a name, a closing bracket, a dot or another quote is a transpose, not a string. */
    private static boolean isTransposeContext(StringBuilder code) {
        if (code.length() == 0) {
            return false;
        }
        final char previous = code.charAt(code.length() - 1);
        return Character.isLetterOrDigit(previous) || previous == '_' || previous == ')' || previous == ']'
                || previous == '}' || previous == '.' || previous == '\'';
    }
}
