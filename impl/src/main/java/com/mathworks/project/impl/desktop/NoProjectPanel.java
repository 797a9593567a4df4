/*
 * Shows the screen for when no project is open: a white card with an error icon and a bold
 * message, a link that creates and opens a new project, and an info text, all centred in the
 * panel. The link's click handler asks Utils for the next automatic project file in the current
 * directory reported by MatlabPath, then passes it with the given default target to the ProjectGUI
 * instance.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.HyperlinkMJLabel;
import com.mathworks.project.impl.ProjectGUI;
import com.mathworks.project.impl.Utils;
import com.mathworks.project.impl.model.Target;
import com.mathworks.util.ResolutionUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JComponent;

public class NoProjectPanel extends MJPanel {
    /**
     * A 14-point system font scaled for screen resolution, used for the link and the info text;
     * the error message later overrides it with a bold 18-point font.
     */
    static final Font TEXT_FONT = FontUtils.getSystemUIFont().deriveFont((float)ResolutionUtils.scaleSize(14));

    public NoProjectPanel(final Target defaultTarget, String deployLinkText, String info) {
        CellConstraints cc = new CellConstraints();        
        setName("panel.no.project.info");
        
        JComponent textPane = getTextPane(info);
        
        MJLabel errorLabel = new MJLabel(BuiltInResources.getScaledIcon("error_icon_24.png"));     
        JComponent contentPane = getTextPane(BuiltInResources.getString("link.noproject.error.msg"));
                
        MJPanel errorContentPane = new MJPanel();
        // The icon sits in a 25dlu column and the message in a 150dlu column after a 2dlu gap,
        // both aligned to the top.
        errorContentPane.setLayout(new FormLayout("25dlu,2dlu,150dlu", "top:d:none"));
        errorContentPane.setBackground(Color.WHITE);
        errorContentPane.setOpaque(true);        
        
        errorContentPane.add(errorLabel, cc.xy(1,1));
        contentPane.setFont(FontUtils.getSystemUIFont().deriveFont(Font.BOLD,
            ResolutionUtils.scaleSize(18)));
        errorContentPane.add(contentPane, cc.xy(3, 1)); 
   
        MouseAdapter deployClicked = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Evaluated on every click, so the project file is chosen from whatever directory
                // is current at that moment.
                File nextProj = Utils.getNextAutoProject(MatlabPath.getCurrentDirectory());
                ProjectGUI.getInstance().createAndOpen(nextProj, defaultTarget);
            }
        };
        
        HyperlinkMJLabel linkButton = new HyperlinkMJLabel(deployLinkText,
            deployClicked, "link.noproject.deploytool");
        linkButton.formatAsError();
        linkButton.setFont(TEXT_FONT);
        
        this.setOpaque(true);
        DocumentHeaderPanel linkButtonHeader = new DocumentHeaderPanel(BuiltInResources.getString("link.noproject.error.msg"));
        // Drawing the header text in the header's own background colour keeps the header band and
        // its height while its message blends in, leaving the error card below to show the
        // message.
        linkButtonHeader.setTextColor(linkButtonHeader.getBackground());
        
        /* Compose the header, error message, action link and info text */
        MJPanel actionLinkGroup = new MJPanel();
        // Rows 1, 3, 5 and 7 hold the header, error card, link and info text, with 10dlu spacer
        // rows between them; the header spans all six columns, and the others start at column 2 or
        // 3.
        actionLinkGroup.setLayout(new FormLayout("5dlu, 10dlu, 130dlu,140dlu,130dlu, 15dlu",
                "fill:pref:grow, 10dlu, top:d:none, 10dlu, center:pref:none, 10dlu, center:pref:none ,15dlu"));
        actionLinkGroup.setBackground(Color.WHITE);
        actionLinkGroup.setOpaque(true);        
                
        actionLinkGroup.add(linkButtonHeader, cc.xyw(1,1,6));

        actionLinkGroup.add(linkButton, cc.xyw(3, 5, 3));
        linkButton.lineWrap();
        actionLinkGroup.add(errorContentPane, cc.xyw(2, 3, 3));
        actionLinkGroup.add(textPane,cc.xyw(3, 7, 3));
       
        /* Center panel horizontally and vertically*/
        this.setLayout(new FormLayout(" left:d:grow, p,  right:d:grow",
                                                                        "30dlu:grow, p, 30dlu:grow"));      //top and bottom stretch
        // The outer layout puts the group in the middle cell, and the growing columns and rows on
        // each side keep it centred.
        CellConstraints cc2 = new CellConstraints();
        this.add(actionLinkGroup, cc2.xy(2, 2));   
    }
    
    /**
     * Wraps the text in a label that uses TEXT_FONT; callers may set another font afterwards, as
     * the error message does.
     */
    private static JComponent getTextPane(String text) {
        MJLabel label = new MJLabel();
        label.setText(text);
        label.setFont(TEXT_FONT);
        return label;
    }
}
