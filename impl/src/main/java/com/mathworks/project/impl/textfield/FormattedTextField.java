/*
 * Implements a single-line editable text widget whose text lives in a StringBuilder and is
 * re-split into tokens by a pluggable tokenizer on every update(), with a completer supplying
 * trailing suggestion tokens and a painter laying out one rectangle per token on an offscreen 1x1
 * graphics context. Keyboard, mouse and clipboard handlers change the text, the insertion point
 * and the selection, then call update(), which rebuilds tokens, completion, rectangles and the
 * format tip before repainting. The visible component is a TextComponent inside a Scroller that
 * shifts the view horizontally to keep the caret in sight. Format tip refreshes are suppressed
 * while a lock count is above zero, and the listeners added to the window and ancestor scroll bars
 * in addNotify are removed by dispose(). Subclasses decide which tokens are fields, skippable or
 * prompts, and the base versions answer false for every token.
 */
package com.mathworks.project.impl.textfield;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJPopupMenu;
import com.mathworks.mwswing.MouseUtils;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.util.MulticastChangeListener;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.tree.TreeUtils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A single-line text field whose text is split into tokens by a tokenizer,
 * with optional auto-completion, character filtering and a format tip.
 */
public class FormattedTextField
{
    /**
     * Key of the client property whose value is this field object, so code that holds only one of
     * the Swing components can reach its owner.
     */
    public static final String TEXT_FIELD_PROPERTY = "FormattedTextField";
    /**
     * Holds only the committed text; completion text lives in fCompletionTokens until the right
     * arrow accepts it one character at a time.
     */
    private final StringBuilder fText;
    private final MJPanel fComponent;
    /**
     * Used twice: for real drawing in paintComponent and for a dry run on fDryRunGraphics whose
     * returned map gives the token rectangles.
     */
    private final FormattedTextFieldPainter fPainter;
    private final FormattedCaret fCaret;
    private final FormatTip fFormatTip;
    /**
     * Wrapper that clips and scrolls fComponent horizontally; getComponent() hands this out, so
     * callers put the wrapper, not the text component, in their layouts.
     */
    private final Scroller fWrapper;
    /**
     * Set true only at the end of the constructor; update() returns early until then, so the
     * setter calls made during construction do not tokenize or paint with half-built state.
     */
    private final boolean fInitialized;
    /**
     * A 1x1 image whose graphics are used for layout and text measurement without drawing anything
     * on screen; its graphics are disposed in dispose().
     */
    private final BufferedImage fDryRunImage;
    private final Graphics2D fDryRunGraphics;
    private final ClipboardManager fClipboardManager;
    /**
     * Every scroll bar that received fAdjustmentListener, kept so dispose() can detach the
     * listener from each one.
     */
    private final List<JScrollBar> fScrollBars;
    /**
     * Fired after edits that change the text, such as typing, deleting, pasting, setText and
     * accepting a completion character.
     */
    private final MulticastChangeListener fChangeListeners;

    private boolean fEditable = true;
    private String fPrompt;
    /**
     * Result of the latest tokenization; update() throws unless the tokens' concatenated text has
     * exactly the length of fText.
     */
    private List<Token> fTokens;
    private List<Token> fCompletionTokens;
    /**
     * Token to rectangle map from the painter's dry run in update(); getTokenAtX and the
     * hit-testing code read it.
     */
    private Map<Token, Rectangle> fTokenRects;
    /**
     * Caret position as an index into fText, kept between 0 and the text length by the setters
     * that clamp it.
     */
    private int fInsertionPoint;
    /**
     * The selection runs from fSelectionStart to fSelectionEnd in either order, since shift-left
     * decrements the end below the start; equal values mean no selection, and the arrow keys treat
     * a start of 0 as no anchor yet.
     */
    private int fSelectionStart;
    private int fSelectionEnd;
    /**
     * Anchor recorded by a mouse press; the first drag event moves the selection to it and sets it
     * back to null, so later drag events only move the selection end.
     */
    private Integer fDragSelectionStart;
    /**
     * Token under the mouse, compared by identity in isHovered; cleared by the polling timer
     * rather than by a mouse-exit event.
     */
    private Token fHoveredToken;
    /**
     * Non-null only while a hover is active; listenForUnhover uses it to avoid starting a second
     * timer.
     */
    private Timer fUnhoverTimer;
    private AutoCompleter fCompleter;
    private FormatTokenizer fTokenizer;
    private CharacterFilter fFilter;
    private FormatTipProvider fTipProvider;
    /**
     * Window found when the component is added to a hierarchy; it receives fComponentListener so
     * moving the window also moves the format tip.
     */
    private Window fWindow;
    /**
     * One listener shared by the text component and its window; it refreshes the tip on resize or
     * move unless the tip is locked.
     */
    private ComponentListener fComponentListener;
    private AdjustmentListener fAdjustmentListener;
    /**
     * Depth of nested lockFormatTip calls; the tip is refreshed only when this is zero.
     */
    private int fFormatTipLockCount;

    public FormattedTextField()
    {
        // Uses the default painter for the token layout and drawing.
        this(new DefaultFormattedTextFieldPainter());
    }

    public FormattedTextField(final FormattedTextFieldPainter painter)
    {
        this.fPainter = painter;
        this.fText = new StringBuilder();
        this.fFormatTip = new FormatTip();
        this.fCaret = new FormattedCaret();
        this.fChangeListeners = new MulticastChangeListener();
        this.fDryRunImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        this.fDryRunGraphics = fDryRunImage.createGraphics();
        this.fClipboardManager = new ClipboardManager();
        this.fScrollBars = new LinkedList<JScrollBar>();
        // Any caret state change triggers relayout and repaint of the text component.
        this.fCaret.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                fComponent.revalidate();
                fComponent.repaint();
            }
        });
        this.fComponent = new TextComponent();
        this.fComponent.setCursor(Cursor.getDefaultCursor());
        this.fComponent.setFocusable(true);
        this.fWrapper = new Scroller(fComponent);
        this.fWrapper.setBorder(null);

        // This is put on both the component and its wrapper so that the text
        // field object can be found from either one.
        this.fWrapper.putClientProperty(TEXT_FIELD_PROPERTY, this);
        this.fComponent.putClientProperty(TEXT_FIELD_PROPERTY, this);
        // Default collaborators: an empty completion, a filter that accepts every character and a
        // tip provider with no content; their setters call update(), which returns at once because
        // fInitialized is still false.
        this.setCompleter(new AutoCompleter()
        {
            public List<Token> getSuggestedCompletion(List<Token> tokens)
            {
                return new ArrayList<Token>();
            }
        });
        this.setFilter(new CharacterFilter()
        {
            public boolean accept(FormattedTextField textField, char c)
            {
                return true;
            }
        });
        this.setTokenizer(new FormatTokenizer()
        {
            public List<Token> tokenize(String input)
            {
                return new ArrayList<Token>();
            }
        });
        this.setTipProvider(new FormatTipProvider()
        {
            public FormatTipContent getTipComponent(FormattedTextField textField)
            {
                return null;
            }
        });

        // Each of these installs a key, mouse or component listener on fComponent; all read the
        // field state when events arrive, not now.
        this.acceptTypedCharacters();
        this.updatePopupWhenMoved();
        this.handleNavigationByClick();
        this.handleSelectionByDrag();
        this.handleContextMenu();

        // Created here but attached only when addNotify finds ancestor scroll panes, so scrolling
        // any of them repositions the tip.
        this.fAdjustmentListener = new AdjustmentListener()
        {
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                fFormatTip.update(FormattedTextField.this);
            }
        };
        // From here on update() runs, so this first call produces the initial tokens, rectangles
        // and tip.
        this.fInitialized = true;
        this.update();
    }

    public void setName(String name)
    {
        this.fComponent.setName(name);
    }

    public void addChangeListener(ChangeListener listener)
    {
        this.fChangeListeners.addChangeListener(listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        this.fChangeListeners.removeChangeListener(listener);
    }

    public FormattedCaret getCaret()
    {
        return this.fCaret;
    }

    /**
     * Replacing the tokenizer re-tokenizes the current text at once, so the new tokenizer must
     * reproduce every character or update() throws.
     */
    public void setTokenizer(FormatTokenizer tokenizer)
    {
        this.fTokenizer = tokenizer;
        this.update();
    }

    public void setCompleter(AutoCompleter completer)
    {
        this.fCompleter = completer;
        this.update();
    }

    public void setFilter(CharacterFilter filter)
    {
        this.fFilter = filter;
        this.update();
    }

    /**
     * Unlike the other setters this does not call update(), so the new provider is consulted at
     * the next update.
     */
    public void setTipProvider(FormatTipProvider provider)
    {
        this.fTipProvider = provider;
    }

    public FormatTipProvider getTipProvider()
    {
        return this.fTipProvider;
    }

    public Rectangle getTokenRect(Token token)
    {
        return this.fTokenRects.get(token);
    }

    public int getSelectionStart()
    {
        return this.fSelectionStart;
    }

    public int getSelectionEnd()
    {
        return this.fSelectionEnd;
    }

    /**
     * Builds the rectangle to highlight: x of the selection's lower end through x of its upper
     * end, measured with per-character widths inside the tokens that contain each end. Example:
     * tokens "ab" and "cd" with selection 1 to 4: the start is in "ab" at offset 1, and index 4 is
     * past the text, so the right edge of "cd" closes the rectangle.
     */
    public Rectangle getSelectionRect()
    {
        if (this.fSelectionStart == this.fSelectionEnd || this.fTokenRects == null)
        {
            return new Rectangle();
        }

        // Find the tokens containing both ends of the selection.

        final int start = Math.min(this.fSelectionStart, this.fSelectionEnd);
        // An end equal to the text length matches no token, so endToken is null in that case and
        // the else branch below handles it.
        final int end = Math.max(this.fSelectionStart, this.fSelectionEnd);
        final Token startToken = this.getTokenForCharIndex(start);
        final Token endToken = this.getTokenForCharIndex(end);

        // Compute the left bound of the selection rectangle from the start
        // token's position and the offset of the start within that token.

        final Rectangle startRect = this.getTokenRect(startToken);
        if (startRect == null)
        {
            return new Rectangle();
        }

        final int startXOffset = startRect.x;
        // Offset of the start inside its token, so findX adds the widths of only the characters
        // before it.
        final int startOffsetWithinToken = this.getTokenOffsetAtCharIndex(start);
        final int startX = this.findX(startXOffset, startToken.getText(), startOffsetWithinToken);

        // Compute the right bound the same way, or use the right edge of the
        // last token if the selection runs to the end of the text.

        final int endX;
        if (endToken != null)
        {
            final int endXOffset = this.getTokenRect(endToken).x;
            final int endOffsetWithinToken = this.getTokenOffsetAtCharIndex(end);
            endX = this.findX(endXOffset, endToken.getText(), endOffsetWithinToken);
        }
        else
        {
            // The selection reaches the end of the text, so the right edge of the last token is
            // the end.
            final Rectangle lastTokenRect = this.getTokenRect(this.fTokens.get(this.fTokens.size() - 1));
            endX = lastTokenRect.x + lastTokenRect.width;
        }

        // The selection leaves a one pixel margin at the top and bottom of
        // the component.

        return new Rectangle(startX, 1, endX - startX + 1, this.fComponent.getHeight() - 2);
    }

    public JComponent getComponent()
    {
        return this.fWrapper;
    }

    public JComponent getTextComponent()
    {
        return this.fComponent;
    }

    /**
     * Returns a copy so callers cannot change the list that update() replaced.
     */
    public List<Token> getTokens()
    {
        return new ArrayList<Token>(this.fTokens);
    }

    /**
     * Releases the caret, the window and scroll bar listeners, the dry-run graphics and the tip;
     * the field should not be used afterwards because fDryRunGraphics is disposed and update()
     * paints into it.
     */
    public void dispose()
    {
        this.fCaret.dispose();
        if (this.fWindow != null)
        {
            this.fWindow.removeComponentListener(fComponentListener);
        }
        for (final JScrollBar scrollBar : this.fScrollBars)
        {
            scrollBar.removeAdjustmentListener(this.fAdjustmentListener);
        }
        this.fScrollBars.clear();
        this.fDryRunGraphics.dispose();
        this.fFormatTip.close();
    }

    /**
     * Turning editing off closes the tip; turning it on runs update(), which reopens the tip
     * because update() refreshes it only while editable.
     */
    public void setEditable(boolean editable)
    {
        this.fEditable = editable;
        if (!this.fEditable)
        {
            this.closeFormatTip();
        }
        else
        {
            // Refresh the format tip when leaving read-only mode.
            this.update();
        }
    }

    public boolean isEditable()
    {
        return this.fEditable;
    }

    public void setPrompt(String value)
    {
        this.fPrompt = value;
    }

    public String getPrompt()
    {
        return this.fPrompt;
    }

    /**
     * Replaces the whole text, clears the selection, puts the caret at the end and notifies
     * listeners; StringBuilder.append of a null String appends the four characters "null".
     */
    public void setText(String value)
    {
        this.fText.setLength(0);
        this.fText.append(value);
        this.fSelectionStart = 0;
        this.fSelectionEnd = 0;
        this.fInsertionPoint = this.fText.length();
        this.update();
        this.scrollToInsertionPoint();
        this.fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * Orders and clamps the bounds so a reversed or out-of-range selection still works; example:
     * start 5 and end 2 on a 4-character text give substring(2, 4).
     */
    public String getSelectedText()
    {
        final int start = Math.max(0, Math.min(this.fSelectionStart, this.fSelectionEnd));
        final int end = Math.min(this.fText.length(), Math.max(this.fSelectionStart, this.fSelectionEnd));
        return this.fText.substring(start, end);
    }

    public String getText()
    {
        return this.fText.toString();
    }

    /**
     * Only sets the selection; the insertion point is left where it was and no update() runs.
     */
    public void selectAll()
    {
        this.select(0, this.fText.length());
    }

    /**
     * Clamps to the text, so 50 on a 10-character text puts the caret at 10, then scrolls it into
     * view.
     */
    public void setInsertionPoint(int value)
    {
        this.fInsertionPoint = Math.max(0, Math.min(value, this.fText.length()));
        this.update();
        this.scrollToInsertionPoint();
        this.fComponent.revalidate();
        this.fComponent.repaint();
    }

    /**
     * Measures the part of the caret's token before the caret with the dry-run graphics and
     * scrolls the wrapper to a 2-pixel-wide rectangle at that x. At the end of the text
     * getTokenForCharIndex returns null while getTokenOffsetAtCharIndex returns the last token's
     * full length, so the whole last token is measured and the caret lands on its right edge.
     */
    private void scrollToInsertionPoint()
    {
        Token token = this.getTokenForCharIndex(this.fInsertionPoint);
        final int subTokenOffset = this.getTokenOffsetAtCharIndex(this.fInsertionPoint);
        if (token == null)
        {
            // If the insertion point is at the end of the token string,
            // then use the last token.
            final List<Token> tokens = this.getTokens();
            if (tokens.isEmpty())
            {
                // If there are no tokens, scroll to the start.
                this.fWrapper.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            }
            else
            {
                // Otherwise use the last token in the list.
                token = tokens.get(tokens.size() - 1);
            }
        }

        if (token != null)
        {
            final Rectangle rect = this.getTokenRect(token);
            // subTokenOffset never exceeds the token's length, so this substring stays inside the
            // token text.
            final String str = token.getText().substring(0, subTokenOffset);

            this.fDryRunGraphics.setFont(this.fComponent.getFont());
            final double caretX = this.fDryRunGraphics.getFontMetrics().getStringBounds(str, this.fDryRunGraphics).getWidth();

            if (rect != null)
            {
                final Rectangle caretRect = new Rectangle((int)(rect.getX() + caretX), 0, 2, 1);
                final Rectangle visibleRect = this.fComponent.getVisibleRect();

                if (visibleRect != null && !visibleRect.contains(caretRect))
                {
                    this.fWrapper.scrollRectToVisible(caretRect);
                }
                else
                {
                    // If the caret is already visible then call
                    // constrainToSize() so the scroll offset never exceeds
                    // the content width.
                    this.fWrapper.constrainToSize();
                }
            }
        }
    }

    /**
     * Handles a mouse press at a character index: the drag anchor is the clamped index itself, but
     * when the index is inside or just after a field token the whole token is selected and the
     * caret moves to its start.
     */
    public void setInsertionPointWithAutoSelect(final int value)
    {
        this.fInsertionPoint = Math.max(0, Math.min(value, this.fText.length()));
        this.fDragSelectionStart = fInsertionPoint;

        // If the index falls in a field token, select the entire token.
        final Token token = this.getFieldTokenForCharIndex(value);
        if (token != null)
        {
            // The length of the text before a token is the token's start index.
            this.fSelectionStart = this.getTextBefore(token).length();
            this.fInsertionPoint = fSelectionStart;
            this.fSelectionEnd = fInsertionPoint + token.getText().length();
        }
        else
        {
            // Otherwise select nothing.
            this.fSelectionStart = this.fInsertionPoint;
            this.fSelectionEnd = this.fInsertionPoint;
        }

        this.update();
        this.scrollToInsertionPoint();
    }

    /**
     * Stores the bounds as given, in either order; the insertion point and tokens are untouched
     * and no update() runs, so the tip is not refreshed.
     */
    public void select(int selectionStart, int selectionEnd)
    {
        this.fSelectionStart = selectionStart;
        this.fSelectionEnd = selectionEnd;
        this.fComponent.revalidate();
        this.fComponent.repaint();
    }

    /**
     * Selects a whole token and puts the caret at its start; example: tokens "ab", "cde", "f" with
     * "cde" give start 2, end 5, caret 2.
     */
    public void select(Token token)
    {
        this.fSelectionStart = this.getTextBefore(token).length();
        this.fInsertionPoint = fSelectionStart;
        this.fSelectionEnd = fSelectionStart + token.getText().length();
        this.update();
        this.scrollToInsertionPoint();
    }

    /**
     * A null list assembles to the empty string, which getCompletionText relies on before any
     * completion has been asked for.
     */
    private static String assembleTokens(List<Token> tokens)
    {
        final StringBuilder builder = new StringBuilder();
        if (tokens != null)
        {
            for (final Token token : tokens)
            {
                builder.append(token.getText());
            }
        }

        return builder.toString();
    }

    public String getCompletionText()
    {
        return assembleTokens(this.fCompletionTokens);
    }

    /**
     * This is the full string the user sees, committed text followed by the suggested completion.
     */
    public String getTextWithCompletion()
    {
        return this.getText() + this.getCompletionText();
    }

    public int getInsertionPoint()
    {
        return this.fInsertionPoint;
    }

    /**
     * Walks the tokens adding their lengths until the sum passes the index; example: tokens "ab",
     * "cde" give "ab" for 0 and 1, "cde" for 2 to 4, and null for 5 or more.
     */
    public Token getTokenForCharIndex(int index)
    {
        int totalWidth = 0;
        for (final Token t : this.fTokens)
        {
            totalWidth += t.getText().length();
            if (totalWidth > index)
            {
                return t;
            }
        }

        return null;
    }

    /**
     * Return the index from the start of the entire text subtracting off
     * all the previous characters that exist within this token.
     * ie: [---------*-------] => *
     */
    public int getTokenOffsetAtCharIndex(int index)
    {
        int totalWidth = 0;
        for (final Token t : this.fTokens)
        {
            if (totalWidth + t.getText().length() > index)
            {
                return index - totalWidth;
            }
            totalWidth += t.getText().length();
        }

        // Past the end, the answer is the last token's length, so callers treat the position as
        // the right end of the last token; with no tokens it is 0.
        return (this.fTokens.isEmpty()) ? 0 : this.fTokens.get(this.fTokens.size()-1).getText().length();
    }

    /**
     * Falls back to the character before the index, so a caret just after a field still counts as
     * in it; example: field "ab" then non-field "cd", index 2 finds "cd", then checks index 1 and
     * returns "ab".
     */
    public Token getFieldTokenForCharIndex(int index)
    {
        // Use the token at the index, or else the one just before it.
        Token activeToken = this.getTokenForCharIndex(index);
        if (activeToken == null || !this.isField(activeToken))
        {
            if (index > 0)
            {
                activeToken = this.getTokenForCharIndex(index - 1);
            }

            if (activeToken != null && this.isField(activeToken))
            {
                return activeToken;
            }

            else
            {
                return null;
            }
        }

        return activeToken;
    }

    /**
     * Tests the point at y = 2, so a token matches only if its rectangle covers that row; with
     * overlapping rectangles the first one in the map's iteration order wins.
     */
    public Token getTokenAtX(int x)
    {
        // Return the token whose rectangle contains the x position.
        for (final Map.Entry<Token, Rectangle> entry : this.fTokenRects.entrySet())
        {
            if (entry.getValue().contains(x, 2))
            {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Concatenates tokens up to the first one equal to the argument; a token not in the list gets
     * the whole text.
     */
    public String getTextBefore(Token indexedField)
    {
        final StringBuilder b = new StringBuilder();

        for (final Token t : this.fTokens)
        {
            if (!indexedField.equals(t))
            {
                b.append(t.getText());
            }
            else
            {
                break;
            }
        }
        return b.toString();
    }

    public boolean isHovered(Token token)
    {
        return this.fHoveredToken == token;
    }

    /**
     * Returns the token containing fSelectionStart when it is a field and the selection length,
     * end minus start, equals its text length; a reversed selection gives a negative length and
     * never matches.
     */
    public Token getSelectedFieldToken()
    {
        final Token activeToken = this.getTokenForCharIndex(fSelectionStart);
        if (activeToken != null &&
                this.isField(activeToken) &&
                fSelectionEnd-fSelectionStart == activeToken.getText().length())
        {
            return activeToken;
        }

        return null;
    }

    /**
     * Scans character indices starting one past the caret and selects the first field token that
     * is also a prompt; returns false when none follows.
     */
    public boolean jumpToNextPromptIfAny()
    {
        for (int i = this.fInsertionPoint+1; i < this.fText.length(); i++)
        {
            final Token activeToken = this.getTokenForCharIndex(i);
            if ((this.isField(activeToken) && this.isPrompt(activeToken)))
            {
                this.select(activeToken);
                return true;
            }
        }
        return false;
    }

    public void requestFocus()
    {
        this.fComponent.requestFocus();
    }

    /**
     * Tests for the platform's menu shortcut modifier, so the clipboard and select-all keys follow
     * the local convention.
     */
    private boolean isSystemControlDown(KeyEvent e)
    {
        return (e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0;
    }

    /**
     * Typed characters outside letters, digits, whitespace and this punctuation set are dropped by
     * keyTyped.
     */
    private boolean isGraphicalChar(char c)
    {
        return (Character.isLetter(c)) ||
                Character.isDigit(c) ||
                Character.isWhitespace(c) ||
                "`~!@#$%^&*()_+-=[]{};':\",./<>?".indexOf(c) >= 0;
    }

    /**
     * Backspace and delete arrive in keyTyped as control characters, so they are tested before
     * isGraphicalChar rejects control characters; a character the filter refuses is ignored but
     * not consumed.
     */
    private void acceptTypedCharacters()
    {
        this.fComponent.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE)
                {
                    doBackspace();
                }
                else if (e.getKeyChar() == KeyEvent.VK_DELETE)
                {
                    doDelete();
                }
                else if (!isGraphicalChar(e.getKeyChar()))
                {
                    e.consume();
                    return;
                }
                else if (fFilter.accept(FormattedTextField.this, e.getKeyChar()))
                {
                    type(e.getKeyChar());
                }
            }

            // Handles navigation, Enter, Escape, clipboard and select-all shortcuts, the context
            // menu key and Tab in keyPressed, where key codes and modifiers are available.
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_LEFT)
                {
                    doLeftArrow(e.isControlDown(), e.isShiftDown());
                }
                else if (e.getKeyCode() == KeyEvent.VK_HOME)
                {
                    doHome(e.isControlDown(), e.isShiftDown());
                }
                else if (e.getKeyCode() == KeyEvent.VK_END)
                {
                    doEnd(e.isControlDown(), e.isShiftDown());
                }
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                {
                    doRightArrow(e.isControlDown(), e.isShiftDown());
                }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    doEnter();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    doEscape();
                }
                else if (e.getKeyCode() == KeyEvent.VK_C && isSystemControlDown(e))
                {
                    fClipboardManager.doCopy();
                }
                else if (e.getKeyCode() == KeyEvent.VK_X && isSystemControlDown(e))
                {
                    fClipboardManager.doCut();
                }
                else if (e.getKeyCode() == KeyEvent.VK_V && isSystemControlDown(e))
                {
                    fClipboardManager.doPaste();
                }
                else if (e.getKeyCode() == KeyEvent.VK_A && isSystemControlDown(e))
                {
                    selectAll();
                }
                else if (e.getKeyCode() == KeyEvent.VK_F10 && e.isShiftDown())
                {
                    // Shift+F10 opens the menu under the caret: x is the width of the text before
                    // the insertion point and y is the component's bottom edge.
                    showContextMenu(
                    new Point(findX(0, fText.toString(), fInsertionPoint),
                            fComponent.getHeight()));
                }
                else if (e.getKeyCode() == KeyEvent.VK_TAB)
                {
                    doTab(e.isShiftDown());
                }
            }
        });
    }

    /**
     * Mouse motion sets the hovered token when the pointer enters a different token, and dragging
     * extends the selection from the anchor set by the press.
     */
    private void handleSelectionByDrag()
    {
        this.fComponent.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                Token newHoveredToken;
                if ((newHoveredToken = getTokenAtX(e.getX())) != null &&
                        (fHoveredToken == null || !fHoveredToken.equals(newHoveredToken)))
                {
                    fHoveredToken = newHoveredToken;
                    listenForUnhover();
                    fComponent.revalidate();
                    fComponent.repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                final int insertionX = getInsertionPoint(e.getPoint());
                if (insertionX != -1)
                {
                    // The first drag after a press throws away any field token the press
                    // auto-selected and restarts the selection at the anchor; the caret stays at
                    // the anchor while only fSelectionEnd follows the mouse.
                    if (fDragSelectionStart != null)
                    {
                        fSelectionStart = fDragSelectionStart;
                        fSelectionEnd = fDragSelectionStart;
                        fInsertionPoint = fSelectionStart;
                        fDragSelectionStart = null;
                        update();
                        scrollToInsertionPoint();
                    }
                    fSelectionEnd = insertionX;
                    fComponent.revalidate();
                    fComponent.repaint();
                }
            }
        });
    }

    /**
     * A left press focuses the field and places the caret; a press that maps into the completion
     * text first accepts completion characters so the index exists in the real text.
     */
    private void handleNavigationByClick()
    {
        this.fComponent.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                if (!SwingUtilities.isLeftMouseButton(e))
                {
                    return;
                }
                fComponent.requestFocus();
                final int insertionX = getInsertionPoint(e.getPoint());
                // insertionX exceeds the text length only when the press lands in the completion
                // text; example: text "ab" and an index of 3 run the loop for 2 and 3, calling
                // doRightArrow twice from the end, which appends one completion character each
                // time.
                int coordX = fText.length();
                while (coordX <= insertionX)
                {
                    fInsertionPoint = fText.length();
                    fSelectionStart = fText.length();
                    fSelectionEnd = fText.length();
                    doRightArrow(false, false);
                    coordX++;
                }

                if (insertionX != -1)
                {
                    setInsertionPointWithAutoSelect(insertionX);
                }
            }
        });
    }

    /**
     * Shows the context menu for a single click with a button other than the left one.
     */
    private void handleContextMenu()
    {
        this.fComponent.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (MouseUtils.isDoubleClickEvent(e) || SwingUtilities.isLeftMouseButton(e))
                {
                    return;
                }
                showContextMenu(e.getPoint());
            }
        });
    }

    /**
     * Maps a mouse point to a character index; inside a token it measures that token's characters,
     * and past every token it measures the completion text from the last token's right edge, so
     * the result can exceed the text length.
     */
    private int getInsertionPoint(Point mousePoint)
    {
        // Without token positions, we cannot know where to set the insertion
        // point, so give up and return a negative value.
        if (fTokenRects == null)
        {
            return -1;
        }

        // If the document is empty then the only possible insertion point is
        // index 0.
        if (fText.length() == 0)
        {
            return 0;
        }

        if (mousePoint.getX() < 0)
        {
            // If the mouse is left of the 0th position, set the insertion
            // point to 0.
            return 0;
        }

        final int x = (int)mousePoint.getX();
        final Token currentToken = getTokenAtX(x);
        if (currentToken == null)
        {
            // If the mouse is outside of all tokens, measure against the
            // completion text, starting at the right edge of the last token.
            final String tokenText = this.getCompletionText();
            final List<Token> tokens = this.fTokens;
            final Token lastRealToken = tokens.get(tokens.size() - 1);
            final Rectangle rect = this.fTokenRects.get(lastRealToken);
            final int insertionX = rect.x + rect.width;

            // Indices in the completion area start at the text length, which is what lets the
            // press handler tell a completion click from a text click.
            return findX(insertionX, x, fText.length(), tokenText);
        }
        else
        {
            return findX(fTokenRects.get(currentToken).x, x, getTextBefore(currentToken).length(), currentToken.getText());
        }
    }

    /**
     * Hit-test form: adds character widths from start until the running x passes the target and
     * returns the index of that character, so anything inside character j gives the caret position
     * before it; a point past all characters gives the index after the last one.
     */
    private int findX(int start, int x, int charAdjust, String tokenText)
    {
        final FontMetrics metrics = this.fComponent.getFontMetrics(this.fComponent.getFont());
        final int[] charSizes = metrics.getWidths();
        int approximateX = start;

        // Example: start 10, widths 7 each, x 20: after the first character the running x is 17,
        // after the second 24, which passes 20, so charAdjust + 1 is returned.
        for (int j = 0; j < tokenText.length(); j++)
        {
            char currentChar = tokenText.charAt(j);

            // The width table only covers the first 256 characters.
            int charDistance = (currentChar < charSizes.length) ? charSizes[currentChar] : metrics.charWidth(currentChar);
            approximateX += charDistance;
            if (approximateX > x)
            {
                return charAdjust + j;
            }
        }
        return charAdjust + tokenText.length();
    }

    /**
     * Position form: returns the x reached after adding the widths of the first index characters
     * to start, the caret's x before character index.
     */
    private int findX(int start, String tokenText, int index)
    {
        final FontMetrics metrics = this.fComponent.getFontMetrics(this.fComponent.getFont());
        final int[] charSizes = metrics.getWidths();
        int approximateX = start;

        for (int j = 0; j < index; j++)
        {
            char currentChar = tokenText.charAt(j);

            // The width table only covers the first 256 characters.
            int charDistance = (currentChar < charSizes.length) ? charSizes[currentChar] : metrics.charWidth(currentChar);
            approximateX += charDistance;
        }
        return approximateX;
    }

    /**
     * Refreshes the tip when the text component, or the window it is later added to, is resized or
     * moved, unless the tip is locked.
     */
    private void updatePopupWhenMoved()
    {
        fComponentListener = new ComponentAdapter()
            {
                @Override
                public void componentResized(ComponentEvent ce)
                {
                    if (fFormatTipLockCount == 0)
                    {
                        fFormatTip.update(FormattedTextField.this);
                    }
                }
                @Override
                public void componentMoved(ComponentEvent ce)
                {
                    if (fFormatTipLockCount == 0)
                    {
                        fFormatTip.update(FormattedTextField.this);
                    }
                }
        };

        this.fComponent.addComponentListener(fComponentListener);
    }

    /**
     * Polls the pointer every 25 milliseconds and, once it leaves the component or sits over no
     * token, clears the hover, stops and drops the timer and repaints.
     */
    private void listenForUnhover()
    {
        if (fUnhoverTimer != null)
        {
            return;
        }

        fUnhoverTimer = new Timer(25, new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                final PointerInfo info = MouseInfo.getPointerInfo();
                if (info != null)
                {
                    Point p = info.getLocation();
                    if (p != null)
                    {
                        SwingUtilities.convertPointFromScreen(p, fComponent);
                        if (!fComponent.contains(p) || getTokenAtX((int)p.getX()) == null)
                        {
                            fHoveredToken = null;
                            fUnhoverTimer.stop();
                            fUnhoverTimer = null;
                            fComponent.revalidate();
                            fComponent.repaint();
                        }
                    }
                }
            }
        });
        fUnhoverTimer.setRepeats(true);
        fUnhoverTimer.start();
    }

    /**
     * Overwrites any selection, inserts at the caret, moves the caret past the new character,
     * re-tokenizes and notifies listeners; the character filter is applied by keyTyped, not here.
     */
    public void type(char c)
    {
        if (!this.fEditable)
        {
            return;
        }
        if (this.fSelectionStart != this.fSelectionEnd)
        {
            this.deleteSelection();
        }
        this.fText.insert(this.fInsertionPoint, c);
        this.fInsertionPoint++;
        this.update();
        this.scrollToInsertionPoint();
        this.fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * Inserts every character before a single update(), so the tokenizer runs once; the caret ends
     * after the inserted text. Editability is not checked here; the paste path checks it before
     * calling.
     */
    public void insert(String text)
    {
        if (this.fSelectionStart != this.fSelectionEnd)
        {
            this.deleteSelection();
        }
        for (int i = 0; i < text.length(); i++)
        {
            this.fText.insert(this.fInsertionPoint++, text.charAt(i));
        }
        this.update();
        this.scrollToInsertionPoint();
        this.fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * When the caret is in or just after a field token, selects that token so the replacement
     * overwrites it; otherwise the text goes in at the caret, replacing any selection. The typed
     * path goes through type(), which re-tokenizes and notifies after every character, while the
     * other path notifies once.
     */
    public void replaceFieldToken(String replaced, boolean typed)
    {
        final Token activeToken = this.getFieldTokenForCharIndex(fInsertionPoint);
        if (activeToken != null)
        {
            this.fInsertionPoint = this.getTextBefore(activeToken).length();
            this.fSelectionStart = fInsertionPoint;
            this.fSelectionEnd = fInsertionPoint + activeToken.getText().length();
        }

        if (typed)
        {
            for (int i = 0; i < replaced.length(); i++)
            {
                this.type(replaced.charAt(i));
            }
        }
        else
        {
            this.insert(replaced);
        }
    }

    /**
     * Removes the selection if there is one, else the character before the caret; listeners are
     * notified even when the caret is at 0 and nothing changed.
     */
    private void doBackspace()
    {
        if (!this.fEditable)
        {
            return;
        }
        if (this.fSelectionStart != this.fSelectionEnd)
        {
            this.deleteSelection();
        }
        else if (this.fInsertionPoint > 0)
        {
            this.fText.deleteCharAt(this.fInsertionPoint - 1);
            this.fInsertionPoint--;
            this.update();
            this.scrollToInsertionPoint();
        }
        this.fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * Removes the selection or the character after the caret; the caret stays, and listeners are
     * notified even at the end of the text.
     */
    private void doDelete()
    {
        if (!this.fEditable)
        {
            return;
        }
        if (this.fSelectionStart != this.fSelectionEnd)
        {
            this.deleteSelection();
        }
        else if (this.fInsertionPoint < this.fText.length())
        {
            this.fText.deleteCharAt(this.fInsertionPoint);
        }
        this.update();
        this.fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * Moves from the field at or just before the caret to the next field token, or the previous
     * one with Shift, selecting it; nothing happens when the caret is in no field or no further
     * field exists.
     */
    private void doTab(boolean shiftDown)
    {
        final Token activeToken = this.getFieldTokenForCharIndex(fInsertionPoint);
        if (activeToken != null)
        {
            int tokenIndex = this.fTokens.indexOf(activeToken);
            if (shiftDown)
            {
                --tokenIndex;
                while (tokenIndex >= 0)
                {
                    if (this.isField(this.fTokens.get(tokenIndex)))
                    {
                        this.select(this.fTokens.get(tokenIndex));
                        return;
                    }
                    --tokenIndex;
                }
            }
            else
            {
                ++tokenIndex;
                while (tokenIndex < this.fTokens.size())
                {
                    if (this.isField(this.fTokens.get(tokenIndex)))
                    {
                        this.select(this.fTokens.get(tokenIndex));
                        return;
                    }
                    ++tokenIndex;
                }
            }
        }
    }

    /**
     * Repeats left-arrow steps until the caret reaches 0; each step lowers the caret, and the lock
     * keeps the tip from refreshing on every step, with the unlock doing one update at the end.
     */
    private void doHome(boolean controlDown, boolean shiftDown)
    {
        this.lockFormatTip();
        while (this.fInsertionPoint > 0)
        {
            this.doLeftArrow(controlDown, shiftDown);
        }
        this.unlockFormatTip();
    }

    /**
     * Repeats right-arrow steps with the tip locked for the same reason as doHome.
     */
    private void doEnd(boolean controlDown, boolean shiftDown)
    {
        this.lockFormatTip();
        while (this.fInsertionPoint < this.fText.length())
        {
            this.doRightArrow(controlDown, shiftDown);
        }
        this.unlockFormatTip();
    }

    /**
     * Moves left one character, extending the selection with Shift by setting the anchor at the
     * caret on the first step and decrementing the end. If the new position is in a skippable
     * token, or Ctrl is down, the caret moves to the start of that token; example: tokens "ab",
     * "cde", caret 5, Ctrl: the caret goes to 4, offset 2 in "cde", so it lands on 2. Landing in a
     * prompt token selects the whole token.
     */
    public void doLeftArrow(boolean controlDown, boolean shiftDown)
    {
        if (this.fInsertionPoint > 0)
        {
            if (shiftDown)
            {
                if (this.fSelectionStart == 0)
                {
                    this.fSelectionStart = this.fInsertionPoint;
                    this.fSelectionEnd = this.fInsertionPoint;
                }
                this.fSelectionEnd--;
            }
            else
            {
                this.fSelectionStart = 0;
                this.fSelectionEnd = 0;
            }
            this.fInsertionPoint--;
            final Token leftToken = this.getTokenForCharIndex(this.fInsertionPoint);
            if (leftToken != null && (this.isSkippable(leftToken) || controlDown))
            {
                final int subTokenOffset = this.getTokenOffsetAtCharIndex(this.fInsertionPoint);
                this.fInsertionPoint = this.fInsertionPoint - subTokenOffset;
                if (shiftDown)
                {
                    this.fSelectionEnd = this.fSelectionEnd - subTokenOffset;
                }
            }

            final Token activeToken = this.getTokenForCharIndex(this.fInsertionPoint);
            if (activeToken != null && this.isPrompt(activeToken))
            {
                this.select(activeToken);
            }

            this.fCaret.turnOn();
            this.update();
            this.scrollToInsertionPoint();
        }
    }

    /**
     * Moves right one character; at the end of the text but inside the completion, appends the
     * completion's first character and re-tokenizes directly so the following token lookups see
     * it. Skippable tokens, or Ctrl, jump to the end of the token left of the caret unless it is
     * the last token; example: tokens "ab", "cde", caret 0, Ctrl: the caret goes to 1, offset 0
     * plus 1 is 1, leaving 1 to move, so it lands on 2.
     */
    public void doRightArrow(boolean controlDown, boolean shiftDown)
    {
        final int old = this.fInsertionPoint;
        if (this.fInsertionPoint < this.fText.length())
        {
            this.fInsertionPoint++;
        }
        else if (this.fInsertionPoint < this.getTextWithCompletion().length())
        {
            final String text = this.getCompletionText();
            // The completion is non-empty here because the caret is at the text length yet below
            // the text-plus-completion length.
            this.fText.append(text.charAt(0));
            this.fTokens = this.fTokenizer.tokenize(this.fText.toString());
            this.fInsertionPoint++;
            this.fChangeListeners.stateChanged(new ChangeEvent(this));
        }

        if (!shiftDown)
        {
            this.fSelectionStart = 0;
            this.fSelectionEnd = 0;
        }

        // A selection grows only when the caret actually moved, so pressing Shift-right at the
        // very end selects nothing.
        if (shiftDown && old != this.fInsertionPoint)
        {
            if (this.fSelectionStart == 0)
            {
                this.fSelectionStart = old;
                this.fSelectionEnd = old;
            }
            this.fSelectionEnd++;
        }

        final Token leftToken = this.getTokenForCharIndex(this.fInsertionPoint - 1);
        if (leftToken != null && (this.isSkippable(leftToken) || controlDown) &&
                this.fTokens.indexOf(leftToken) != this.fTokens.size() - 1)
        {
            final int subTokenOffset = this.getTokenOffsetAtCharIndex(this.fInsertionPoint - 1) + 1;
            final int right = leftToken.getText().length() - subTokenOffset;
            this.fInsertionPoint += right;
            if (shiftDown)
            {
                this.fSelectionEnd += right;
            }
        }

        final Token activeToken = this.getTokenForCharIndex(this.fInsertionPoint);
        if (activeToken != null && this.isPrompt(activeToken))
        {
            this.select(activeToken);
        }

        this.fCaret.turnOn();
        this.update();
        this.scrollToInsertionPoint();
    }

    /**
     * Empty; Enter presses end here, so a subclass overriding this gives Enter its meaning.
     */
    public void doEnter()
    {
    }

    /**
     * Empty; Escape presses end here for a subclass to handle.
     */
    public void doEscape()
    {
    }

    /**
     * Removes the characters between the two selection bounds in either order, puts the caret at
     * the lower bound and clears the selection to 0 and 0.
     */
    private void deleteSelection()
    {
        if (!this.fEditable)
        {
            return;
        }
        this.fText.delete(Math.min(this.fSelectionStart, this.fSelectionEnd),
                          Math.max(this.fSelectionStart, this.fSelectionEnd));
        this.fInsertionPoint = Math.min(this.fSelectionStart, this.fSelectionEnd);
        this.fSelectionStart = 0;
        this.fSelectionEnd = 0;
        this.update();
        this.scrollToInsertionPoint();
        this.fChangeListeners.stateChanged(new ChangeEvent(this));
    }

    /**
     * Order matters: tokens are rebuilt from the text, then the completion from those tokens, then
     * the painter's dry run gives rectangles for the new state; only after that are the tip and
     * the screen refreshed.
     */
    public void update()
    {
        if (!this.fInitialized)
        {
            return;
        }

        // Update local lists of tokens and completion tokens.
        this.fTokens = this.fTokenizer.tokenize(this.fText.toString());
        // A tokenizer must reproduce the text exactly; example: text "a b" split into "a" and "b"
        // assembles to 2 characters against 3 and throws.
        if (assembleTokens(this.fTokens).length() != this.fText.length())
        {
            throw new IllegalStateException("Tokenizer dropped or added characters: " + fTokens);
        }
        this.fCompletionTokens = this.fCompleter.getSuggestedCompletion(this.fTokens);

        // Update the token rectangles.
        this.fTokenRects = this.fPainter.paint(this, this.fDryRunGraphics);

        // Update the format tip.
        if (this.fFormatTipLockCount == 0 && this.fEditable)
        {
            this.fFormatTip.update(this);
        }

        // Update the UI.
        this.fComponent.revalidate();
        this.fComponent.repaint();
    }

    public void closeFormatTip()
    {
        this.fFormatTip.close();
    }

    /**
     * Calls must be balanced by unlockFormatTip; while the count is above zero neither update()
     * nor the component listener refreshes the tip.
     */
    public void lockFormatTip()
    {
        this.fFormatTipLockCount++;
    }

    /**
     * Dropping to zero runs a full update(), which refreshes the tip once; an extra unlock leaves
     * the count below zero, and tip refreshes stay off.
     */
    public void unlockFormatTip()
    {
        if (--this.fFormatTipLockCount == 0)
        {
            this.update();
        }
    }

    //-----------------------------------------------------------
    // Hooks to be given contextual meaning in subclasses
    //-----------------------------------------------------------

    protected boolean isField(Token token)
    {
        // Field tokens drive auto-selection on click, Tab navigation, replaceFieldToken and
        // getSelectedFieldToken; with false for every token, none of these acts.
        return false;
    }

    protected boolean isSkippable(Token token)
    {
        // A skippable token is crossed as a whole by the arrow keys, as Ctrl does for any token.
        return false;
    }

    protected boolean isPrompt(Token token)
    {
        // The caret landing in a prompt token selects the entire token, and jumpToNextPromptIfAny
        // looks for these.
        return false;
    }

    /**
     * Applied in doPaste after tabs and line breaks are replaced and leading spaces are trimmed,
     * just before insertion.
     */
    protected String doExtraPasteFiltering(String data)
    {
        return data;
    }

    //-----------------------------------------------------------
    // Internal clipboard management
    //-----------------------------------------------------------

    private void showContextMenu(Point mousePoint)
    {
        // Cut and paste are disabled when the field is not editable; copy and select all stay
        // enabled. The menu itself acts through the same clipboard manager as the keys.
        final MJPopupMenu menu = new MJPopupMenu();
        menu.add(new MJAbstractAction(BuiltInResources.getString("action.cut"))
        {
            {
                setEnabled(fEditable);
                setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }
            public void actionPerformed(ActionEvent e)
            {
                fClipboardManager.doCut();
            }
        });
        menu.add(new MJAbstractAction(BuiltInResources.getString("action.copy"))
        {
            {
                setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }
            public void actionPerformed(ActionEvent e)
            {
                fClipboardManager.doCopy();
            }
        });
        menu.add(new MJAbstractAction(BuiltInResources.getString("action.paste"))
        {
            {
                setEnabled(fEditable);
                setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }
            public void actionPerformed(ActionEvent e)
            {
                fClipboardManager.doPaste();
            }
        });
        menu.add(new MJAbstractAction(BuiltInResources.getString("action.selectAll"))
        {
            {
                setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }
            public void actionPerformed(ActionEvent e)
            {
                selectAll();
            }
        });
        // The tip is closed and locked while the menu is open; hiding the menu unlocks it, and
        // reaching zero runs update(), which brings the tip back.
        this.closeFormatTip();
        this.lockFormatTip();
        menu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                unlockFormatTip();
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });

        menu.show(fComponent, (int)mousePoint.getX(), (int)mousePoint.getY());
    }

    /**
     * Moves text between the selection and the system clipboard, acting as owner of what it
     * copies; losing ownership needs no action.
     */
    private class ClipboardManager implements ClipboardOwner
    {
        /**
         * Copies the selected text and then deletes it; nothing happens without a selection or
         * when the field is read-only.
         */
        public void doCut()
        {
            if (!fEditable)
            {
                return;
            }
            if (fSelectionStart != fSelectionEnd)
            {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new StringSelection(getSelectedText()),
                        this);
                deleteSelection();
            }
        }

        public void doCopy()
        {
            if (fSelectionStart != fSelectionEnd)
            {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        new StringSelection(getSelectedText()),
                        this);
            }
        }

        /**
         * Reads plain text from the system clipboard, turns tabs, carriage returns and line feeds
         * into spaces so the text stays on one line, and inserts it at the caret, replacing any
         * selection. Example: "\tfoo\n" pasted into an empty field becomes " foo ", then "foo ".
         * Any exception while reading the clipboard is ignored and leaves the text unchanged.
         */
        public void doPaste()
        {
            if (!fEditable)
            {
                return;
            }
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
            {
                try
                {
                    String s = (String)t.getTransferData(DataFlavor.stringFlavor);
                    s = s.replaceAll("[\t\r\n]", " ");

                    // Leading whitespace is trimmed only if the document is
                    // empty or entirely selected.
                    while (s.startsWith(" ") &&
                          (fText.length() == 0 || getSelectedText().length() == fText.length()))
                    {
                        s = s.substring(1);
                    }

                    final String filtered = doExtraPasteFiltering(s);
                    insert(filtered);
                }
                catch (Exception ex)
                {
                }
            }
        }

        public void lostOwnership(Clipboard clipboard, Transferable contents)
        {
        }
    }

    //-----------------------------------------------------------
    // User interface used by subclasses
    //-----------------------------------------------------------

    public class TextComponent extends MJPanel
    {
        private TextComponent()
        {
            // On Mac slightly smaller font.
            if (PlatformInfo.isMacintosh())
            {
                // The font is 2 points smaller on macOS.
                this.setFont(this.getFont().deriveFont(this.getFont().getSize() - 2f));
            }
        }

        public FormattedTextField getOwner()
        {
            return FormattedTextField.this;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            // Painting into a copy keeps the painter's changes to color, font or transform from
            // leaking into the caller's Graphics.
            final Graphics2D g2 = (Graphics2D)g.create();
            fPainter.paint(FormattedTextField.this, g2);
            g2.dispose();
        }

        /**
         * Width is the right edge of the last token from a fresh dry-run layout, and height is
         * that token's height; with no tokens the size is 10 pixels by one line of the font.
         */
        @Override
        public Dimension getPreferredSize()
        {
            final Graphics2D g2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            try
            {
                if (fTokens.isEmpty())
                {
                    return new Dimension(10, g2.getFontMetrics(this.getFont()).getHeight());
                }
                else
                {
                    final Rectangle lastTokenRect = fPainter.paint(
                        FormattedTextField.this, g2).get(fTokens.get(fTokens.size()-1));
                    return new Dimension((int)lastTokenRect.getX() + (int)lastTokenRect.getWidth(),
                            (int)lastTokenRect.getHeight());
                }
            }
            finally
            {
                g2.dispose();
            }
        }

        @Override
        public void addNotify()
        {
            super.addNotify();

            // The window is only known once the component has been added to
            // the hierarchy.
            fWindow = SwingUtilities.windowForComponent(fComponent);
            // Adding the shared component listener to the window too makes window moves and
            // resizes reposition the tip.
            fWindow.addComponentListener(fComponentListener);

            // Listen to all parent scroll bars to update the format tip
            // positioning.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    JScrollPane scrollPane = (JScrollPane)TreeUtils.findAncestorComponent(fComponent, JScrollPane.class);
                    while (scrollPane != null)
                    {
                        listenToScrollbar(scrollPane.getVerticalScrollBar());
                        listenToScrollbar(scrollPane.getHorizontalScrollBar());
                        scrollPane = (JScrollPane)TreeUtils.findAncestorComponent(scrollPane.getParent(), JScrollPane.class);
                    }
                }
            });
        }
    }

    /**
     * Records the bar so dispose() can remove the listener; a pane without a given bar yields
     * null, which is skipped.
     */
    private void listenToScrollbar(JScrollBar scrollBar)
    {
        if (scrollBar != null)
        {
            this.fScrollBars.add(scrollBar);
            scrollBar.addAdjustmentListener(this.fAdjustmentListener);
        }
    }

    /**
     * Scrolls its single child horizontally with no scroll bars, by placing the child at minus the
     * offset and widening it by the same amount so the visible part still fills the wrapper.
     */
    private class Scroller extends MJPanel
    {
        private final Component fView;
        /**
         * Horizontal scroll distance in pixels; the branches that set it keep it at zero or above.
         */
        private int fOffset;

        Scroller(Component view)
        {
            this.fView = view;
            this.setLayout(null);
            this.add(this.fView);
            this.setOpaque(false);
        }

        @Override
        public void doLayout()
        {
            super.doLayout();

            // Shift the view left by the current scroll offset.
            this.fView.setBounds(-fOffset, 0, getWidth() + fOffset, getHeight());
        }

        /**
         * Scrolls only as far as needed to show the rectangle. Example: width 100, offset 0, caret
         * rectangle at x 150 and width 2: the right-edge branch sets the offset to 150 + 2 - 100 =
         * 52; a later rectangle at x 30 takes the left branch and sets it to 30.
         */
        @Override
        public void scrollRectToVisible(Rectangle r)
        {
            if ((int)r.getX() < this.fOffset)
            {
                // When scrolling left, move the offset to the left edge of
                // the rectangle.
                this.fOffset = Math.max(0, (int)r.getX());
                this.revalidate();
                this.repaint();
            }
            // The width of this component will initially be 0 until the first
            // layout completes.
            else if (this.getWidth() > 10 && (int)r.getX() + (int)r.getWidth() > this.getWidth() - this.fOffset)
            {
                // When scrolling right, choose the offset that makes the right
                // edge of the rectangle flush with the right edge of this
                // component.
                this.fOffset = Math.max(0, (int)r.getX() + (int)r.getWidth() - this.getWidth());
                this.revalidate();
                this.repaint();
            }
            else
            {
                // No scroll is needed, but keep the offset within the
                // content width.
                this.constrainToSize();
            }
        }

        /**
         * Limits the offset to the child's preferred width minus this width; example: preferred
         * 120, width 100, offset 52 becomes 20, so deleting text does not leave blank space on the
         * right.
         */
        public void constrainToSize()
        {
            final int maxOffset = Math.max(0, (int)this.fView.getPreferredSize().getWidth() - this.getWidth());
            if (maxOffset < this.fOffset)
            {
                this.fOffset = maxOffset;
                this.revalidate();
                this.repaint();
            }
        }
    }
}
