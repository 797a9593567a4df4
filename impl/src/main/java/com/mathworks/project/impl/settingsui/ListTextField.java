/*
 * Edits a delimited list of strings, files or folders through a text field with a "..." button
 * beside it, which opens a popup table holding one item per row. The popup's content callback
 * builds a new table and ListEditorModel from the field's current text. Its commit callback ends
 * any open cell edit and writes the model back into the field as delimited text, while its cancel
 * callback leaves the text as it was. The button, the pre-show callback and the hide callback keep
 * the button's enabled state, the highlight border and the popup-state listeners in step. Once the
 * panel is added to a container, it hooks into the nearest SettingsTabbedPane ancestor and closes
 * the popup when a tab change leaves the panel off the selected tab.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.ComponentUtils;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTable;
import com.mathworks.mwswing.MJTextField;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.settingsui.validation.BasicTextValidator;
import com.mathworks.project.impl.settingsui.validation.ListRule;
import com.mathworks.project.impl.settingsui.validation.ValidationRule;
import com.mathworks.project.impl.util.StringUtils;
import com.mathworks.util.MulticastChangeListener;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.ReturnRunnable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Component containing a list of strings represented as a single text field
 * with a popup-editor. This popup has its own table which can be used for
 * editing the list. Changes made can either be approved which puts
 * them into a real Swing text field which contains a delimited list or canceled
 * which leaves the text in the text field unchanged.
 * <p>
 * The text field represents a list in the delimited format understood by
 * {@link StringUtils}.
 */
public class ListTextField {
    private final TextFieldWithValidation fFieldWithValidation;
    private final MJTextField fTextField;
    private final ListTextFieldStyle fStyle;
    private final MJPanel fComponent;
    private final ParamValuePopup fPopup;
    /**
     * Private copy of the filters handed to the file browser, so later changes to the caller's
     * list have no effect here.
     */
    private final List<FileSetFilter> fFilters;
    /**
     * Border captured at construction, before any highlight, so that restoreOriginalBorder can
     * undo the pre-show highlight.
     */
    private final Border fOriginalBorder;
    private final String fNamePrefix;
    private final MJButton fPopupButton;
    private final boolean fSettingsTableStyle;
    /**
     * Notified when the button opens the popup and again when the popup hides.
     */
    private final MulticastChangeListener fPopupStateListeners;
    /**
     * Set by installBasicTextValidator and read only when a PopupCellEditor is constructed, so it
     * reaches only popup tables built after installation.
     */
    private ValidationRule fElementRule;
    private ChangeListener fTabListener;
    private SettingsTabbedPane fTabbedPane;
    /**
     * Replaced each time createPopupTable runs; the commit callback reads both this and
     * fCurrentPopupModel, so it relies on the content callback having run first.
     */
    private MJTable fCurrentPopupTable;
    private ListEditorModel fCurrentPopupModel;
    /**
     * Every character splits items when parsing; only the first character joins them when writing.
     */
    private String fDelimiters = StringUtils.LIST_DELIMITER;

    public ListTextField(final String namePrefix, final ListTextFieldStyle style, final boolean settingsTableStyle) {
        // Delegates with an empty filter list.
        this(namePrefix, style, settingsTableStyle, new ArrayList<FileSetFilter>());
    }

    public ListTextField(final String namePrefix, final ListTextFieldStyle style, final boolean settingsTableStyle, final List<FileSetFilter> filters) {
        fStyle = style;
        fPopupStateListeners = new MulticastChangeListener();
        fNamePrefix = namePrefix;
        fFilters = new ArrayList<FileSetFilter>(filters);

        fFieldWithValidation = new TextFieldWithValidation();
        fTextField = fFieldWithValidation.getTextField();
        fTextField.setColumns(20);
        fTextField.setName(namePrefix + ".field");
        fOriginalBorder = fTextField.getBorder();
        fSettingsTableStyle = settingsTableStyle;

        fPopup = new ParamValuePopup(namePrefix);
        // The parent window is looked up on each call, because the panel may not be inside a
        // window yet when this constructor runs.
        fPopup.setParentCallback(new ReturnRunnable<Window>() {
            @Override
            public Window run() {
                return SwingUtilities.windowForComponent(fComponent);
            }
        });
        
        fPopup.setContentCallback(new ReturnRunnable<Component>() {
            @Override
            public Component run() {
                return createPopupTable();
            }
        });
        
        // Converts the field's location from parent to screen coordinates and moves down by the
        // field's height, so the popup opens just under the field; e.g. a field at (10, 20) in a
        // parent shown at (100, 200) with height 22 gives (110, 242).
        fPopup.setAnchorCallback(new ReturnRunnable<Point>() {
            @Override
            public Point run() {
                final Point loc = fTextField.getLocation();
                SwingUtilities.convertPointToScreen(loc, fTextField.getParent());
                return new Point((int) loc.getX(), (int) (loc.getY() + fTextField.getHeight()));
            }
        });
        // The popup matches the width of the whole panel, button included.
        fPopup.setWidthCallback(new ReturnRunnable<Integer>() {
            @Override
            public Integer run() {
                return fComponent.getWidth();
            }
        });
        fPopup.setCommitCallback(new Runnable() {
            @Override
            public void run() {
                // Stopping the edit first pushes the value still being typed in a cell into the
                // model; without this, toString would miss that value.
                if (fCurrentPopupTable.isEditing())
                    fCurrentPopupTable.getCellEditor().stopCellEditing();
                fTextField.setText(fCurrentPopupModel.toString());
                fTextField.requestFocus();
            }
        });
        fPopup.setCancelCallback(new Runnable() {
            @Override
            public void run() {
                fTextField.requestFocus();
            }
        });
        fPopup.setHideCallback(new Runnable() {
            @Override
            public void run() {
                // Re-enables the button disabled when the popup was opened, and removes the
                // highlight.
                fPopupButton.setEnabled(true);
                restoreOriginalBorder();
                fPopupStateListeners.stateChanged(new ChangeEvent(this));
            }
        });
        fPopup.setPreShowCallback(new ParameterRunnable<JComponent>() {
            @Override
            public void run(final JComponent parameter) {
                // Highlight the component under the popup:
                if (!PlatformInfo.isMacintosh()) {
                    // Two-pixel line, white in high-contrast mode and black otherwise, set on both
                    // the field and the popup component; skipped on Mac, just as
                    // restoreOriginalBorder is.
                    final LineBorder highlightBorder = new LineBorder(
                            MJUtilities.isHighContrast() ? Color.WHITE : Color.BLACK, 2);
                    fTextField.setBorder(highlightBorder);
                    parameter.setBorder(highlightBorder);
                }
            }
        });

        // Use the tab pane's state and selection change listener to close the popup if the settings panel changes:

        fTabListener = new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                // Closes the popup only when it is showing and the selected tab no longer contains
                // this panel.
                if (!isClosedOrOnActiveTab()) {
                    fPopup.close();
                }
            }
        };

        // When this component is added to a settings panel and that panel is attached to a tabbed pane
        // we hook in to that tabbed pane so that we can be informed of any changes in the active tab.
        // If the active tab changes when the popup table is showing we close the popup.
        fComponent = new MJPanel(new GridBagLayout()) {
            @Override
            public void addNotify() {
                // After the superclass call, a later event-queue task walks up the parents to the
                // first SettingsTabbedPane. If one is found, the listener is moved from any
                // earlier pane to it, so a re-added panel is never registered twice; if none is
                // found, the earlier registration is kept.
                super.addNotify();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Component c = fComponent;
                        while (c != null && !(c instanceof SettingsTabbedPane)) {
                            c = c.getParent();
                        }
                        if (c != null) {
                            if (fTabbedPane != null) {
                                fTabbedPane.removeTabChangeListener(fTabListener);
                            }
                            fTabbedPane = (SettingsTabbedPane) c;
                            fTabbedPane.addTabChangeListener(fTabListener);
                        }
                    }
                });
            }

            @Override
            public void requestFocus() {
                // Focus requests on the panel are forwarded to the text field.
                fTextField.requestFocus();
            }
        };
        fComponent.setOpaque(false);
        fPopupButton = new PopupButton(false, fSettingsTableStyle);
        fPopupButton.setName(namePrefix + ".button");
        fPopupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The button stays disabled while the popup is open; the hide callback enables it
                // again.
                fPopupButton.setEnabled(false);
                fPopup.show();
                fPopupStateListeners.stateChanged(new ChangeEvent(this));
            }
        });

        final GridBagConstraints gbc = new GridBagConstraints();
        // Gap between field and button: 0 in settings-table style, otherwise 1 pixel on Mac and 3
        // elsewhere.
        final int rightInset = fSettingsTableStyle ? 0 : (PlatformInfo.isMacintosh() ? 1 : 3);
        gbc.insets = new Insets(0, 0, 0, rightInset);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The field takes all extra width; the button gets no weight and no fill, so it keeps its
        // preferred size.
        gbc.weightx = 1.0;
        fComponent.add(fTextField, gbc);
        gbc.gridx++;
        gbc.weightx = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        fComponent.add(fPopupButton, gbc);
    }

    public JTextField getTextField() {
        return fTextField;
    }

    public void dispose() {
        // Unhooks the tab listener and closes the popup on the event dispatch thread.
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            @Override
            public void run() {
                if (fTabbedPane != null) {
                    fTabbedPane.removeTabChangeListener(fTabListener);
                    fTabbedPane = null;
                }
                fPopup.close();
            }
        });
    }

    private boolean isClosedOrOnActiveTab() {
        // True when the popup is hidden, when no tabbed pane was found, or when the selected tab
        // contains this panel; false if the popup is showing and no tab is selected.
        return !fPopup.isShowing() || fTabbedPane == null ||
                (fTabbedPane.getSelectedComponent() != null &&
                        ComponentUtils.isChild(fComponent, fTabbedPane.getSelectedComponent()));
    }

    public void setToolTipText(final String toolTip) {
        fTextField.setToolTipText(toolTip);
    }

    public void setFont(final Font font) {
        fTextField.setFont(font);
    }

    public String getToolTipText() {
        return fTextField.getToolTipText();
    }

    public boolean showValidationMessage(final ValidationMessage message) {
        fFieldWithValidation.setValidationMessage(message);
        // Always reports the message as shown.
        return true;
    }

    public void clearValidationMessage() {
        fFieldWithValidation.clearValidationMessage();
    }

    public void setEnabled(final boolean enabled) {
        fTextField.setEnabled(enabled);
        fPopupButton.setEnabled(enabled);
    }

    public void setStringList(final List<String> strings) {
        // Any open popup is closed first, since its table was built from the old text; items are
        // then joined with only the first delimiter character, e.g. with ",;" they are joined with
        // ",".
        fPopup.close();
        fTextField.setText(StringUtils.listToDelimitedString(strings, fDelimiters.substring(0, 1)));
    }

    /**
     * Each character of delimiters separates the items of the string list; the first joins them.
     */
    public void setCustomDelimiters(final String delimiters) {
        // Affects only later parsing and joining; text already in the field is not reformatted.
        fDelimiters = delimiters;
    }

    public void setFileList(final List<File> files) {
        fPopup.close();
        // Joins with StringUtils' default delimiter, not fDelimiters.
        fTextField.setText(StringUtils.listToDelimitedString(files));
    }

    public List<String> getStringList() {
        // Splits on any character of fDelimiters.
        return StringUtils.delimitedStringToList(fTextField.getText(), fDelimiters);
    }

    public List<File> getFileList() {
        final List<File> files = new ArrayList<File>();
        // Parses with StringUtils' default delimiter, not fDelimiters, and makes one File per
        // item.
        for (final String s : StringUtils.delimitedStringToList(fTextField.getText())) {
            files.add(new File(s));
        }
        return files;
    }

    public void addDocumentListener(final DocumentListener listener) {
        fTextField.getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(final DocumentListener listener) {
        fTextField.getDocument().removeDocumentListener(listener);
    }

    public void addPopupStateListener(final ChangeListener listener) {
        fPopupStateListeners.addChangeListener(listener);
    }

    public void removePopupStateListener(final ChangeListener listener) {
        fPopupStateListeners.removeChangeListener(listener);
    }

    public Component getComponent() {
        return fComponent;
    }

    private void restoreOriginalBorder() {
        if (!PlatformInfo.isMacintosh()) {
            fTextField.setBorder(fOriginalBorder);
        }
    }

    public boolean isPopupShowing() {
        return fPopup.isShowing();
    }

    public void installBasicTextValidator(final ValidationRule elementRule) {
        fElementRule = elementRule;
        // The whole field is validated by wrapping the element rule in a ListRule that splits on
        // ";", independent of fDelimiters; the rule is also kept for popup cell editors created
        // later.
        new BasicTextValidator(fTextField, new ListRule(elementRule, ";"));
    }

    private Component createPopupTable() {
        // Builds a new table and model on each call, and stores both in fields for the commit
        // callback.
        fCurrentPopupTable = new MJTable() {
            @Override
            public Dimension getPreferredSize() {
                // Preferred width follows the panel's current width; height stays the table's own.
                return new Dimension(fComponent.getWidth(), (int) super.getPreferredSize().getHeight());
            }

            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // Viewport height is ten rows plus 4 pixels, so ten rows show before scrolling; a
                // 16-pixel row height gives 164.
                return new Dimension((int) super.getPreferredScrollableViewportSize().getWidth(), getRowHeight() * 10 + 4);
            }
        };
        // Keeps a cell edit open when the table loses focus; the commit callback ends it
        // explicitly.
        fCurrentPopupTable.putClientProperty("terminateEditOnFocusLost", false);
        fCurrentPopupTable.setName(fNamePrefix + ".table");
        // No header: the model has a single column with an empty name.
        fCurrentPopupTable.setTableHeader(null);
        fCurrentPopupModel = new ListEditorModel(fTextField.getText(), fDelimiters);
        fCurrentPopupTable.setModel(fCurrentPopupModel);
        // Applies to every cell, because the model reports String as its column class.
        fCurrentPopupTable.setDefaultEditor(String.class, new PopupCellEditor());
        final MJScrollPane scrollPane = new MJScrollPane(fCurrentPopupTable);
        scrollPane.setName(fNamePrefix + ".scroller");
        return scrollPane;
    }

    /**
     * "..." button sized relative to its text; the small variant is used inside the popup's cell editor.
     */
    private static class PopupButton extends MJButton {
        /**
         * True for the browse button inside the cell editor, false for the button beside the
         * field.
         */
        private final boolean fSmall;

        PopupButton(final boolean small, final boolean settingsTableStyle) {
            super("...");
            fSmall = small;
            // Gradient button type only on Mac, and only for the main button outside
            // settings-table style.
            if (PlatformInfo.isMacintosh() && !fSmall && !settingsTableStyle) {
                putClientProperty("JButton.buttonType", "gradient");
            }
        }

        @Override
        public Dimension getMinimumSize() {
            // Before the button has graphics, the default minimum is returned unchanged; otherwise
            // the width is the text's measured width times 1.5 for the small button or 2.0 for the
            // main one, with the default height; e.g. text 12 pixels wide gives 18 or 24.
            final Graphics2D g = (Graphics2D) getGraphics();
            final Dimension def = super.getMinimumSize();
            if (g == null)
                return def;
            final Rectangle2D rect = getFont().getStringBounds(getText(), g.getFontRenderContext());
            // Releases the graphics context obtained from getGraphics.
            g.dispose();
            return new Dimension((int) (rect.getWidth() * (fSmall ? 1.5 : 2.0)), (int) def.getHeight());
        }

        @Override
        public Dimension getPreferredSize() {
            // On Mac the main button keeps the look-and-feel preferred size; in every other case
            // the preferred size is the computed minimum.
            if (PlatformInfo.isMacintosh() && !fSmall) {
                return super.getPreferredSize();
            } else {
                return getMinimumSize();
            }
        }
    }

    /**
     * Starts the browser at the row's current value; the popup editor calls this only for the
     * FILES and DIRECTORIES styles, since STRINGS editors have no browse button.
     */
    private void browseForFilesOrFolders(final JTable table, final int row, final JTextComponent textField) {
        if (fStyle == ListTextFieldStyle.FILES) {
            final File start = new File((String) table.getValueAt(row, 0));
            final File[] arr = BrowseUtils.browseFile(fComponent, true, start, fFilters);
            if (arr != null && arr.length > 0) {
                // The first chosen file replaces the edited row both in the model and in the open
                // editor's text.
                table.setValueAt(arr[0].toString(), row, 0);
                textField.setText(arr[0].toString());
                int currentRow = row + 1;
                for (int i = 1; i < arr.length; i++) {
                    // Each further file goes to the next row whose trimmed text is blank; e.g.
                    // browsing from row 2 with three files, a filled row 3 and empty rows 4 and 5
                    // puts them in rows 2, 4 and 5. The model always keeps at least one blank row
                    // past its last set row, so the scan finds one.
                    while (table.getValueAt(currentRow, 0).toString().trim().length() > 0) {
                        currentRow++;
                    }
                    table.setValueAt(arr[i].toString(), currentRow, 0);
                }
            }
        } else if (fStyle == ListTextFieldStyle.DIRECTORIES) {
            final File start = new File((String) table.getValueAt(row, 0));
            BrowseUtils.browseFolder(fComponent, start, new ParameterRunnable<File>() {
                @Override
                public void run(final File file) {
                    // Sets both the open editor and the model, so the chosen folder survives
                    // whether or not the edit is later stopped.
                    textField.setText(file.toString());
                    table.setValueAt(file.toString(), row, 0);
                }
            });
        } else {
            throw new IllegalStateException(fStyle.toString());
        }
    }

    /**
     * Cell editor used in the popup table: a plain text field for STRINGS, or the text field with
     * a small browse button for files and folders; it remembers the table and row being edited for
     * the browse action.
     */
    private class PopupCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final Component fEditorComponent;
        private final MJTextField fEditorTextField;
        private JTable fTable;
        private int fRow;
        private BasicTextValidator fValidator;

        PopupCellEditor() {
            fEditorTextField = new MJTextField();
            fEditorTextField.setName(fNamePrefix + ".celleditor");
            fEditorTextField.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 2));

            if (fElementRule != null) {
                // Element validation exists only if a rule was installed before this editor was
                // built; its messages are switched off inside cells.
                fValidator = new BasicTextValidator(fEditorTextField, fElementRule);
                fValidator.setMessageAllowed(false);
            }

            if (fStyle == ListTextFieldStyle.STRINGS) {
                fEditorComponent = fEditorTextField;
            } else {
                final MJButton browseButton = new PopupButton(true, false);
                browseButton.setName(fNamePrefix + ".celleditor.button");
                final MJPanel panel = new MJPanel(new BorderLayout(0, 0));
                panel.setBackground(fEditorTextField.getBackground());
                panel.add(fEditorTextField, BorderLayout.CENTER);
                panel.add(browseButton, BorderLayout.EAST);
                browseButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        browseForFilesOrFolders(fTable, fRow, fEditorTextField);
                    }
                });
                fEditorComponent = panel;
            }
        }

        @Override
        public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
                                                     final int row, final int column) {
            // Stored for the browse button, which acts on the row currently being edited.
            fTable = table;
            fRow = row;
            if (fValidator != null) {
                // Clears validation state left from the previously edited cell.
                fValidator.reset();
            }

            fEditorTextField.setText(value.toString());
            return fEditorComponent;
        }

        @Override
        public Object getCellEditorValue() {
            return fEditorTextField.getText();
        }
    }

    /**
     * Single-column table model holding the parsed items plus blank padding rows. fRealTokenCount
     * is one past the last row that held a parsed or newly set value, and every row at or past it
     * is blank. toString joins every row, padding included, with the first delimiter character.
     */
    private static class ListEditorModel implements TableModel {
        private final List<String> fData;
        private final List<TableModelListener> fListeners = new ArrayList<TableModelListener>();
        private final String fDelimiters;
        private int fRealTokenCount;

        ListEditorModel(final String str, final String delimiters) {
            fDelimiters = delimiters;
            fData = StringUtils.delimitedStringToList(str, delimiters);
            fRealTokenCount = fData.size();
            // The constructor has no listeners yet, so padding is added silently.
            addExtraRows(false); // N.B. Must not fire events.
        }

        @Override
        public int getRowCount() {
            return fData.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public String getColumnName(final int columnIndex) {
            return "";
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
            return true;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            return fData.get(rowIndex);
        }

        private void addExtraRows(final boolean fireEvents) {
            // Pads to at least ten rows, then adds one more blank row if none lies past
            // fRealTokenCount; e.g. 3 items give 10 rows, 10 items give 11, and setting row 10 of
            // those 11 gives 12.
            while (fData.size() < 10) {
                fData.add("");
                if (fireEvents) {
                    fireAddForLastRow();
                }
            }
            if (fData.size() == fRealTokenCount) {
                fData.add("");
                if (fireEvents) {
                    fireAddForLastRow();
                }
            }
        }

        private void fireAddForLastRow() {
            for (final TableModelListener listener : fListeners) {
                // Fired once per added row, describing the newly appended last row as an insert.
                listener.tableChanged(new TableModelEvent(this, fData.size() - 1, fData.size() - 1,
                        TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
            }
        }

        @Override
        public void setValueAt(final Object value, final int rowIndex, final int columnIndex) {
            // Only actually track changes to values that really happen:
            if (!((String) value).trim().equals(fData.get(rowIndex))) {
                fData.set(rowIndex, (String) value);
                for (final TableModelListener listener : fListeners) {
                    listener.tableChanged(new TableModelEvent(this, rowIndex));
                }
                // Setting a row past the current count extends fRealTokenCount to include it, so a
                // blank spare row is then appended.
                if (rowIndex > fRealTokenCount - 1) {
                    fRealTokenCount = rowIndex + 1;
                }
                // Insert events are fired here, since the table is now listening.
                addExtraRows(true);
            }
        }

        @Override
        public void addTableModelListener(final TableModelListener listener) {
            fListeners.add(listener);
        }

        @Override
        public void removeTableModelListener(final TableModelListener listener) {
            fListeners.remove(listener);
        }

        @Override
        public String toString() {
            return StringUtils.listToDelimitedString(fData, fDelimiters.substring(0, 1));
        }
    }
}
