/*
 * Paints a formatted text field token by token and returns each token's on-screen box, keyed by
 * token. One paint call fills the background, draws the prompt when the text is empty, and fills
 * the field's selection rectangle. It then walks the tokens left to right, advancing a shared x
 * position and a character index so drawWithSelection can colour the selected characters. Finally
 * it places the caret from the boxes it just built. Subclasses change the look through hasBorder
 * and isPromptChar, which here both return false.
 */
package com.mathworks.project.impl.textfield;

import com.mathworks.mwswing.ColorUtils;
import com.mathworks.services.ColorPrefs;
import com.mathworks.util.Holder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.UIManager;

public class DefaultFormattedTextFieldPainter implements FormattedTextFieldPainter
{
    /**
     * Each returned rectangle starts at y 0 and is one font height tall; a bordered token's box
     * includes its padding, so the map matches the space the outline covers.
     */
    public Map<Token, Rectangle> paint(FormattedTextField field, Graphics2D g)
    {   
        Map<Token, Rectangle> tokenMap = new HashMap<Token, Rectangle>();
        
        final Component component = field.getTextComponent();
        int x = 1;
        // Baseline that roughly centres the text vertically, e.g. height 20 and ascent 12 give y
        // 10 + 6 = 16.
        final int y = (component.getHeight() / 2) + (g.getFontMetrics().getAscent() / 2);
        // Non-editable fields draw their text in a fixed grey instead of the preferred text
        // colour.
        final Color fColor = field.isEditable() ? ColorPrefs.getTextColor() : new Color(0xaaaaaa);
        g.setColor(UIManager.getColor("TextField.background")); g.fillRect(0, 0, component.getWidth(), component.getHeight());
        g.setFont(component.getFont());
        
        if (field.getText().length() == 0)
        {
            String prompt = field.getPrompt();
            if (prompt != null)
            {
                g.setColor(new Color(100, 100, 100)); g.drawString(prompt, x, y);
            }
        }
        
        /*
         * Draw selection rectangle.
         */ 
        g.setColor(ColorUtils.getTextSelectionBackgroundColor());
        // The plain selection rectangle is filled only when the field is read-only or no token is
        // selected; a selected token in an editable field is highlighted by its rounded box below
        // instead.
        if (!field.isEditable() || field.getSelectedFieldToken() == null)
        {
            g.fill(field.getSelectionRect());
        }
        
        /*
         * Draw text (and optional border lines for
         * editable text fields).
         */
        g.setColor(fColor);
        // Character index of the current token's first character within the whole text, matched
        // against the selection range.
        int i = 0;
        for (final Token token : field.getTokens())
        {            
            // Measuring and drawing use the masked text, so each prompt character takes the width
            // of a space.
            final String text = maskPromptChars(token.getText());
            final int tw = (int) g.getFontMetrics().getStringBounds(text, g).getWidth();
            tokenMap.put(token, new Rectangle(x, 0, tw, g.getFontMetrics().getHeight()));
            
            final boolean border = field.isEditable() && hasBorder(token);            
            if (border)
            {
                final boolean selected = field.isEditable() && field.getSelectedFieldToken() == token;
                // Copied into a local because the anonymous Runnable can only capture a variable
                // that does not change, and x keeps advancing.
                final int xc = x;
                withAntialiasing(g, new Runnable()
                {
                    public void run()
                    {
                        RoundRectangle2D.Double rect = 
                            new RoundRectangle2D.Double(xc, 1, tw + 4, component.getHeight() - 2, 10, 10);
                        g.setColor(ColorUtils.getTextSelectionBackgroundColor());
                        if (selected)
                            g.fill(rect);
                        g.setColor(new Color(0xaaaaaa));
                        g.draw(rect);    
                    }
                });
                // Restores the text colour, which the Runnable replaced with the border grey.
                g.setColor(fColor);
                // The text starts two pixels inside the box.
                x += 2;
            }
            drawWithSelection(field, g, fColor, i, text, x, y);
            
            // Masking maps one character to one character, so this equals the token's own length
            // and keeps i aligned with the field's indices.
            i += text.length();
            x += tw;
            
            if (border)
            {
                // A bordered token advances by tw + 6 in all: two pixels before the text and four
                // after, which leaves a two-pixel gap after the box's right edge at tw + 4.
                x += 4;
                // Widens the rectangle already stored in the map to tw + 4, so it matches the
                // drawn outline.
                tokenMap.get(token).width += 4;
            }         
        }
        
        /*
         * Draw caret.
         */
        if (field.isEditable() && field.getCaret().isOn())
        {
            g.setColor(fColor);
            // The caret x is the left edge of the token's box plus the width of the text before
            // the insertion point within that token.
            Token associated = field.getTokenForCharIndex(field.getInsertionPoint());
            if (associated != null)
            {
                String text = maskPromptChars(associated.getText());
                int offset = field.getTokenOffsetAtCharIndex(field.getInsertionPoint());              
                Rectangle box = tokenMap.get(associated);
                String before = text.substring(0, offset);
                x = (int) (box.getX() + g.getFontMetrics().getStringBounds(before, g).getWidth());
                // Text in a bordered token sits two pixels in, so the caret shifts by the same
                // amount.
                if (field.isEditable() && hasBorder(associated))
                {
                    x += 2;
                }
                else if (field.getInsertionPoint() > 0)
                {
                    // When the previous character belongs to a bordered token, which happens at a
                    // token boundary, moving back four pixels from this token's left edge puts the
                    // caret right after that token's text, inside its box.
                    associated = field.getTokenForCharIndex(field.getInsertionPoint() - 1);
                    if (associated != null && field.isEditable() && hasBorder(associated))
                    {
                        x -= 4;
                    }
                }
            }
            else if (field.getInsertionPoint() > 0)
            {
                associated = field.getTokenForCharIndex(field.getInsertionPoint() - 1);
                if (associated != null && field.isEditable() && hasBorder(associated))
                {
                    x -= 4;
                }
            }
            g.drawLine(x, 1, x, component.getHeight() - 2);
        }
        
        return tokenMap;
    }
    
    /**
     * Splits one token's text into runs of selected and unselected characters and draws them left
     * to right, with selected runs in the selection foreground colour. For example, i 5, text
     * "abcd" and selection 6 to 8 give the runs "a", "bc" and "d", with only index 1 selected.
     */
    protected void drawWithSelection(FormattedTextField field, Graphics2D g, Color fColor, int i, String text, int x, int y)
    {
        // The selection ends may come in either order; after ordering, start is inclusive and end
        // is exclusive.
        int start = Math.min(field.getSelectionStart(), field.getSelectionEnd());
        int end = Math.max(field.getSelectionStart(), field.getSelectionEnd());
        
        List<String> pieces = new LinkedList<String>();
        // Indices of the selected pieces
        final Set<Integer> selected = new TreeSet<Integer>();
        final StringBuilder piece = new StringBuilder();
        Holder<Boolean> tokenSelected = new Holder<Boolean>(false);
        
        // Closes the current run and records its index when it was selected. Empty runs are
        // skipped, so a toggle at the very first character adds nothing.
        Runnable drawPiece = new Runnable()
        {
            public void run()
            {
                if (piece.length() > 0)
                {
                    pieces.add(piece.toString());
                    if (tokenSelected.get())
                        selected.add(pieces.size() - 1);
                    piece.setLength(0);
                }
            }
            
        };
                
        for(int j = 0; j < text.length(); j++)
        {
            boolean selection = i + j >= start && i + j < end;
            if (selection != tokenSelected.get())
            {
                drawPiece.run();
                tokenSelected.set(selection);
            }
            piece.append(text.charAt(j));
        }    
        // Flushes the last run, since no toggle follows it.
        drawPiece.run();
        
        int index = 0;
        for(String y_ : pieces)
        {
            
            g.setColor(selected.contains(index++) ? ColorUtils.getTextSelectionForegroundColor() : fColor);
            g.drawString(y_, x, y);
            // Each run advances x by its own measured width, so the runs stay contiguous.
            x += (int) g.getFontMetrics().getStringBounds(y_, g).getWidth();
        }    
            
    }
    
    /**
     * Turns antialiasing on only for the runnable and then restores the previous hint, so ordinary
     * text drawing keeps the caller's setting.
     */
    protected void withAntialiasing(Graphics2D g, Runnable runnable)
    {
        Object hint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        runnable.run();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    }
    
    /**
     * Draws no token borders by default; a subclass returning true gets rounded boxes, the extra
     * padding and the matching caret offsets.
     */
    protected boolean hasBorder(Token token)
    {
        return false;
    }
    
    /**
     * Treats no character as a prompt character by default, so maskPromptChars returns the text
     * unchanged.
     */
    protected boolean isPromptChar(char c)
    {
        return false;
    }

    /**
     * Replaces each prompt character with a space one for one, so the length and character indices
     * stay those of the token text.
     */
    protected String maskPromptChars(String text)
    {
        StringBuilder builder = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            if (isPromptChar(text.charAt(i)))
            {
                builder.append(' ');
            }
            else
            {
                builder.append(text.charAt(i));
            }
        }
        return builder.toString();
    }
}
