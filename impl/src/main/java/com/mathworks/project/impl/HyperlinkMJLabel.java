/*
 * Swing label that looks like a hyperlink: colored text and a hand cursor, with the color
 * switching between a normal and a mouseover value as the pointer enters and leaves. Click
 * handlers are MouseAdapters registered as mouse listeners and also kept in a list, so they can be
 * removed together or parked while the label is disabled. Text given to setText has anything
 * shaped like an HTML tag stripped, unless setTextRemoveTags is told to keep it.
 */
package com.mathworks.project.impl;

import com.mathworks.mwswing.MJLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;

public class HyperlinkMJLabel extends MJLabel
{
    /**
     * The hover listener reads both colors on each enter and exit, so a change made by
     * setHyperlinkColors shows on the next mouse movement.
     */
    private Color fNormalHyperlinkColor = new Color(0x205287);
    private Color fMouseoverHyperlinkColor = new Color(0xfc0037);
    private List<MouseAdapter> fClickEvents = new ArrayList<>();
    /**
     * Handlers taken out of service by setEnabled(false); setEnabled(true) registers them again
     * and empties this list.
     */
    private List<MouseAdapter> fDisabledClickEvents = new ArrayList<>();

    public HyperlinkMJLabel(String name)
    {
        super();
        setText(name);
        super.setForeground(fNormalHyperlinkColor);

        final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
        super.setCursor(handCursor);

        super.setBorder(BorderFactory.createEmptyBorder());
        // The hover listener is added directly, not through addClickEvent, so removeAllClickEvents
        // and disabling leave the color change working.
        super.addMouseListener(new MouseAdapter()
            {
                @SuppressWarnings("PMD.SignatureDeclareThrowsException")
                public void mouseEntered(MouseEvent ev)
                {
                    HyperlinkMJLabel.super.setForeground(fMouseoverHyperlinkColor);
                }

                @SuppressWarnings("PMD.SignatureDeclareThrowsException")
                public void mouseExited(MouseEvent ev)
                {
                    HyperlinkMJLabel.super.setForeground(fNormalHyperlinkColor);
                }
            });
        // Lays out and repaints the label again whenever its ancestry changes, for example when it
        // is added to a container.
        super.addHierarchyListener(new HierarchyListener()
            {
                public void hierarchyChanged(HierarchyEvent e)
                {
                    invalidate();
                    validate();
                    repaint();
                }
            });
    }

    public HyperlinkMJLabel(String name, MouseAdapter click)
    {
        this(name);
        addClickEvent(click);
    }

    public HyperlinkMJLabel(String name, MouseAdapter click, String tooltip)
    {
        this(name, click);
        super.setName(tooltip);
    }

    public HyperlinkMJLabel(String name, MouseAdapter click, String tooltip, String extendedTooltip)
    {
        this(name, click, tooltip);
    }

    @Override
    public void setText(String text)
    {
        // Removes every run from '<' to the next '>', so "<b>Open</b>" becomes "Open"; a null text
        // throws NullPointerException.
        super.setText(text.replaceAll("<[^>]*>", ""));
    }
    
    public void setTextRemoveTags(String text, boolean removeTags)
    {
        // With removeTags false the text reaches the label verbatim, so HTML markup survives; with
        // true it goes through the stripping override.
        if (!removeTags) {
            super.setText(text);
        } else {
            setText(text);
        }
    }

    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
        // Disabling parks and unregisters every current handler; a second disable finds the list
        // empty and parks nothing more. Handlers added through addClickEvent while disabled are
        // live at once.
        if (!enable) {
            for (MouseAdapter ml : fClickEvents) {
                fDisabledClickEvents.add(ml);
            }
            removeAllClickEvents();
        } else {
            for (MouseAdapter ml : fDisabledClickEvents) {
                addClickEvent(ml);
            }
            fDisabledClickEvents.clear();
        }
    }

    public void removeAllClickEvents() {
        // Iterates over a copy because removeClickEvent shrinks fClickEvents, which would break
        // iteration over the list itself.
        for (MouseAdapter ml : new LinkedList<MouseAdapter>(fClickEvents)) {
            removeClickEvent(ml);
        }
    }

    public void addClickEvent(MouseAdapter ev) {
        super.addMouseListener(ev);
        fClickEvents.add(ev);
    }

    public void removeClickEvent(MouseAdapter ev) {
        super.removeMouseListener(ev);
        fClickEvents.remove(ev);
    }

    public void formatAsError()
    {
        addUnderline();
        setHyperlinkColors(Color.RED, new Color(255, 96, 26));
    }

    public void setHyperlinkColors(Color defaultColor, Color highlightedColor)
    {
        fNormalHyperlinkColor = defaultColor;
        fMouseoverHyperlinkColor = highlightedColor;
        super.setForeground(fNormalHyperlinkColor);
    }

    public void addUnderline()
    {
        // Adds underline to the current font's attribute map and derives a new font from it, so
        // family, size and style are kept.
        Font font = getFont();
        Map attributes = font.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        setFont(font.deriveFont(attributes));

    }
    
    public void close() {
        // Only handlers that are currently active are unregistered; any that setEnabled(false) has
        // parked stay in fDisabledClickEvents.
        removeAllClickEvents();
    }
    
    public void lineWrap() {
        // Wraps the current text in html tags without stripping, so Swing renders it as HTML and
        // it can wrap; a later setText strips the tags again.
        String text = getText();
        setTextRemoveTags("<html>" + text + "</html>", false);
    }
}
