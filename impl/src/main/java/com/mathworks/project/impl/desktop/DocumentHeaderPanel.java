/*
 * Builds a header bar with white label text on a fixed blue background and an optional clickable
 * help icon on the right. The constructor sets the label and colors first, then lays out a
 * four-column form. The third column is a 16-pixel slot that holds the icon or, when there is no
 * icon, extra label width.
 */
package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.ResourceUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DocumentHeaderPanel extends MJPanel
{

    private MJLabel fLabel;
    private MJLabel fHelpButton;
    public static final Color HEADER_BACKGROUND = new Color(94, 133, 176);

    public DocumentHeaderPanel(String labelText) {
        // Passes no help icon, so the empty map path and topic id are never used.
        this(labelText, false, "", "");
    }

    public DocumentHeaderPanel(String labelText, boolean helpIcon, String helpMapPath, String helpTopicId)
    {
        initializeLabelAndColors(labelText);

        // Columns are a 3dlu margin, a growing label column, the 16px icon slot and a 3dlu margin.
        // Rows pad the vertically centered content by 2dlu.
        setLayout(new FormLayout("3dlu:none, fill:pref:grow, 16px, 3dlu:none",
                                 "2dlu:none, center:p:none, 2dlu:none"));

        CellConstraints cc = new CellConstraints();
        if (helpIcon) {
            initializeHelpButton(helpMapPath, helpTopicId);
            add(fHelpButton, cc.xy(3, 2));
            // The icon's parent is this panel, so this revalidates the header layout after the
            // icon is added.
            fHelpButton.getParent().revalidate();
        }

        // Without a help icon the label spans the icon column too, so its text can use that space.
        add(fLabel, cc.xyw(2, 2, helpIcon ? 1 : 2));
    }

    public void initializeLabelAndColors(String labelText)
    {
        setBackground(HEADER_BACKGROUND);

        fLabel = new MJLabel(labelText);
        fLabel.setForeground(Color.WHITE);
        setForeground(Color.WHITE);
    }

    public MJLabel getLabel()
    {
        return fLabel;
    }

    public void setLabel(String styledText)
    {
        fLabel.setText(styledText);
    }

    public void setTextColor(Color color)
    {
        fLabel.setForeground(color);
    }

    public void initializeHelpButton(final String mapPath, final String helpTopicId)
    {
        fHelpButton = new MJLabel(ResourceUtils.HELPICON);
        fHelpButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Hands the clicked component to the help service, with the map path and topic id
                // captured when the button was built.
                MLHelpServices.cshDisplayTopic(e.getComponent(), mapPath, helpTopicId);
            }
        });
        fHelpButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }
}
