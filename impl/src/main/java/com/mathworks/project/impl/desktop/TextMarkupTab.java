/*
 * Builds a toolstrip tab holding one section of six formatting buttons, each using an icon read
 * from a classpath resource. initializeToolstrip creates the buttons through makeAppButton, which
 * reads from this project's resources folder relative to this class, or through makeCommonButton,
 * which reads the shared icon folder through IconEnumerationUtils. It then adds the section to the
 * tab model.
 */
package com.mathworks.project.impl.desktop;

import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.toolstrip.DefaultToolstripTab;
import com.mathworks.toolstrip.ToolstripTab;
import com.mathworks.toolstrip.components.TSButton;
import com.mathworks.toolstrip.sections.FlowToolstripSection;

import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * ToolstripTab implementation for formatting buttons.
 */
public class TextMarkupTab extends DefaultToolstripTab {
    
    // resource locations of the button icons
    private static final String COMMON_RES_PATH = "/com/mathworks/common/icons/resources/";
    private static final String APPS_RES_PATH = "/com/mathworks/project/impl/resources/";
    
    /**
     * Mandatory id constructor
     */
    public TextMarkupTab() {
        // Passes the tab's id and display title to DefaultToolstripTab.
        super("deployment", "Deployment");
    }
    
    public void initializeToolstrip() {
        // Sets T as the tab's mnemonic key.
        this.setAttribute(ToolstripTab.MNEMONIC, "T");
        
        // --- add our section if we get here ---
        try {
            FlowToolstripSection markupSection = new FlowToolstripSection("markups", "Text Formatting");
            TSButton boldButton = makeAppButton("Bold_16.png", "<b>", "</b>");
            TSButton italicButton = makeAppButton("Italic_16.png", "<i>", "</i>");
            TSButton monoButton = makeAppButton("Monospace_16.png", "<tt>", "</tt>");
            TSButton linkButton = makeAppButton("Link_16.png", "<a href=\"\">", "</a>");
            TSButton bulletsButton = makeCommonButton("bulleted_list_ts_16.png", "<ul><li>", "</li></ul>");
            TSButton numbersButton = makeCommonButton("numbered_list_ts_16.png", "<ol><li>", "</li></ol>");
            
            markupSection.add(boldButton);
            markupSection.add(italicButton);
            markupSection.add(monoButton);
            markupSection.add(linkButton);
            markupSection.add(bulletsButton);
            markupSection.add(numbersButton);
            // The section joins the model only after all six icons load; an IOException from any
            // one of them leaves the tab without the section.
            this.getModel().add(markupSection);
        } catch (IOException e) {
            // NOP -- if there is an error reading we won't add a section
        }
    }


    private TSButton makeAppButton(String name, String openTag, String closeTag) throws IOException {
        // resources are in com.mathworks.project.impl.resources.
        try (java.io.InputStream in = getClass().getResourceAsStream(APPS_RES_PATH + name)) {
            return new TextFormatButton(new ImageIcon
                    (ImageIO.read(in)), 
                              openTag, closeTag );
        }
    }
    
    private TSButton makeCommonButton(String name, String openTag, String closeTag) throws IOException {
        // resources are in com.mathworks.common.icons.resources.
        try (java.io.InputStream in = IconEnumerationUtils.class.getResourceAsStream(COMMON_RES_PATH + name)) {
            return new TextFormatButton(new ImageIcon
                    (ImageIO.read(in)),
                    openTag, closeTag);
        }
    }
    
    /**
     * Toolstrip button with its own UI class id for text formatting.
     */
    private class TextFormatButton extends TSButton {
        private ActionListener fActionListener;
        private KeyListener fKeyListener;       
        
        TextFormatButton(ImageIcon img, String openTag, String closeTag) {
            super(img);
        }
        
        @Override
        public String getUIClassID() {
            // Swing looks up a button's UI delegate by this id, so a look and feel can give these
            // buttons a delegate separate from plain TSButtons.
            return "Project.FormatButtonUI";            
        }
        
        public void removeListeners() {
            removeActionListener(fActionListener);
            removeKeyListener(fKeyListener);
        }
    }


}
