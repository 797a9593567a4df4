/*
 * Shows a deployment process's log in a read-only HTML text pane. Lines come from two paths: the
 * DeploymentProcessMonitor that setProcess registers on a process, and the LogDisplay returned by
 * getDisplay. Both call println, which only queues a PrintlnRequest on fPrinter; the queue's
 * callback hands lists of requests to run. run works on the event dispatch thread: it escapes each
 * line with clean, groups lines of the same type under one font tag and appends the HTML at the
 * end of the document. fEcho is shared by both paths and suppresses command lines only; copying a
 * selection and getPlainText turn the HTML back into text through htmlToPlainText.
 */
package com.mathworks.project.impl.logui;

import com.mathworks.jmi.Matlab;
import com.mathworks.mwswing.MJTextPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.DeploymentProcess;
import com.mathworks.project.api.DeploymentProcessMonitor;
import com.mathworks.project.api.SubProcessType;
import com.mathworks.project.impl.InterruptibleQueue;
import com.mathworks.services.FontPrefs;
import com.mathworks.services.binding.MatlabKeyBindings;
import com.mathworks.util.ParameterRunnable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang.StringEscapeUtils;

public final class BuildProgressTextArea {

    private MJTextPane fTextPane;
    private StringWriter fPlainText;
    private DeploymentProcessMonitor fMonitor;
    /**
     * Buffers requests off the caller's thread; every append and clear reaches the pane only
     * through this queue.
     */
    private InterruptibleQueue<PrintlnRequest> fPrinter;
    /**
     * Read by both the monitor and the LogDisplay, so one setEcho call governs command echo on
     * both paths.
     */
    private boolean fEcho = true;
    private DeploymentProcess fProcess;
    /**
     * Replaced by setProcess; getSelectedText and run read this field at call time, so they always
     * use the kit that is currently installed.
     */
    private HTMLEditorKit fEditorKit;
    private static final String HTML_PREFIX = "<html><body>";
    private static final String HTML_SUFFIX = "</body></html>";
    private static final String MATLAB_LINK_PREFIX = "matlab:"; //$NON-NLS-1$
    private HyperlinkListener fHyperlinkListener;

    /**
     * Queues a final clear, then strips the pane of its context menu, UI delegate, hyperlink
     * listener and editor kit and detaches it from its parent before disposing the queue.
     */
    public void dispose() {
        clear();
        if (fTextPane != null) {
            fTextPane.removeContextMenu();

            if (fTextPane.getUI() != null)
            {
                fTextPane.getUI().uninstallUI(fTextPane);
            }

            if (fHyperlinkListener != null) {
                fTextPane.removeHyperlinkListener(fHyperlinkListener);
            }

            if (fEditorKit != null) {
                fEditorKit.deinstall(fTextPane);
            }

            final Container parent = fTextPane.getParent();
            if (parent != null)
            {
                parent.remove(fTextPane);
            }
        }

        if (fPrinter != null) {
            fPrinter.dispose();
        }

        try {
            if (fPlainText != null) {
                fPlainText.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names must match LogMessageType's constants, because write maps one to the other with
     * valueOf. FontPrefs.getCodeFont() is read once, when the enum is initialized.
     */
    private static enum MessageType {
        COMMAND (Color.BLACK, FontPrefs.getCodeFont()),
        /**
         * A null colour makes getFontTag omit the colour attribute, so output uses the pane's
         * default text colour.
         */
        OUTPUT (null, FontPrefs.getCodeFont()),
        ERROR (Color.RED, FontPrefs.getCodeFont());

        private final Font fFont;
        private final Color fColor;
        
        MessageType(final Color color, final Font font) {
            fFont = font;
            fColor = color;
        }

        /**
         * Example: a 10 pt font named Monospaced with Color.RED gives <font size="10pt"
         * face="Monospaced" color="#ff0000">.
         */
        public String getFontTag() {
            final StringBuilder gf = new StringBuilder();
            gf.append("<font"); //$NON-NLS-1$
            gf.append(" size=\""); //$NON-NLS-1$
            gf.append(fFont.getSize());
            gf.append("pt"); //$NON-NLS-1$
            gf.append("\""); //$NON-NLS-1$
            gf.append(" face=\""); //$NON-NLS-1$
            gf.append(fFont.getName());
            gf.append("\""); //$NON-NLS-1$
            if (fColor != null) {
                gf.append(" color=\""); //$NON-NLS-1$
                gf.append(getColorString());
                gf.append("\""); //$NON-NLS-1$
            }
            gf.append(">"); //$NON-NLS-1$
            return gf.toString();
        }

        /**
         * Requires a non-null colour and so throws NullPointerException for OUTPUT; getFontTag
         * calls it only when a colour is set.
         */
        public String getColorString() {
            final StringBuilder cs = new StringBuilder();
            cs.append("#"); //$NON-NLS-1$
            cs.append(getTwoDigitHex(fColor.getRed()));
            cs.append(getTwoDigitHex(fColor.getGreen()));
            cs.append(getTwoDigitHex(fColor.getBlue()));
            return cs.toString();
        }

        /**
         * Pads single hex digits so each channel takes exactly two characters: 10 gives "0a" and
         * 255 gives "ff".
         */
        private static String getTwoDigitHex(final int code) {
            String hex = Integer.toHexString(code);
            if (hex.length() < 2) {
                hex = "0" + hex; //$NON-NLS-1$
            }
            return hex;
        }

    };

    public BuildProgressTextArea() {

        // The callback forwards each list of queued requests to run, which does the Swing work.
        fPrinter = new InterruptibleQueue<PrintlnRequest>(1000, new ParameterRunnable<List<PrintlnRequest>>() {

            @Override
            public void run(final List<PrintlnRequest> printlnRequests) {
                BuildProgressTextArea.this.run(printlnRequests);
            }

        });
        
        fPlainText = new StringWriter();
        fEditorKit = new HTMLEditorKit();

        // Copying a selection serializes the selected range as HTML through the editor kit and
        // strips it to text, so <br> elements become line breaks. If serialization throws, the
        // text from super is kept.
        fTextPane = new MJTextPane() {
            @Override
            public String getSelectedText() {
                String selectedText = super.getSelectedText();

                try {
                    final Position selectionStart = getDocument().createPosition(getSelectionStart());
                    final Position selectionEnd = getDocument().createPosition(getSelectionEnd());
                    // The selection length (end minus start) sizes the writer and is the length
                    // passed to write.
                    final StringWriter selectionWriter = new StringWriter(selectionEnd.getOffset() - selectionStart.getOffset());
                    fEditorKit.write(selectionWriter, getDocument(), selectionStart.getOffset(), selectionEnd.getOffset() - selectionStart.getOffset());
                    selectedText = htmlToPlainText(selectionWriter.toString());
                } catch (IOException e) {
                } catch (BadLocationException e) {
                }

                return selectedText;
            }
        };

        fTextPane.registerWithKeyBindingManager(MatlabKeyBindings.getManager(), "MATLABDesktop"); //$NON-NLS-1$
        ((DefaultCaret) fTextPane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

        // On activation reads the href of the anchor; a link such as "matlab:disp(1)" has its
        // prefix stripped and "disp(1)" is evaluated through evalConsoleOutput. Other hrefs are
        // ignored.
        fHyperlinkListener = new HyperlinkListener() {

            @Override
            public void hyperlinkUpdate(final HyperlinkEvent he) {
                if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    final String link = ((AttributeSet) he.getSourceElement().getAttributes().getAttribute(HTML.Tag.A)).getAttribute(HTML.Attribute.HREF).toString();
                    if (link.startsWith(MATLAB_LINK_PREFIX)) {
                        final Matlab matlabInstance = new Matlab();
                        matlabInstance.evalConsoleOutput(link.substring(MATLAB_LINK_PREFIX.length()));
                    }
                }
            }

        };

        fTextPane.addHyperlinkListener(fHyperlinkListener);
        fTextPane.setContentType("text/html"); //$NON-NLS-1$
        // Starts from an empty body so that run's insertHTML always has an HTMLDocument to append
        // to.
        fTextPane.setText(HTML_PREFIX + HTML_SUFFIX);
        fTextPane.setEditorKit(fEditorKit);
        fTextPane.setName("progress.details.text"); //$NON-NLS-1$
        fTextPane.setEditable(false);
        fTextPane.setWrapping(false);

        // Commands are echoed only when they are non-empty and fEcho is set; output and error
        // lines are always queued; lifecycle callbacks do nothing.
        fMonitor = new DeploymentProcessMonitor() {

            @Override
            public void subProcessStarted(SubProcessType type) {
                // Do nothing
            }

            @Override
            public void commandStarted(String command) {
                if (!command.isEmpty() && fEcho) {
                    println(command, MessageType.COMMAND);
                }
            }

            @Override
            public void commandOutput(final String line) {
                println(line, MessageType.OUTPUT);
            }

            @Override
            public void commandError(final String line) {
                println(line, MessageType.ERROR);
            }

            @Override
            public void finished() {
            }

            @Override
            public void failed() {
            }

            @Override
            public void canceled() {
            }

        };

    }

    /**
     * Controls whether or not commands are echoed.
     * This does not affect the echoing of output or errors.
     * @param echo See description
     */
    public void setEcho(final boolean echo) {
        fEcho = echo;
    }

    public LogDisplay getDisplay() {
        return new LogDisplay() {
            @Override
            public void setLive(final boolean live) {
                // Opacity is the only visible difference between live and non-live display.
                fTextPane.setOpaque(live);
            }

            @Override
            public void clear() {
                // Clearing from the display is moved onto the event dispatch thread before it
                // touches the queue.
                MJUtilities.runOnEventDispatchThread(new Runnable() {
                    @Override
                    public void run() {
                        BuildProgressTextArea.this.clear();
                    }
                });
            }

            @Override
            public void write(final LogMessage message) {
                // Applies the same echo rule as the monitor, so a COMMAND message is dropped while
                // echo is off.
                if (!fEcho && message.getType() == LogMessageType.COMMAND) {
                    return;
                }
                // Maps by enum name; a LogMessageType with no matching MessageType would throw
                // IllegalArgumentException.
                println(message.getLine(), MessageType.valueOf(message.getType().toString()));
            }

            @Override
            public void flush() {
                fPrinter.force();
            }
        };
    }

    /**
     * Detaches from the previous process, installs a new editor kit over an empty document, then
     * attaches to the new process. A null process throws at the addMonitor call.
     */
    public void setProcess(final DeploymentProcess process) {
        if (fProcess != null) {
            fProcess.removeMonitor(fMonitor);
        }
        fEditorKit = new HTMLEditorKit();
        fTextPane.setText(HTML_PREFIX + HTML_SUFFIX);
        fTextPane.setEditorKit(fEditorKit);
        fProcess = process;
        fProcess.addMonitor(fMonitor);
    }

    /**
     * A request is either a clear marker, with null line and type, or one line with its style.
     */
    private class PrintlnRequest {
        private final String fLine;
        private final MessageType fMessageType;
        private final boolean fClear;

        PrintlnRequest(final boolean clear) {
            fClear = clear;
            fLine = null;
            fMessageType = null;
        }

        PrintlnRequest(final String line, final MessageType messageType) {
            fLine = line;
            fClear = false;
            fMessageType = messageType;
        }

        public String getLine() {
            return fLine;
        }

        public MessageType getType() {
            return fMessageType;
        }

        public boolean isClear() {
            return fClear;
        }
    }

    /**
     * Builds one HTML string for the whole list and makes a single insertion. Three OUTPUT lines
     * followed by one ERROR line give <font …>a<br />b<br />c<br /></font><font …
     * color="#ff0000">e<br /></font>.
     */
    private void run(final List<PrintlnRequest> requests) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                final HTMLDocument doc = (HTMLDocument) fTextPane.getDocument();
                final StringBuilder text = new StringBuilder();
                MessageType lastMessageType = null;
                int diffTypeCounter = 0;

                for (final PrintlnRequest request : requests) {
                    if (request.isClear()) {
                        fTextPane.setText(""); //$NON-NLS-1$
                    } else {
                        final String line = clean(request.getLine());
                        final MessageType messageType = request.getType();
                        // Blank or whitespace-only lines are skipped without changing the current
                        // block.
                        if (line == null || line.trim().length() <= 0) {
                            continue;
                        }
                        if (lastMessageType != null && lastMessageType == messageType) {
                            // cause next text to be appended to the last message block
                            // up to 500 lines. after that, re-close the message tag and start
                            // another
                            if (diffTypeCounter > 500) {
                                text.append("</font>"); //$NON-NLS-1$
                                text.append(messageType.getFontTag());
                                diffTypeCounter = 0;
                            } else {
                                diffTypeCounter++;
                            }
                        } else {
                            if (lastMessageType != null) {
                                text.append("</font>"); //$NON-NLS-1$
                            }
                            diffTypeCounter = 0;
                            text.append(messageType.getFontTag());
                        }
                        text.append(line);
                        text.append("<br />"); //$NON-NLS-1$
                        lastMessageType = messageType;
                    }
                }
                // Closes whichever block is still open at the end of the list.
                text.append("</font>"); //$NON-NLS-1$

                try {
                    final String s = text.toString();
                    // Appends at the current end of the document with no pops or pushes, so the
                    // new content follows the existing body content.
                    fEditorKit.insertHTML(doc, doc.getLength(), s, 0 /* popDepth */, 0 /* pushDepth */, null /* insert tag */);

                    // The scroll is queued behind the current event so that the pane's height
                    // includes the inserted lines; the one-pixel rectangle targets the bottom row.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            fTextPane.scrollRectToVisible(new Rectangle(0, fTextPane.getHeight() - 1, 1, 1));
                        }
                    });
                } catch (Exception e) {
                    // Insertion failures surface as an unchecked exception on the event dispatch
                    // thread.
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Only enqueues, so callers on any thread do no Swing work here.
     */
    private void println(final String text, final MessageType messageType) {
        fPrinter.request(new PrintlnRequest(text, messageType));
    }

    /**
     * Drops CR and LF, collapses other runs of whitespace to one space, and discards tags except
     * an exact <br>, which becomes a newline; the result is trimmed and its entities unescaped.
     * Example: "<p>a  b<br>c &amp; d</p>" gives "a b\nc & d".
     */
    private static String htmlToPlainText(final String html) {
        final StringBuilder plainText = new StringBuilder();
        boolean lastWhitespace = false;

        for (int i = 0; i < html.length(); i++) {
            final char ch = html.charAt(i);
            if (ch == '\r' || ch == '\n'){
                continue;
            } else if (Character.isWhitespace(ch)) {
                if (lastWhitespace) continue;
                plainText.append(' ');
                lastWhitespace = true;
            } else if (ch == '<') {
                final StringBuilder tagContents = new StringBuilder();
                // Consumes the tag up to '>' or the end of the input, so an unclosed '<' swallows
                // the rest of the string.
                while ((++i) < html.length() && html.charAt(i) != '>'){
                    tagContents.append(html.charAt(i));
                }
                final String tagName = tagContents.toString().trim();
                if (tagName.equalsIgnoreCase("br")) { //$NON-NLS-1$
                    plainText.append("\n"); //$NON-NLS-1$
                }
            } else {
                lastWhitespace = false;
                plainText.append(ch);
            }
        }

        return StringEscapeUtils.unescapeHtml(plainText.toString().trim());
    }

    /**
     * Turns a raw process line into HTML-safe markup while letting anchor tags through, so matlab:
     * links in output stay clickable.
     */
    private static String clean(final String s) {
        String val = s;

        //remove characters preceded by backspaces
        final Pattern pat = Pattern.compile("[^\b]\b"); //$NON-NLS-1$
        Matcher matcher = pat.matcher(val);
        // Repeats until no pair is left, so stacked backspaces work: "ab\b\bc" becomes "a\bc" and
        // then "c".
        while (matcher.find()) {
            val = matcher.replaceAll(""); //$NON-NLS-1$
            matcher = pat.matcher(val);
        }

        // Drops one trailing newline so that it does not add an extra break after the <br /> that
        // run appends.
        if (val != null && val.endsWith("\n")) { //$NON-NLS-1$
            val = val.substring(0, val.length() -1);
        }

        if (val != null) {
            // Escapes '<' unless it is followed by 'a' or '/' and escapes '>' unless it is
            // preceded by 'a' or '"', so "x<y" becomes "x&lt;y" while <a href="matlab:f">go</a>
            // survives. Tabs become four non-breaking spaces and remaining newlines become <br>.
            val = val.replaceAll("[^\b]\b", ""). //$NON-NLS-1$ //$NON-NLS-2$
                    replaceAll("\r", ""). //$NON-NLS-1$ //$NON-NLS-2$
                    replaceAll("\\Q<\\E([^a/])", "&lt;$1"). //$NON-NLS-1$ //$NON-NLS-2$
                    replaceAll("([^a\"])\\Q>\\E", "$1&gt;"). //$NON-NLS-1$ //$NON-NLS-2$
                    replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;").replaceAll("\n", "<br>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return val;
    }

    public JComponent getComponent() {
        return fTextPane;
    }

    public String getPlainText() {
        // Converts the pane's full HTML, not just the selection.
        return htmlToPlainText(fTextPane.getText());
    }

    /**
     * Drops queued lines that have not been shown, then queues a clear and forces the queue to
     * process it.
     */
    public void clear() {
        fPrinter.cancelPendingRequests();
        fPrinter.request(new PrintlnRequest(true));
        fPrinter.force();
    }
}
