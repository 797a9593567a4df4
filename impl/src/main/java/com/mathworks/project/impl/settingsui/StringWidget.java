/*
 * Edits one string parameter with one of four controls, chosen once in the constructor: a syntax
 * pane when the configuration defines a syntax for the parameter, an editable suggestion combo
 * box, a single-line text field, or a multi-line text area. Exactly one of fField and fComboBox is
 * non-null, and every accessor branches on that. Edits in either control are reported through
 * document or item listeners. Project property listeners keep the syntax and the option-driven
 * value in step with the configuration, and dispose removes them. An optional character limit is
 * enforced by a document filter on the text control.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJTextArea;
import com.mathworks.mwswing.MJTextField;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.settingsui.validation.BasicTextValidator;
import com.mathworks.util.PlatformInfo;
import com.mathworks.widgets.SyntaxTextPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

/**
 * STRING parameter widget.
 */
public class StringWidget extends AbstractParamWidget<String> {
    /**
     * This is non-null only for a single-line field built without inHasColumns, and only that
     * style can show validation messages.
     */
    private final TextFieldWithValidation fFieldWithValidation;
    /**
     * This holds the text control for every style except the suggestion box, where it is null.
     */
    private final JTextComponent fField;
    private final MJComboBox fComboBox;
    /**
     * This is what gets placed in the layout: a scroll pane, the combo box itself, or a
     * transparent panel holding the field.
     */
    private final JComponent fComponent;
	private final Project fProject;
	/**
	 * This is kept so that dispose can remove it from the project. It is null when the widget has
	 * no syntax.
	 */
	private final PropertyChangeListener fSyntaxListener;
	private final PropertyChangeListener fPropertyChangeListener;

    public StringWidget(String tabName,
                        String inToolTip,
                        int inNumRows,
                        int inNumColumns,
                        boolean inHasColumns,
                        boolean isInline,
                        final Param paramDefinition,
                        final Project inProject) {

		fProject = inProject;
        String syntax = inProject.getConfiguration().getParamSyntax(paramDefinition.getKey());
		
        // A non-null syntax takes precedence over the widget style, so a syntax parameter never
        // gets a combo box or a validation field.
        if ( syntax != null ) {
            fComboBox = null;
            fField = ParamUtils.createSyntaxTextPane(inNumRows, inNumColumns);
            
            fSyntaxListener = new PropertyChangeListener () {
				public void propertyChange(PropertyChangeEvent oEvent) {               
					// Only syntax changes are applied, and every other project property change is
					// ignored.
					if ( Configuration.isParamSyntaxChange(oEvent) ) {
						ParamUtils.updateSyntax(((SyntaxTextPane) fField), (String) oEvent.getNewValue());
					}
				}
			};            
			fProject.addPropertyChangeListener(fSyntaxListener);
			
            // The current syntax is applied once here, because the listener only sees later
            // changes.
            ParamUtils.updateSyntax(((SyntaxTextPane) fField), syntax);
            fFieldWithValidation = null;            
            fComponent = new MJScrollPane(fField);
        }
        else {			            
            // The suggestion box is an editable combo box. It has no text field, no syntax
            // listener and no validation field.
            if (ParamUtils.getStringWidgetStyle(paramDefinition) == StringWidgetStyle.SUGGESTION_BOX ) {
                fComboBox = new MJComboBox (){ 
                	/**
                	 * Special getPreferredSize for Windows classic appearance workaround
                	 */
					public Dimension getPreferredSize() {
	                	if (PlatformInfo.isWindowsClassicAppearance()){
	                		return new Dimension ((int)super.getPreferredSize().getWidth() + 10, (int) super.getPreferredSize().getHeight());
	                	} else {
	                		return super.getPreferredSize();
	                	}
	                }
                };	
                
                if (inToolTip != null){
					DetailedToolTip.install(fComboBox, inProject.getConfiguration(), paramDefinition);
				}
                
                fComboBox.setEditable (true);
                fField = null;
                fFieldWithValidation = null;
				fSyntaxListener = null;

                // The suggestions become the combo's items in the order ParamUtils returns them.
                for ( String option : ParamUtils.getSuggestions(paramDefinition) ) {
                    fComboBox.addItem(option);
                }
                fComponent = fComboBox;
            }
            else if ( inNumRows < 2 ) {
				fComboBox = null;
				fSyntaxListener = null;
                // With inHasColumns, the control is a bare field shaped by the overrides below.
                // Otherwise the field comes from TextFieldWithValidation, so that validation
                // messages can be shown.
                if ( inHasColumns ) {
                    fField = new MJTextField() {
                        @Override
                        public void setEnabled(boolean isEnabled) {
                                // Disabling only makes the field read-only; the component itself
                                // stays enabled.
                                super.setEnabled(true);
                                super.setEditable(isEnabled); 
                        }

                        /**
                         * Narrow preferred width when the field is inline
                         */
                        public Dimension getPreferredSize() {
                            // An inline field reports a 10-pixel preferred width and a zero
                            // minimum width, so it can shrink to whatever width the surrounding
                            // layout gives it.
                            if (isInline) {
                                return new Dimension (10, (int) super.getPreferredSize().getHeight());
                            } else {
                                return super.getPreferredSize();

                            }
                        }

                        /**
                         * Zero minimum width when the field is inline
                         */
                        public Dimension getMinimumSize() {
                            if (isInline) {
                                return new Dimension (0, (int) super.getMinimumSize().getHeight());
                            } else {
                                return super.getMinimumSize();
                            }
                        }
                    };

                    ((MJTextField) fField).setColumns(20);
                    fField.setOpaque(false);
                    // The visible border is swapped for an empty border with the same insets, so
                    // the text keeps its position but no outline is drawn. If there is no border,
                    // or it has no insets, the border becomes null.
                    Border b = null;
                    if (fField.getBorder() != null) {
                        Insets fieldInsets = fField.getBorder().getBorderInsets(fField);
                        if (fieldInsets != null) {
                            b = BorderFactory.createEmptyBorder(fieldInsets.top, fieldInsets.left, fieldInsets.bottom, fieldInsets.right);
                        }
                    }
                    fField.setBorder(b);
                    fFieldWithValidation = null;
                }
                else {
					fFieldWithValidation = new TextFieldWithValidation();
                    fField = fFieldWithValidation.getTextField();
                    // A column count of zero or less falls back to 20 columns.
                    if ( ( inNumColumns > 0 ) && ( fField instanceof JTextField ) ) {
                        ( (JTextField) fField ).setColumns(inNumColumns);
                    }
					else{
						((JTextField) fField).setColumns(20);
					}
                }

                fComponent = new MJPanel();
                // With a positive column count the field keeps its default width. Otherwise the
                // single column grows to fill the panel.
                if ( inNumColumns > 0 ) {
                    fComponent.setLayout(new FormLayout("fill:d", "d"));
                }
                else {
                    fComponent.setLayout(new FormLayout("fill:d:grow", "d"));
                }
                fComponent.add(fField, new CellConstraints(1, 1));
                fComponent.setOpaque(false);

            }
            else {
				fComboBox = null;
				fSyntaxListener = null;
				fFieldWithValidation = null;
				// With two or more rows, the area gets inNumRows rows. When inNumColumns is zero
				// it wraps long lines at word boundaries.
				fField = new MJTextArea(inNumRows, 1);
				if ( inNumColumns == 0 ) {
					( (MJTextArea) fField ).setLineWrap(true);
					( (MJTextArea) fField ).setWrapStyleWord(true);
				}
				fComponent = new MJScrollPane(fField);
            }
        }

		// The tooltip is installed on text controls but not on the syntax pane. The combo box
		// already got its tooltip when it was built.
		if (fField != null && inToolTip != null && syntax == null) {
			DetailedToolTip.install(fField, inProject.getConfiguration(), paramDefinition);
		}
        
		if (fField != null) {
 			 fField.setName(tabName + ".field");
			 // Every change to the text control's document is passed to the listener from
			 // createDocumentListener.
			 fField.getDocument().addDocumentListener(createDocumentListener());

		}
		else if (fComboBox != null) {
			fComboBox.setName(tabName + ".field");
			// Selection changes call fireListeners. Typing in an editable combo does not change
			// the selection, so the editor's document is also listened to whenever the editor is a
			// text component.
			fComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					fireListeners();
				}
			});
            if (fComboBox.getEditor().getEditorComponent() instanceof JTextComponent) {
                ((JTextComponent) fComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(createDocumentListener());
            }
		}

        // With an option expression, the value follows the project property named by
        // Configuration.getEnumOptionsKey for this parameter. The current parameter value is
        // applied once at construction, because the listener only sees later changes.
        if ( paramDefinition.getOptionExpression() != null ) {
            fPropertyChangeListener = new PropertyChangeListener () {
				public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
					if ( propertyChangeEvent.getPropertyName().equals(Configuration.getEnumOptionsKey(paramDefinition)) ) {
						updateOptions((String) propertyChangeEvent.getNewValue());
					}
				}
			};
            inProject.addPropertyChangeListener(fPropertyChangeListener);
            updateOptions(inProject.getConfiguration().getParamAsString(paramDefinition.getKey()));
        }
        else {
            fPropertyChangeListener = null;
        }

		// The validator is attached to the text control and no reference to it is kept.
		if (paramDefinition.getValidationRule() != null) {
			new BasicTextValidator(fField, paramDefinition.getValidationRule());
		}
    }

    /**
     * setData touches Swing controls, so it is run through runOnEventDispatchThread instead of
     * being called directly.
     */
    private void updateOptions(final String newValue) {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                setData(newValue);
            }
        });
    }

    @Override
    public boolean showValidationMessage(ValidationMessage message) {
        // Returns true only when the message could be shown, which needs the
        // TextFieldWithValidation style. Every other style returns false.
        if ( fFieldWithValidation != null ) {
            fFieldWithValidation.setValidationMessage(message);
            return true;
        }
        return false;
    }

    @Override
    public void clearValidationMessage() {
        // Does nothing for styles that have no validation field.
        if ( fFieldWithValidation != null ) {
            fFieldWithValidation.clearValidationMessage();
        }
    }

    /**
     * Sets the widget's data.
     *
     * @param data The content to set
     */
    public void setData(String data) {
        if ( fField != null ) {
            fField.setText(data);
            // After the text is replaced, the view scrolls back to the top-left corner so a long
            // value is shown from its start.
            fField.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        }
        else {
            // Because the box is editable, the value is selected even if it is not among the
            // suggestions.
            fComboBox.setSelectedItem(data);
        }
    }

    public String getData() {
        // Carriage returns are removed, so "a\r\nb" comes back as "a\nb".
        if ( fField != null )

            return fField.getText().replaceAll("\r", "");
        else {
            // While the combo editor has focus, the typed text is read from the editor, because it
            // may not yet be the selected item. Otherwise the selected item is returned, or null
            // when nothing is selected.
            if ( fComboBox.getEditor().getEditorComponent().hasFocus() )
                return (String)fComboBox.getEditor().getItem();
            return ( fComboBox.getSelectedItem() == null ) ? null : fComboBox.getSelectedItem().toString();
        }
    }

    public Component getComponent() {
        return fComponent;
    }

    public JTextComponent getField() {
        return fField;
    }

    public void setFont(Font inFont) {
        if ( fField != null ) {
            fField.setFont(inFont);
        }
        else {
            fComboBox.setFont(inFont);
        }
    }

    /** {@inheritDoc} */
    public void dispose() {
        // Both project listeners are removed so the project no longer refers to this widget. A
        // syntax pane also gets its cleanup call.
        super.dispose();
		if (fSyntaxListener != null) {
			fProject.removePropertyChangeListener(fSyntaxListener);
		}
        if (fPropertyChangeListener != null) {
            fProject.removePropertyChangeListener(fPropertyChangeListener);
        }
        DetailedToolTip.uninstall(fField);
		if (fField instanceof SyntaxTextPane) {
			((SyntaxTextPane) fField).cleanup();
		}
    }

	/**
	 * For the inHasColumns field this only toggles editability, because of its setEnabled
	 * override.
	 */
	public void setEnabled(boolean enabled) {
		if ( fField != null ) {
            fField.setEnabled(enabled);
        }
        else {
            fComboBox.setEnabled(enabled);
        }
	}
	
	/**
	 * The limit applies only to the text control, so a suggestion combo box is not limited. The
	 * document must be an AbstractDocument, and the new filter replaces any filter already set on
	 * it.
	 */
	public void setCharacterLimit(final int inLimit){
		if((getField() != null)){
			Document oDocument = getField().getDocument();
			
			DocumentFilter oDocumentFilter = new DocumentFilter(){
				public void replace(FilterBypass fb, int inOffset,	int  inLength,	String text,	AttributeSet attrs) throws BadLocationException {
					// In an MJTextField, newlines become spaces, so pasted multi-line text stays
					// on one line and is counted that way.
					if (StringWidget.this.getField() instanceof MJTextField){
						text = text.replaceAll("\n", " ");
					}
					// The change is accepted when the current length plus the inserted length
					// minus the replaced length stays within inLimit. For example, with a limit of
					// 10, a length of 8 and "abcd" appended at offset 8, the total of 12 is too
					// long. Nothing follows the offset, so only "ab" (10 - 8 + 0 characters) is
					// inserted.
					if (fb.getDocument().getLength() + text.length() - inLength <= inLimit){
						super.replace(fb, inOffset, inLength, text, attrs);
					} 
					else if (StringWidget.this.getField().getText().length() - inOffset - inLength <= 0
							|| text.length() + StringWidget.this.getField().getText().length() - inLength <= inLimit){
						// Truncate text appended at the end; reject oversized inserts elsewhere
						super.replace(fb, inOffset, inLength, text.substring(0, inLimit - StringWidget.this.getField().getText().length() + inLength), attrs);
					}
				}
			};
			
			((AbstractDocument)oDocument).setDocumentFilter(oDocumentFilter);
		}
	}
}
