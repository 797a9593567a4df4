/*
 * A button that wraps the selected text of a StringWidget's text component in a start tag and an
 * end tag, or inserts an empty tag pair at the caret when nothing is selected. The new text goes
 * through the widget's setData, then the caret is placed and focus returns to the field. Pressing
 * Enter while the button has focus also sends focus back to the field. removeListeners detaches
 * both listeners.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;
import javax.swing.text.JTextComponent;

/**
 * Button used to add text formatting to project settings text 
 * fields.
 */
public class TextFormatButton  extends MJButton{
	
	private ActionListener fActionListener;
	private KeyListener fKeyListener;
	
	public TextFormatButton(final ImageIcon inIcon, final StringWidget inStringWidget,
			final String inStartTag, final String inEndTag){

		super(inIcon);
		
		final JTextComponent oTextField = inStringWidget.getField();
	
		fActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent inEvent) {
				
				// check if the string widget has a watermark
				if (inStringWidget instanceof WatermarkedStringWidget && 
						((WatermarkedStringWidget)inStringWidget).watermarkIsDisplayed()){
					oTextField.setText("");
				}
				
				// The caret and selection are read before setData, because setData replaces the
				// whole text.
				int iCaretPos = oTextField.getCaretPosition();
				String oTextToCaret = oTextField.getText();
				String oSelectedText = oTextField.getSelectedText();
				
				if (oSelectedText == null){
					oTextToCaret = oTextToCaret.substring(0, iCaretPos) + inStartTag + inEndTag +
							oTextToCaret.substring(iCaretPos, oTextToCaret.length());
					
					inStringWidget.setData(oTextToCaret);
					
					// The caret lands between the tags. For example, caret 3 with start tag "<b>"
					// gives position 6.
					oTextField.setCaretPosition(iCaretPos + inStartTag.length());					
				}
				else{
					iCaretPos = oTextField.getSelectionStart();
					int iEnd = oTextField.getSelectionEnd();
					oTextToCaret = oTextToCaret.substring(0, iCaretPos) + inStartTag + oSelectedText + inEndTag +
							oTextToCaret.substring(iEnd, oTextToCaret.length());
					
					inStringWidget.setData(oTextToCaret);
					
					// The caret goes after the closing tag. For example, a selection from 2 to 5
					// with tags "<b>" and "</b>" gives 5 + 3 + 4 = 12, the end of the wrapped
					// text.
					oTextField.setCaretPosition(iEnd + inStartTag.length() + inEndTag.length());
				}
				
				oTextField.requestFocus();
			}
		};
		
			
		fKeyListener = new KeyListener(){
			public void keyPressed(KeyEvent e) {
				// do nothing
			}

			public void keyReleased(KeyEvent e) {
				// do nothing
			}

			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n'){
					oTextField.requestFocus();
				}
			}		
		};
		
		addActionListener(fActionListener);
		addKeyListener(fKeyListener);		
		
	}
	
	public void removeListeners(){
		removeActionListener(fActionListener);
		removeKeyListener(fKeyListener);	
	}

	
	@Override
	public String getUIClassID(){
        return "Project.AppsFormatButtonUI";
	}
	

}
