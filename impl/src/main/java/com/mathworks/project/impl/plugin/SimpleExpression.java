/*
 * Compiles a small expression language into a postfix token list and evaluates it against a
 * caller-supplied XPATH evaluator. tokenize splits the text into operators, quoted literals,
 * ${...} XPATH fragments and bare words, and inserts a DUMMY operand before each unary operator.
 * The private compile then recursively splits the token range at the lowest-precedence top-level
 * operator, emitting left operand, right operand and then the operator. evaluate runs the postfix
 * list over a Stack<String>, so every operand and result is a string. XPATH source is compiled
 * through the evaluator only when a token is first evaluated, and the result is cached on the
 * token.
 */
package com.mathworks.project.impl.plugin;

import com.mathworks.util.ReturnRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Represents a simple expression language that embeds XPATH.
 * 
 * The language itself is not valid XPATH.
 */
public final class SimpleExpression {
    
    /**
     * A single token of an expression. XPATH tokens compile their XPATH
     * lazily, on first use.
     */
    private static class Token {
        /**
         * Cached result of compiling the XPATH; it stays null until getCompiledXpath first runs
         * the lazy compiler.
         */
        private Object fCompiledXpath;
        /**
         * Deferred XPATH compilation built by tokenize; it is null for every token that is not
         * XPATH, so getCompiledXpath returns null for those tokens.
         */
        private ReturnRunnable<?> fLazyCompiledXpath;
        private final String fText; // For literals, the user-provided text. For XPATH, the XPATH source text.
        private final TokenType fType;

        Token(TokenType type, String text) {
            this(type, text, null);
        }
        
        Token(TokenType type, String text, ReturnRunnable<?> compiledXpath) {
            super();
            fText = text;
            fType = type;
            fLazyCompiledXpath = compiledXpath;
        }
        
        /**
         * Synchronized so that a compiled expression shared between threads runs the compiler at
         * most once per token; later calls return the cached object.
         */
        synchronized Object getCompiledXpath() {
            if (fCompiledXpath == null && fLazyCompiledXpath != null) {
                fCompiledXpath = fLazyCompiledXpath.run();  // Only compile XPATH when actually needed.
                // Dropping the runnable means a null result from compileXPath is not retried;
                // later calls keep returning null.
                fLazyCompiledXpath = null;
            }
            return fCompiledXpath;
        }
        
        String getText() {
            return fText;
        }
        
        TokenType getType() {
            return fType;
        }
        
    }
            
    
    /**
     * All supported tokens.
     * 
     * Note that whitespace is required between word operators (such as "and")
     * and their operands. Also, AND takes priority over OR; with the same results,
     * this priority could be implemented by adding parentheses. This should eliminate
     * any ambiguity, as long as the user-specified operators and operands are separated
     * by space or by symbolic operators.
     */
    private static enum TokenType {
        /**
         * Precedence -1 keeps DUMMY from ever being chosen as a split point; it only fills the
         * left operand slot that compile expects before a unary operator.
         */
        DUMMY                   (""         ,-1 ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                // Placeholder operand for unary operators; contributes nothing
            }
        },
        XPATH                   ("${",      "}") {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                // The compiled object is cast unchecked to the evaluator's type; the evaluator's
                // string result becomes the operand.
                evalStack.push(xpathEvaluator.evaluate(input, (CompiledXPathType) token.getCompiledXpath()));
            }
        },
        /**
         * tokenize tries token types in declaration order and takes the first match, so "!=" has
         * to be declared before "!" to avoid being read as NOT followed by "=".
         */
        NOT_EQUALS              ("!=",      0  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                // The right operand is on top of the stack, so it is popped before the left one.
                final String right = evalStack.pop();
                evalStack.push(Boolean.toString(!evalStack.pop().equals(right)));
            }
        },
        /**
         * NOT has the highest precedence, so it is split last and binds tightest; because it is
         * unary, tokenize inserts a DUMMY token before it, and only one value is popped.
         */
        NOT                     ("!",       100, true) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so an operand
                // such as "yes" or "1" negates to "true".
                evalStack.push(Boolean.toString(!Boolean.parseBoolean(evalStack.pop())));
            }
        },
        /**
         * Parentheses carry precedence -1 so they are never split points; compile only uses them
         * to track depth and strips a fully enclosing pair.
         */
        OPEN_PAREN              ("(",       -1 ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                throw new UnsupportedOperationException("Parentheses should not be left in compiled expressions.");
            }
        },
        CLOSE_PAREN             (")",       -1 ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                throw new UnsupportedOperationException("Parentheses should not be left in compiled expressions.");
            }
        },
        /**
         * Declared with "/" as both open and close sentinel and with greedy set; evaluate passes
         * the raw token text, not a compiled object, to the XPATH evaluator.
         */
        PATTERN_BINDER          ("/",       "/", true) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                evalStack.push(xpathEvaluator.evaluate(input, (CompiledXPathType) token.getText()));
            }
        },
        /**
         * Precedence 1, the same as OR and PLUS. The left operand is the text and the right
         * operand the pattern; for example "xaay" with '/a+/b/' gives body "a+/b", separator 2,
         * and replaceAll("a+", "b") returns "xby".
         */
        REPLACE                 ("->",      1  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                // Right operand has the form /regex/replacement/
                final String pattern = evalStack.pop();
                final String text = evalStack.pop();
                // Drops the first and last character of the pattern, so a pattern shorter than two
                // characters or one without an inner '/' throws.
                final String body = pattern.substring(1, pattern.length() - 1);
                final int separator = body.indexOf('/');
                evalStack.push(text.replaceAll(body.substring(0, separator), body.substring(separator + 1)));
            }
        },
        /**
         * Exact string comparison with the lowest precedence 0, so "2 + 3 = 5" splits at "=" and
         * compares "5" with "5"; "1" and "01" are not equal.
         */
        EQUALS                  ("=",       0  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                final String right = evalStack.pop();
                evalStack.push(Boolean.toString(evalStack.pop().equals(right)));
            }
        },
        /**
         * Precedence 2 is higher than OR's 1, so "a or b and c" is split at "or" and the AND
         * groups b and c.
         */
        AND                     ("and",     2  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                // Both operands were already pushed by the earlier postfix tokens, so there is no
                // short-circuiting; any XPATH on the right has been evaluated regardless.
                final boolean right = Boolean.parseBoolean(evalStack.pop());
                evalStack.push(Boolean.toString(Boolean.parseBoolean(evalStack.pop()) && right));
            }
        },
        OR                      ("or",      1  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                final boolean right = Boolean.parseBoolean(evalStack.pop());
                evalStack.push(Boolean.toString(Boolean.parseBoolean(evalStack.pop()) || right));
            }
        },
        /**
         * The symbolic forms share the word forms' precedence and evaluation, but need no
         * surrounding whitespace because they contain no letters or digits.
         */
        SYMBOLIC_AND            ("&&",      2  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                AND.evaluate(token, evalStack, xpathEvaluator, input);
            }
        },
        SYMBOLIC_OR             ("||",      1  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                OR.evaluate(token, evalStack, xpathEvaluator, input);
            }
        },
        /**
         * Adds when both operands parse as int, otherwise concatenates: "2" + "3" gives "5", "2" +
         * "x" gives "2x", and "1 + 2 + x" gives "3x".
         */
        PLUS                    ("+",       1  ) {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                final String right = evalStack.pop();
                final String left = evalStack.pop();
                boolean leftIsInt = false;
                int leftValue = 0;
                try {
                    leftValue = Integer.parseInt(left);
                    leftIsInt = true;
                } catch (NumberFormatException e) {
                    // Not an integer; fall back to concatenation
                }
                boolean rightIsInt = false;
                int rightValue = 0;
                // The right operand is only parsed when the left one is an integer, since
                // concatenation is chosen as soon as either fails.
                if (leftIsInt) {
                    try {
                        rightValue = Integer.parseInt(right);
                        rightIsInt = true;
                    } catch (NumberFormatException e) {
                        // Not an integer; fall back to concatenation
                    }
                }
                if (leftIsInt && rightIsInt) {
                    // int addition wraps on overflow; a value outside the int range fails parseInt
                    // instead, so "3000000000" + "1" concatenates to "30000000001".
                    evalStack.push(Integer.toString(leftValue + rightValue));
                } else {
                    // Concatenation keeps left-then-right order because the right operand was
                    // popped first.
                    evalStack.push(left + right);
                }
            }
        },
        /**
         * Single-quoted text becomes a LITERAL holding the text between the quotes, inner
         * whitespace included; unquoted words become LITERALs through flushLiteral.
         */
        LITERAL                 ("'",       "'") {
            @Override
            <CompiledInputType, CompiledXPathType> void evaluate(
                    Token token, Stack<String> evalStack,
                    XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                    CompiledInputType input) {
                evalStack.push(token.getText());
            }
        };
        
        private final boolean fUnary;
        private final boolean fGreedy;
        /**
         * Operators have a static form and null sentinels; delimited types (XPATH, PATTERN_BINDER,
         * LITERAL) have sentinels and a null static form, which is how tokenize tells them apart.
         */
        private final String fStaticForm, fOpenSentinel, fCloseSentinel;
        /**
         * Lower values bind looser because compile splits at the lowest value first; -1 marks
         * tokens that are never split points.
         */
        private final int fOperatorPrecedence;
        private final boolean fRequiresSurroundingWhitespace;
        
        /**
         * Constructor for operators and parentheses matched by their exact static form.
         */
        TokenType(String staticForm, int operatorPrecedence) {
            this(staticForm, operatorPrecedence, false);
        }

        TokenType(String staticForm, int operatorPrecedence, boolean unary) {
            fUnary = unary;
            fStaticForm = staticForm;
            fOpenSentinel = null;
            fCloseSentinel = null;
            fGreedy = false;
            fOperatorPrecedence = operatorPrecedence;
            // Forms containing a letter or digit ("and", "or") must stand alone between
            // whitespace, so "brand" or "andy" are not split into operators.
            fRequiresSurroundingWhitespace = !isSymbolic(staticForm);
        }

        /**
         * Constructor for tokens delimited by an open and a close sentinel, whose inner text
         * becomes the token text.
         */
        TokenType(String openSentinel, String closeSentinel) {
            this(openSentinel, closeSentinel, false);
        }

        TokenType(String openSentinel, String closeSentinel, boolean greedy) {
            fGreedy = greedy;
            fUnary = false;
            fOpenSentinel = openSentinel;
            fCloseSentinel = closeSentinel;
            fStaticForm = null;
            // Delimited tokens are operands, so precedence -1 keeps compile from splitting at
            // them.
            fOperatorPrecedence = -1;
            fRequiresSurroundingWhitespace = false;
        }

        boolean isGreedy() {
            return fGreedy;
        }
        
        boolean isUnary() {
            return fUnary;
        }
        
        int getOperatorPrecedence() {
            return fOperatorPrecedence;
        }
        
        boolean requiresSurroundingWhitespace() {
            return fRequiresSurroundingWhitespace;
        }
        
        String getStaticForm() {
            return fStaticForm;
        }
        
        String getOpenSentinel() {
            return fOpenSentinel;
        }
        
        String getCloseSentinel() {
            return fCloseSentinel;
        }
        
        /**
         * A form is symbolic when none of its characters is a letter or digit; the empty form
         * counts as symbolic.
         */
        private static boolean isSymbolic(String form) {
            for (int i = 0; i < form.length(); ++i) {
                if (Character.isLetter(form.charAt(i))
                        || Character.isDigit(form.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Each type pops its operands from and pushes its result onto evalStack; parentheses throw
         * because compile never emits them.
         */
        abstract <CompiledInputType, CompiledXPathType> void evaluate(
                Token token, Stack<String> evalStack,
                XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
                CompiledInputType input);
        
    }
    
    /**
     * Tokens in postfix order, as produced by the private compile; evaluate walks them front to
     * back.
     */
    private final List<Token> fCompiledTokens;
    
    private SimpleExpression(List<Token> compiledTokens) {
        super();
        fCompiledTokens = new ArrayList<Token>(compiledTokens);
    }
    
    /**
     * Precompiles the expression so that it can be repeatedly evaluated without
     * having to recompile it.
     */
    public static <CompiledInputType, CompiledXPathType> SimpleExpression compile(
            String expr,
            XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator){
        final Token[] tokens = tokenize(expr, xpathEvaluator);
        final List<Token> compiledTokens = new ArrayList<Token>();
        // The range is inclusive, so an empty expression gives end -1 and compiles to no tokens.
        compile(compiledTokens, expr, tokens, 0, tokens.length - 1);
        return new SimpleExpression(compiledTokens);
    }
    
    /**
     * Evaluates the expression, using an XPATH evaluator and an XML element as a scoping input.
     * 
     * @param input
     *            this will be passed to the XPATH evaluator as the scoping
     *            input (i.e., the node from which to start searching for the
     *            indicated XPATH).
     */
    public <CompiledInputType, CompiledXPathType> String evaluate(
            XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
            CompiledInputType input) {
        // A fresh stack per call keeps evaluate free of shared mutable state apart from each
        // token's lazily compiled XPATH.
        final Stack<String> evalStack = new Stack<String>();
        for (Token token : fCompiledTokens) {
            token.getType().evaluate(token, evalStack, xpathEvaluator, input);
        }
        // Only an expression with no tokens, or one holding only DUMMY, leaves the stack empty;
        // the result is then "".
        if (evalStack.empty()) {
            return "";
        } else {
            return evalStack.pop();
        }
    }
    
    /**
     * Static convenience function for simply compiling and evaluating an expression.
     */
    public static <CompiledInputType, CompiledXPathType> String evaluate(
            String expr,
            XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator,
            CompiledInputType input) {
        return compile(expr, xpathEvaluator).evaluate(xpathEvaluator, input);
    }
    

    /**
     * Compiles tokens[begin..end] into postfix order by recursively splitting
     * at the lowest-precedence operator outside of parentheses.
     */
    private static void compile(
            List<Token> compiledTokens,
            String expr,
            Token[] tokens,
            int begin,
            int end) {
        // Empty ranges occur for an empty expression and for the empty left side of a DUMMY-less
        // split; they add nothing.
        if (end < begin || tokens.length == 0 || begin >= tokens.length
                || begin < 0 || end < 0 || end >= tokens.length) {
            return; // Empty or out-of-range sub-expression
        } else if (begin == end) {
            // Base case
            compiledTokens.add(tokens[begin]);
        } else {
            // Scan for lowest precedence operator (i.e., search top-level expression)
            int depth = 0;
            // -1 together with minPrecedenceIndex -1 means no operator has been seen yet at depth
            // 0.
            int minPrecedence = -1;
            int minPrecedenceIndex = -1;
            
            for (int i = begin; i <= end; ++i) {
                if (tokens[i].getType() == TokenType.OPEN_PAREN) {
                    ++depth;
                } else if (tokens[i].getType() == TokenType.CLOSE_PAREN) {
                    --depth;
                } else if (depth == 0) {
                    final int candidatePrecedence = tokens[i].getType().getOperatorPrecedence();
                    // Using <= keeps the rightmost of equally low operators, which makes them
                    // left-associative: "a + b + c" splits at the second "+" and compiles to a b +
                    // c +.
                    if (tokens[i].getType().getOperatorPrecedence() >= 0
                            && (minPrecedenceIndex < 0
                                    || candidatePrecedence <= minPrecedence)) {
                        minPrecedence = candidatePrecedence;
                        minPrecedenceIndex = i;
                    }
                }
            }
            
            // With no top-level operator the range is either a single parenthesised group, which
            // is unwrapped, or adjacent operands with nothing between them, which is rejected.
            if (minPrecedenceIndex < 0) {
                if (tokens[begin].getType() == TokenType.OPEN_PAREN
                        && tokens[end].getType() == TokenType.CLOSE_PAREN) {
                    // The whole sub-expression is enclosed in parentheses
                    compile(compiledTokens, expr, tokens, begin + 1, end - 1);
                    return;
                }
                // No valid operator
                throw new IllegalArgumentException(
                        "Invalid simple expression (an operator appears to be missing): "
                                + expr);
            }
            
            // Emitting left, then right, then the operator yields postfix order, which evaluate
            // relies on to pop the right operand first.
            compile(compiledTokens, expr, tokens, begin, minPrecedenceIndex - 1);
            compile(compiledTokens, expr, tokens, minPrecedenceIndex + 1, end);
            compiledTokens.add(tokens[minPrecedenceIndex]);
        }
    }
    
    /**
     * Because we don't actually want to evaluate the XPATH while tokenizing
     * the input, mark it as a runnable so that it can be compiled at a later time.
     * 
     * @return a list of all tokens in the given expression.
     */
    private static <CompiledInputType, CompiledXPathType> Token[] tokenize(
            String expr,
            final XpathEvaluator<CompiledInputType, CompiledXPathType> xpathEvaluator) {
        // buff collects characters of an unquoted word until whitespace, an operator or a
        // delimited token ends it.
        StringBuilder buff = new StringBuilder();
        List<Token> tokenized = new ArrayList<Token>();
        char[] chars = expr.toCharArray();
        
        scan_expression:
        for (int i = 0; i <= chars.length; ++i) {
            // Running one index past the end lets the final bare word be flushed like one followed
            // by whitespace.
            if (i == chars.length || Character.isWhitespace(chars[i])) {
                flushLiteral(buff, tokenized);
            } else {
                // Types are tried in declaration order and the first match wins, so
                // multi-character forms such as "!=", "->", "&&" and "||" must precede any shorter
                // form they start with.
                for (final TokenType type : TokenType.values()) {
                    if (type != TokenType.DUMMY) {
                        final String staticForm = type.getStaticForm();
                        if (staticForm != null) {
                            if (matchForm(chars, i, buff,
                                    type.requiresSurroundingWhitespace(),
                                    staticForm)) {
                                flushLiteral(buff, tokenized);
                                // The DUMMY gives a unary operator a left operand so the binary
                                // split in compile still works.
                                if (type.isUnary()) {
                                    tokenized.add(new Token(TokenType.DUMMY, ""));
                                }
                                tokenized.add(new Token(type, staticForm));
                                // Skips the rest of the matched form; the loop's ++i then moves
                                // past its last character.
                                i += (staticForm.length() - 1);
                                continue scan_expression;
                            }
                        } else {
                            final String openSentinel = type.getOpenSentinel();
                            final String closeSentinel = type.getCloseSentinel();
                            final String text = getTextIfSentinelsPresent(
                                    chars,
                                    i,
                                    buff,
                                    openSentinel,
                                    closeSentinel,
                                    type.isGreedy());
                            if (text != null) {
                                flushLiteral(buff, tokenized);
                                // Only XPATH tokens get a deferred compiler; capturing text lets
                                // compilation happen on first evaluation rather than during
                                // tokenizing.
                                if (type == TokenType.XPATH) {
                                    final ReturnRunnable<CompiledXPathType> lazyXpath = new ReturnRunnable<CompiledXPathType>() {
                                        public CompiledXPathType run() {
                                            return xpathEvaluator.compileXPath(text);
                                        }
                                    };
                                    tokenized.add(new Token(type, text, lazyXpath));
                                } else {
                                    tokenized.add(new Token(type, text));
                                }
                                // Skips the sentinels and the inner text: "${a}" at i = 0 advances
                                // i by 1 + 2 + 1 - 1 = 3, and ++i moves to index 4, just past "}".
                                i += (text.length()
                                        + openSentinel.length()
                                        + closeSentinel.length() - 1);
                                continue scan_expression;
                            }
                        }
                    }
                }
                
                // A character that starts no token becomes part of the current bare word.
                buff.append(chars[i]);
            }
        }
        
        return tokenized.toArray(new Token[tokenized.size()]);
    }
    
    // Used to push any buffered string literals into the token list.
    private static void flushLiteral(StringBuilder buff, List<Token> tokenized) {
        // Whitespace-only buffers produce no token; other words are stored trimmed as LITERAL.
        if (buff.toString().trim().length() > 0) {
            tokenized.add(new Token(TokenType.LITERAL, buff.toString().trim()));
        }
        buff.setLength(0);
    }
    
    // Convenience test operation for each operator
    private static boolean matchForm(
            char[] chars,
            int pos,
            StringBuilder buff,
            boolean requiresSurroundingWhitespace,
            String toMatch){
        // When whitespace is required, a match is only allowed if no word is buffered and the form
        // is followed by the end or by whitespace.
        if (!requiresSurroundingWhitespace
                || (buff.toString().trim().length() <= 0
                    && (pos + toMatch.length() >= chars.length
                    || Character.isWhitespace(chars[pos + toMatch.length()])))) {
            // The form must fit in the remaining characters before each character is compared.
            if (chars.length - pos >= toMatch.length()) {
                for (int i = 0; i < toMatch.length(); ++i) {
                    if (chars[pos + i] != toMatch.charAt(i)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    // Convenience test operation for finding text enclosed by an open and a close sentinel
    private static String getTextIfSentinelsPresent(
            char[] chars,
            int pos,
            StringBuilder buff,
            String openSentinel,
            String closeSentinel,
            boolean greedy) {
        // buff is passed with whitespace checks disabled, so the sentinels match wherever they
        // occur.
        if (matchForm(chars, pos, buff, false, openSentinel)) {
            pos = pos + openSentinel.length();
            int scanBack = pos;
            final StringBuilder textBuff = new StringBuilder();
            for (int i = pos; i <= chars.length; ++i) {
                // An open sentinel without a matching close yields null, so its characters fall
                // back into the current bare word.
                if (i == chars.length) {
                    return null; // Reached the end of the input without a result
                } else if (matchForm(chars, i, buff, false, closeSentinel)){
                    // In greedy mode the text length before each close sentinel is recorded and
                    // scanning continues.
                    if (greedy) {
                        scanBack = textBuff.toString().length();
                    } else {
                        // Non-greedy types end at the first close sentinel, so "'a'b'" yields the
                        // literal "a".
                        return textBuff.toString();
                    }
                }
                textBuff.append(chars[i]);
            }
            // Trim back to the last close sentinel found
            textBuff.setLength(scanBack);
            return textBuff.toString();
        } else {
            return null;
        }
    }
    
}
