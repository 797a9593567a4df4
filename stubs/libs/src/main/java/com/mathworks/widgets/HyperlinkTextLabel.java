/*
 * Stand-in for the maker's library: a label showing HTML text whose <a href> links call a handler. It is
 * a read-only JEditorPane (HTML kit) with a transparent background, wrapped in a panel, or in a scroll
 * pane when scrollable. Colours and fonts are CSS rules on the pane's document.
 */
package com.mathworks.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

public class HyperlinkTextLabel {

    /** Called with the href of the clicked link. */
    public interface HyperlinkHandler {
        void processHyperlink(String href);
    }

    private static final Color DEFAULT_HYPERLINK_COLOR = new Color(0, 0, 238);

    private final JEditorPane fPane;
    private final JComponent fComponent;
    private final HyperlinkHandler fHandler;
    private final Map<String, Map<String, String>> fRules = new LinkedHashMap<String, Map<String, String>>();
    private String fText;

    /** A scrollable label without link handling, for longer HTML. */
    public HyperlinkTextLabel(String html) {
        this(html, null, true, null, null);
    }

    public HyperlinkTextLabel(String html, HyperlinkHandler handler) {
        this(html, handler, false);
    }

    public HyperlinkTextLabel(String html, HyperlinkHandler handler, boolean scrollable) {
        this(html, handler, scrollable, null, null);
    }

    /**
     * @param innerComponentName name of the inner text pane
     * @param accessibleName plain-text name read out for the label
     */
    public HyperlinkTextLabel(String html, HyperlinkHandler handler, boolean scrollable,
                              String innerComponentName, String accessibleName) {
        fHandler = handler;
        fPane = new JEditorPane();
        fPane.setContentType("text/html");
        fPane.setEditable(false);
        fPane.setOpaque(false);
        fPane.setBorder(null);
        fPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        fPane.setName(innerComponentName);
        if (accessibleName != null) {
            fPane.getAccessibleContext().setAccessibleName(accessibleName);
        }
        fPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && fHandler != null && fPane.isEnabled()) {
                    fHandler.processHyperlink(e.getDescription());
                }
            }
        });
        setRule("a", "color", toCss(getHyperlinkColor()));
        if (scrollable) {
            fComponent = makeScrollPane(fPane);
        } else {
            final JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);
            panel.add(fPane, BorderLayout.CENTER);
            fComponent = panel;
        }
        setText(html);
    }

    public JComponent getComponent() {
        return fComponent;
    }

    /** Wraps the text pane when the label is scrollable. */
    protected JScrollPane makeScrollPane(JComponent content) {
        return new JScrollPane(content);
    }

    public void setText(String html) {
        fText = html;
        refresh();
    }

    public void setFont(Font font) {
        fPane.setFont(font);
    }

    public void setFontColor(Color color) {
        addRule("body", "color", toCss(color));
    }

    public void setHyperlinkColor(Color color) {
        addRule("a", "color", toCss(color));
    }

    /** The link colour used until setHyperlinkColor or a rule for "a" says otherwise. */
    public Color getHyperlinkColor() {
        return DEFAULT_HYPERLINK_COLOR;
    }

    public void setEnabled(boolean enabled) {
        fPane.setEnabled(enabled);
    }

    /** Adds (or replaces) one CSS property of a selector, e.g. ("a", "text-decoration", "none"). */
    public void addRule(String selector, String property, String value) {
        setRule(selector, property, value);
        refresh();
    }

    public void scrollToTop() {
        fPane.setCaretPosition(0);
        fPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    }

    private void setRule(String selector, String property, String value) {
        Map<String, String> properties = fRules.get(selector);
        if (properties == null) {
            properties = new LinkedHashMap<String, String>();
            fRules.put(selector, properties);
        }
        properties.put(property, value);
    }

    /** A fresh document with the current rules, then the text. */
    private void refresh() {
        final HTMLDocument document = (HTMLDocument) fPane.getEditorKit().createDefaultDocument();
        for (Map.Entry<String, Map<String, String>> rule : fRules.entrySet()) {
            final StringBuilder css = new StringBuilder(rule.getKey()).append(" {");
            for (Map.Entry<String, String> property : rule.getValue().entrySet()) {
                css.append(' ').append(property.getKey()).append(": ").append(property.getValue()).append(';');
            }
            document.getStyleSheet().addRule(css.append(" }").toString());
        }
        fPane.setDocument(document);
        fPane.setText(fText);
        fPane.setCaretPosition(0);
        fComponent.revalidate();
        fComponent.repaint();
    }

    private static String toCss(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
