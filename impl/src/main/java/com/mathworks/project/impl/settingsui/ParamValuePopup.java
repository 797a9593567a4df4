/*
 * Shows an undecorated dialog over a parent window, holding caller-supplied content above
 * OK/Cancel (Done on Mac) buttons. Callers set the callbacks before show(). The parent, content,
 * anchor and width callbacks are asserted, and they are queried again each time the popup is laid
 * out. Each parent window gets one dialog in a static map, shared by every instance that shows
 * over that window. A static owner set records which instance currently uses that dialog. Showing
 * one instance evicts the other owners of the same dialog, detaching their listeners and running
 * their hide callbacks. While an instance is shown, parent moves and resizes reposition the popup,
 * and hiding the dialog runs the hide callback.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJDialog;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.ReturnRunnable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class ParamValuePopup {
    
    /**
     * Prefix for component names: the buttons become prefix + ".ok" and prefix + ".cancel", and
     * the dialog becomes prefix + ".menu".
     */
    private final String fNamePrefix;
    
    /**
     * Suppliers rather than values, so the parent, anchor and width are re-read on every layout.
     */
    private ReturnRunnable<Window> fParentCallback;
    private ReturnRunnable<Component> fContentCallback;
    private ReturnRunnable<Point> fAnchorCallback;
    private ReturnRunnable<Integer> fWidthCallback;
    private Runnable fCommitCallback;
    private Runnable fCancelCallback;
    private Runnable fHideCallback;
    private ParameterRunnable<JComponent> fPreShowCallback;

    // Last parent returned by the parent callback; used when the callback returns null
    private Window fLastKnownParent;

    /**
     * Created once per instance so that exactly these listener objects can be removed again later.
     */
    private final ComponentListener fParentWindowListener;
    /**
     * Fires the hide callback when the shared dialog is hidden, whether by close, by Cancel or
     * Done, or by another owner's eviction path.
     */
    private final ComponentListener fPopupWindowListener;

    /**
     * An instance is in this set between show() and close(), or until another instance shows on
     * the same dialog. isShowing() reads it, and
     * close() does nothing for instances not in it.
     */
    private static Set<ParamValuePopup> sPopupOwners = new HashSet<ParamValuePopup>();
    /**
     * One undecorated dialog per parent window, reused across show calls and across instances.
     * Keys are held weakly.
     */
    private static Map<Window, MJDialog> sPopupsByParentWindow = new WeakHashMap<Window, MJDialog>();

    public ParamValuePopup(final String namePrefix) {
        this.fNamePrefix = namePrefix;
        // Any move or resize of the parent window re-anchors the popup and re-applies the width.
        fParentWindowListener = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                adjustPopupSizeAndPosition();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                adjustPopupSizeAndPosition();
            }
        };
        fPopupWindowListener = new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                if (fHideCallback != null) {
                    fHideCallback.run();
                }
            }
        };
    }

    public void setParentCallback(ReturnRunnable<Window> parent) {
        this.fParentCallback = parent;
    }
    
    public void setContentCallback(ReturnRunnable<Component> content) {
        this.fContentCallback = content;
    }
    
    public void setAnchorCallback(ReturnRunnable<Point> caret) {
        this.fAnchorCallback = caret;
    }
    public void setWidthCallback(ReturnRunnable<Integer> width) {
        this.fWidthCallback = width;
    }

    public void setCommitCallback(Runnable callback) {
        this.fCommitCallback = callback;
    }

    public void setCancelCallback(Runnable callback) {
        this.fCancelCallback = callback;
    }

    public void setHideCallback(Runnable hide) {
        this.fHideCallback = hide;
    }

    public void setPreShowCallback(ParameterRunnable<JComponent> preShow) {
        this.fPreShowCallback = preShow;
    }

    public void show() {
        assert  fParentCallback != null &&
                fContentCallback != null &&
                fAnchorCallback != null &&
                fWidthCallback != null;
        
        // Resolves the parent window, reuses or creates its dialog, and attaches both listeners to
        // it.
        final MJDialog popup = getPopup();
        
        // Another instance using this dialog no longer owns it
        for (ParamValuePopup other : new ArrayList<ParamValuePopup>(sPopupOwners)) {
            // Another instance is evicted only if its last known parent maps to this same dialog.
            // Owners on other windows keep their popups.
            if (other != this && other.fLastKnownParent != null
                    && sPopupsByParentWindow.get(other.fLastKnownParent) == popup) {
                sPopupOwners.remove(other);
                popup.removeComponentListener(other.fPopupWindowListener);
                other.fLastKnownParent.removeComponentListener(other.fParentWindowListener);
                if (other.fHideCallback != null) {
                    other.fHideCallback.run();
                }
            }
        }
        
        // Register us as active
        sPopupOwners.add(this);
        
        MJPanel mainContainer = new MJPanel(new BorderLayout(3, 3));
        
        // One action serves both the Cancel button and ESC. It closes first and then runs the
        // cancel callback, so isShowing() is already false inside that callback.
        final MJAbstractAction cancelAction = new MJAbstractAction(BuiltInResources.getString("button.cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
                if (fCancelCallback != null) {
                    fCancelCallback.run();
                }
            }
        };
        cancelAction.setTip(null);
        final MJButton okButton = new MJButton(BuiltInResources.getString("button.ok"));
        okButton.setName(fNamePrefix + ".ok");
        final MJButton cancelButton = new MJButton(cancelAction);
        cancelButton.setName(fNamePrefix + ".cancel");

        JPanel buttons;
        
        if (PlatformInfo.isMacintosh()) {
            okButton.putClientProperty("JButton.buttonType", "gradient");
            cancelButton.putClientProperty("JButton.buttonType", "gradient");
            okButton.setText(BuiltInResources.getString("button.done"));
            
            //On Mac, lay out the buttons directly with a FormLayout:
            buttons = new MJPanel(new FormLayout("fill:0dlu:grow, fill:d, fill:d", "fill:d"));
            final CellConstraints cc = new CellConstraints();
            buttons.add(cancelButton, cc.xy(2, 1));
            buttons.add(okButton, cc.xy(3, 1));
        } else {
            buttons = ButtonBarFactory.buildOKCancelBar(okButton, cancelButton);
        }

        // The content callback runs on every show, so each showing gets the component it returns
        // at that time.
        mainContainer.add(fContentCallback.run(), BorderLayout.CENTER);
        mainContainer.add(buttons, BorderLayout.SOUTH);

        final MJPanel popupContainer = new MJPanel(new BorderLayout(0, 0));
        // A fresh content pane replaces whatever an earlier show, by this or another instance,
        // left in the shared dialog.
        popup.setContentPane(popupContainer);

        if (fPreShowCallback != null) {
            // Receives the still-empty container, before the main content is added.
            fPreShowCallback.run(popupContainer);
        }

        //populate the content:
        popupContainer.add(mainContainer);
        
        //register ESC action:
        popupContainer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-popup");
        // The binding is active while focus is anywhere inside the popup.
        popupContainer.getActionMap().put("close-popup", cancelAction);
        
        //register commit action:
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Closes before committing, matching the cancel path's order.
                close();
                if (fCommitCallback != null) {
                    fCommitCallback.run();
                }
            }
        });

        //resize and adjust position...
        popup.setSize(fWidthCallback.run(), (int) mainContainer.getPreferredSize().getHeight());
        // Height comes from the content's preferred height and stays fixed. The adjust step then
        // places the popup at the anchor, so it becomes visible already positioned.
        adjustPopupSizeAndPosition();            

        //...then reveal the resized and adjusted popup
        popup.setVisible(true);
    }

    /**
     * Returns null when there is no parent callback or when neither the callback nor the last
     * known parent gives a window. Each listener is removed before it is added, so repeated calls
     * never attach it twice.
     */
    private MJDialog getPopup() {
        if (fParentCallback == null) {
            return null;
        }
        final Window parentWindow = getParent();
        if (parentWindow == null) {
            return null;
        }
        MJDialog popup = sPopupsByParentWindow.get(parentWindow);
        if (popup == null) {
            if (parentWindow instanceof Frame) {
                popup = new MJDialog((Frame) parentWindow);
            } else {
                popup = new MJDialog((Dialog) parentWindow);
            }
            popup.setUndecorated(true);
            sPopupsByParentWindow.put(parentWindow, popup);
        }
        // Renamed on every call, so a shared dialog carries the prefix of whichever instance
        // touched it last.
        popup.setName(fNamePrefix + ".menu");
        
        parentWindow.removeComponentListener(fParentWindowListener);
        parentWindow.addComponentListener(fParentWindowListener);

        popup.removeComponentListener(fPopupWindowListener);
        popup.addComponentListener(fPopupWindowListener);

        return popup;
    }

    /**
     * Falls back to the last window seen when the callback returns null, so close and
     * repositioning can still reach the dialog used before.
     */
    private Window getParent() {
        final Window parent = fParentCallback.run();
        if (parent == null) {
            return fLastKnownParent;
        } else {
            fLastKnownParent = parent;
        }
        return parent;
    }

    /**
     * Re-reads the width and anchor callbacks, keeps the current height and moves the dialog's
     * top-left corner to the anchor. It does nothing when no parent window resolves.
     */
    public void adjustPopupSizeAndPosition() {
        final MJDialog popup = getPopup();
        if (popup != null) {
            final Point anchor = fAnchorCallback.run();
            popup.setSize(fWidthCallback.run(), popup.getHeight());
            popup.setLocation((int) anchor.getX(), (int) anchor.getY());
        }
    }

    public void close() {
        // An instance that was never shown, already closed or evicted leaves the dialog alone,
        // even if another instance now uses it.
        if (!sPopupOwners.contains(this)) {
            return;
        }
        sPopupOwners.remove(this);
        final MJDialog popup = getPopup();
        if (popup != null) {
            popup.setVisible(false);
            // The listener is removed only later on the event thread, so the hidden event queued
            // by setVisible(false) is still delivered to it and the hide callback runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    popup.removeComponentListener(fPopupWindowListener);
                }
            });
        }
        // getPopup re-attached the parent listener, and this step detaches it again.
        final Window parentWindow = getParent();
        if (parentWindow != null) {
            parentWindow.removeComponentListener(fParentWindowListener);
        }
    }

    public boolean isShowing() {
        // Reports ownership, not the dialog's actual visibility.
        return sPopupOwners.contains(this);
    }
}
