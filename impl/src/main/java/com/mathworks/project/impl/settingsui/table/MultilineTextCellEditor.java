/*
 * Edits a multi-line string parameter in a popup window anchored over its table cell instead of
 * inside the cell. setData fills the text area and opens the popup, the popup's commit or cancel
 * callbacks end table editing, and the base class's commitData writes getData back to the
 * configuration. A listener on the enclosing scroll pane's vertical bar moves or closes the popup
 * as the table scrolls, and dispose closes the popup and removes that listener.
 */
package com.mathworks.project.impl.settingsui.table;

import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTextArea;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.settingsui.ParamUtils;
import com.mathworks.project.impl.settingsui.ParamValuePopup;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.util.ReturnRunnable;
import com.mathworks.util.tree.TreeUtils;
import com.mathworks.widgets.SyntaxTextPane;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Creates an editor that presents a multiline text area for editing.
 */
public final class MultilineTextCellEditor extends AbstractSettingsCellEditor {

    private final PropertyTable<Param> fTable;
    private final ParamValuePopup fPopup;
    private final JTextComponent fTextField;
    private final JScrollPane fScrollPane;
    private final AdjustmentListener fScrollListener;

    private static final int VISIBLE_LINES = 10;

    public MultilineTextCellEditor(final PropertyTable<Param> table, 
                                   final int row, 
                                   final int column,
                                   Configuration configuration,
                                   Param param) {
        super(configuration, param);
        fTable = table;
        fPopup = new ParamValuePopup(param.getKey());
        
        // With no syntax for this parameter a plain text area is used; otherwise a syntax-aware
        // pane is created and set to that syntax. Both show VISIBLE_LINES rows and one column.
        String syntax = configuration.getParamSyntax(param.getKey());
        if (syntax == null) {
            fTextField = new MJTextArea(VISIBLE_LINES, 1);
        } else {
            fTextField = ParamUtils.createSyntaxTextPane(VISIBLE_LINES, 1);
            ParamUtils.updateSyntax((SyntaxTextPane) fTextField, syntax);
        }

        fPopup.setParentCallback(new ReturnRunnable<Window>() {
            public Window run() {
                return SwingUtilities.windowForComponent(fTable.getComponent());
            }
        });
        
        fPopup.setContentCallback(new ReturnRunnable<Component>() {
            public Component run() { 
                // A new scroll pane is wrapped around the same text area each time the popup asks
                // for its content.
                return new MJScrollPane(fTextField);
            }
        });

        fPopup.setAnchorCallback(new ReturnRunnable<Point>() {
            public Point run() {
                // The anchor is the cell's top-left corner converted from table to screen
                // coordinates, and the width callback below uses the cell width, so the popup
                // lines up with its cell.
                Rectangle cellRect = fTable.getCellRect(row, column);
                Point cellLocation = cellRect.getLocation();
                fTable.convertPointToScreen(cellLocation);
                return cellLocation;
            }
        });

        fPopup.setWidthCallback(new ReturnRunnable<Integer>() {
            public Integer run() {
                return (int) fTable.getCellRect(row, column).getWidth();
            }
        });

        // The focus-lost override set in setData is cleared before editing stops; cancel passes
        // true to stopEditing and commit passes false.
        fPopup.setCancelCallback(new Runnable() {
            public void run() {
                fTable.setOverrideStopEditingOnFocusLost(false);
                table.stopEditing(true);
            }
        });

        fPopup.setCommitCallback(new Runnable() {
            public void run() {
                fTable.setOverrideStopEditingOnFocusLost(false);
                table.stopEditing(false);
            }
        });
        
        // Keep the popup in step with its cell while the table scrolls
        fScrollPane = (JScrollPane) TreeUtils.findAncestorComponent(table.getComponent(), JScrollPane.class);
        if (fScrollPane != null) {
            fScrollListener = new AdjustmentListener() {
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    if (fPopup.isShowing()) {
                        // Only a 5 by 5 square at the cell's top-left corner is tested, so the
                        // popup stays while that corner is in view. For example, a cell at y 200
                        // in a view spanning 0 to 180 fails the test and the popup closes.
                        Rectangle cellRect = table.getCellRect(row,column);
                        cellRect.height = 5;
                        cellRect.width = 5;
                        // position the popup if the cell is visible; otherwise, discard it
                        if (fScrollPane.getViewport().getViewRect().contains(cellRect)) {
                            fPopup.adjustPopupSizeAndPosition();
                        } else {
                            fPopup.close();
                        }
                    }
                }
            };
            fScrollPane.getVerticalScrollBar().addAdjustmentListener(fScrollListener);
        } else {
            // Left null when the table is not inside a scroll pane; dispose checks fScrollPane
            // before removing the listener.
            fScrollListener = null;
        }
    }
    
    public void setData(Object value, String newValue) {
        fTextField.setText(value == null ? "" : value.toString());
        // Set before the popup shows so that focus moving into the popup does not end the edit.
        fTable.setOverrideStopEditingOnFocusLost(true);
        fPopup.show();
    }
    
    public Object getData() {
        return fTextField.getText();
    }

    public JComponent getComponent() {
        // No in-cell component is returned; all editing happens in the popup.
        return null;
    }

    public void dispose() {
        fPopup.close();
        if (fScrollPane != null) {
            fScrollPane.getVerticalScrollBar().removeAdjustmentListener(fScrollListener);
        }
    }

    public void activate() {
    }
}
