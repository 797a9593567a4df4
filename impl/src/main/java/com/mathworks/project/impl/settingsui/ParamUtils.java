/*
 * Reads optional entries from a Param's infrastructure attribute map and turns them into widget
 * settings: text line and column counts, integer min, max and step, string and enum widget styles,
 * and a semicolon-separated suggestion list. It also builds a text pane whose scroll viewport is
 * sized in character cells, and switches that pane to a named syntax-highlighting language. All
 * integer attributes go through readOptionalIntegerAttribute, which returns a caller-supplied
 * default when the key is absent and throws IllegalArgumentException when the value does not
 * parse. updateSyntax chains getSyntaxLanguage and then getEditorKit, so both must agree on the
 * language instances.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.matlab.api.editor.EditorLanguage;
import com.mathworks.project.impl.model.Param;
import com.mathworks.widgets.SyntaxTextPane;
import com.mathworks.widgets.text.MWKit;
import com.mathworks.widgets.text.cplusplus.CCKit;
import com.mathworks.widgets.text.cplusplus.CKit;
import com.mathworks.widgets.text.cplusplus.CLanguage;
import com.mathworks.widgets.text.cplusplus.CPlusPlusLanguage;
import com.mathworks.widgets.text.java.JavaLanguage;
import com.mathworks.widgets.text.mcode.MKit;
import com.mathworks.widgets.text.mcode.MLanguage;
import com.mathworks.widgets.text.simscape.SimscapeLanguage;
import com.mathworks.widgets.text.tlc.TLCLanguage;
import com.mathworks.widgets.text.verilog.VerilogLanguage;
import com.mathworks.widgets.text.vhdl.VHDLLanguage;
import com.mathworks.widgets.text.xml.XMLLanguage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.text.EditorKit;

/**
 * Additional semantic descriptions for Params of various kinds.
 */
public final class ParamUtils {
    
    /**
     * No instances: every member is a static helper.
     */
    private ParamUtils() {
    }
    
    public static int getStringParamLines(Param param) {
        // Defaults to a single line when the "lines" attribute is absent; "lines" set to "5"
        // yields 5.
        return readOptionalIntegerAttribute(param, "lines", 1);
    }

    public static int getStringParamColumns(Param param) {
        // Defaults to 0 columns, which makes createSyntaxTextPane report a viewport width of 0.
        return readOptionalIntegerAttribute(param, "columns", 0);
    }

    public static StringWidgetStyle getStringWidgetStyle(Param param) {
        final String style = param.getInfrastructureAttributes().get("style");
        // Matching is exact and case-sensitive, so "File-Selector" or an unknown or missing style
        // all fall through to DEFAULT.
        if (style != null && style.equals("file-selector")) {
            return StringWidgetStyle.FILE_SELECTOR;
        } else if (style != null && style.equals("dir-selector")) {
            return StringWidgetStyle.DIR_SELECTOR;
        } else if (style != null && style.equals("suggestion-box")) {
            return StringWidgetStyle.SUGGESTION_BOX;
        } else {
            return StringWidgetStyle.DEFAULT;
        }
    }
    
    public static List<String> getSuggestions(Param param) {
        final String suggestionsAsString = param.getInfrastructureAttributes().get("suggestions");
        final List<String> suggestions = new LinkedList<String>();
        if (suggestionsAsString != null) {
            // StringTokenizer drops empty tokens but trims only afterwards, so "a;;b" gives [a, b]
            // while "a; ;b" gives [a, "", b]. A missing attribute yields an empty list, never
            // null.
            final StringTokenizer tokenizer = new StringTokenizer(suggestionsAsString, ";");
            while (tokenizer.hasMoreTokens()) {
                suggestions.add(tokenizer.nextToken().trim());
            }
        }
        return suggestions;
    }
    
    public static int getIntParamMin(Param param) {
        return readOptionalIntegerAttribute(param, "min", 0);
    }

    public static int getIntParamMax(Param param) {
        // With no "max" attribute the upper bound is Integer.MAX_VALUE, so there is effectively no
        // limit.
        return readOptionalIntegerAttribute(param, "max", Integer.MAX_VALUE);
    }

    public static int getIntParamIncrement(Param param) {
        return readOptionalIntegerAttribute(param, "increment", 1);
    }

    public static EnumWidgetStyle getEnumWidgetStyle(Param param) {
        EnumWidgetStyle style = EnumWidgetStyle.COMBO_BOX;
        final String styleString = param.getInfrastructureAttributes().get("style");
        // A missing or empty style keeps COMBO_BOX as the default.
        if (styleString != null && styleString.length() > 0) {
            // Converts attribute spelling to a constant name, e.g. "foo-bar" becomes "FOO_BAR". A
            // name with no matching constant makes valueOf throw IllegalArgumentException.
            // Locale.ENGLISH keeps the upper-casing independent of the default locale.
            style = EnumWidgetStyle.valueOf(styleString.toUpperCase(Locale.ENGLISH).replace('-', '_'));
        }
        return style;
    }
    
    public static SyntaxTextPane createSyntaxTextPane(final int lines, final int columns) {
        // The anonymous subclass overrides only the viewport size, so a surrounding scroll pane
        // asks for room for the given lines and columns.
        return new SyntaxTextPane() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                final int width;
                final Graphics graphics = getGraphics();
                if (graphics == null) {
                    // Called before been added to the UI; return a sensible default instead.
                    width = (int) super.getPreferredSize().getWidth();
                } else {
                    final FontRenderContext context;
                    try {
                        context = ((Graphics2D) graphics).getFontRenderContext();
                    } finally {
                        // getGraphics hands out a new Graphics object, so it is disposed even if
                        // reading the render context fails.
                        graphics.dispose();
                    }
                    // The cast binds to the glyph width before the multiplication. An "M" that is
                    // 7.8 pixels wide with 10 columns gives 7 * 10 = 70, not 78.
                    width = (int) getFont().getStringBounds("M", context).getWidth() * columns;
                }
                // Height ignores the graphics context, so it is correct even before the pane is
                // displayed.
                final int height = getLineHeight() * lines;
                return new Dimension(width, height);
            }
        };
    }
    
    public static void updateSyntax(SyntaxTextPane editor, String syntaxHighlightingLanguage) {
        final EditorLanguage language = getSyntaxLanguage(syntaxHighlightingLanguage);
        final EditorKit kit = getEditorKit(language);
        // The text is saved first because setContentType installs the new kit and replaces the
        // document, which would drop the current contents. It is restored at the end.
        final String existingText = editor.getText();
        // The kit is registered under the language's MIME type before setContentType asks for that
        // type, so the custom kit is the one chosen.
        editor.registerEditorKit(language.getMimeType(), kit);
        editor.setContentType(language.getMimeType());
        editor.setSyntaxHighlightingEnabled(language, true);
        editor.setShowLineNumbers(false, false);
        editor.setContextMenuEnabled(true, false);
        editor.setShowRightMargin(false, false);
        editor.setText(existingText);
    }
    
    public static EditorLanguage getSyntaxLanguage(String name) {
        // Names compare case-insensitively ("c++" matches "C++"). A null name throws
        // NullPointerException, and any other unmatched name throws IllegalArgumentException.
        if (name.equalsIgnoreCase("C")) {
            return CLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("C++")) {
            return CPlusPlusLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("MATLAB")) {
            return MLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("XML")) {
            return XMLLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("verilog")) {
            return VerilogLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("Java")) {
            return JavaLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("VHDL")) {
            return VHDLLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("Simscape")) {
            return SimscapeLanguage.INSTANCE;
        }
        if (name.equalsIgnoreCase("TLC")) {
            return TLCLanguage.INSTANCE;
        }
        
        throw new IllegalArgumentException("Unrecognized syntax highlighting language: '" + name + "'");
    }
    
    public static EditorKit getEditorKit(final EditorLanguage language) {
        // Compares by identity against the singleton instances from getSyntaxLanguage. C, C++ and
        // MATLAB get dedicated kits; every other language gets a generic MWKit.
        if (language == CLanguage.INSTANCE) {
            return new CKit() {
                @Override
                public String getContentType() {
                    // Each kit reports the same MIME type that updateSyntax registers and selects,
                    // so the content type and the kit stay in step.
                    return CLanguage.INSTANCE.getMimeType();
                }
            };
        }
        if (language == CPlusPlusLanguage.INSTANCE) {
            return new CCKit() {
                @Override
                public String getContentType() {
                    return CPlusPlusLanguage.INSTANCE.getMimeType();
                }
            };
        }
        if (language == MLanguage.INSTANCE) {
            return new MKit() {
                @Override
                public String getContentType() {
                    return MLanguage.INSTANCE.getMimeType();
                }
            };
        }
        return new MWKit() {
            @Override
            public String getContentType() {
                return language.getMimeType();
            }
        };
    }
    
    private static int readOptionalIntegerAttribute(Param param, String name, int defaultValue) {
        final String valueString = param.getInfrastructureAttributes().get(name);
        int value = defaultValue;
        if (valueString != null) {
            try {
                // Any parse failure, e.g. "abc" or "1.5", is reported with a message that names
                // the attribute and the param key.
                value = Integer.parseInt(valueString);
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid value for '" + name + "' attribute on param '" + param.getKey() + "'");
            }
        }
        return value;
    }

}
