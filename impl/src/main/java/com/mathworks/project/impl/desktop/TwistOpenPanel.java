package com.mathworks.project.impl.desktop;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.ResourceUtils;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

/**
 * A panel with two sections -- a header panel and a content panel. The
 * content panel can be hidden/displayed by clicking on the twist proxy
 * in the header panel.
 */
public class TwistOpenPanel extends MJPanel
{
    private ImageIcon fCloseIcon;
    private ImageIcon fOpenIcon;
    private DocumentHeaderPanel fHeaderPanel;
    private MJPanel fContent;
    private boolean fIsOpen;
    private boolean fCanTwist;
    private CellConstraints fCellConstraints;
    private boolean fShowHelpButton;

    private static final Color PANEL_BORDER = new Color(223, 224, 222);
    private static final Color PANEL_BACKGROUND = new Color(248, 248, 246); 
    
    /**
     * No help button, with empty help text and topic.
     */
    public TwistOpenPanel(String label, String base, MJPanel cp, boolean twist)
    {
        this(label, base, cp, twist, false, "", "");
    }
    
    /**
     * Constructor.
     * @param label 
     *              The default text label for this panel.
     * @param base
     *              The base name for the contents
     * @param cp
     *              The content panel; set to null to use later
     * @param twist
     *              Default twist behavior
     * @param addHelpButton
     *              Whether to add a help button
     * @param helpText
     *              If addHelpButton is set, the help text
     * @param helpTopic
     *              If addHelpButton is set, the HTML help topic
     */
    public TwistOpenPanel(String label, String base, MJPanel cp, boolean twist, boolean addHelpButton, String helpText, String helpTopic)
    {
        fShowHelpButton = addHelpButton;
        if (fShowHelpButton) 
        {
            fHeaderPanel = new DocumentHeaderPanel(label, true, helpText, helpTopic);
        }
        else
        {
            fHeaderPanel = new DocumentHeaderPanel(label);
        }
        
        // Row 1 holds the header. Row 2 holds the content and takes the spare height.
        FormLayout fl = new FormLayout(
                "fill:pref:grow", 
                "center:d:none, center:d:grow"
                );
        fCellConstraints = new CellConstraints();
        this.setLayout(fl);
        this.add(fHeaderPanel, fCellConstraints.xy(1,1));
        
                fShowHelpButton = addHelpButton;
        // fIsOpen must be set before setContent, which reads it to hide closed content. Twistable
        // panels start closed; fixed panels start open and never change.
        fIsOpen = !twist;
        fCanTwist = twist;
        if (cp != null)
        {
            // The content is named base + ".panel", and the twist label is named base + ".twist".
            setContent(cp, base+".panel");
        }
        if (fCanTwist)
        {
            fCloseIcon = ResourceUtils.TWIST_CLOSED;
            fOpenIcon  = ResourceUtils.TWIST_OPEN;
            fHeaderPanel.getLabel().setIcon(fCloseIcon);
            fHeaderPanel.getLabel().setName(base + ".twist");

            fHeaderPanel.getLabel().addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    toggle(!fIsOpen);
                }
            });
            if (fContent != null) 
            {
                fContent.setVisible(false);
            }
        }
        
    }
    
    /**
     * Places the content in row 2 with a 1-pixel line border and 10-pixel padding.
     */
    private void setContent(MJPanel cp, String base)
    {
        this.fContent = cp;
        fContent.setName(base);
        fContent.setBackground(PANEL_BACKGROUND);
        fContent.setOpaque(true);
        fContent.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(PANEL_BORDER, 1),
                        BorderFactory.createEmptyBorder(10, 10, 10, 10)
                )
        );
        add(fContent, fCellConstraints.xy(1,2));
        // hide the content while the panel is closed.
        if (!fIsOpen) 
        {
            fContent.setVisible(false);
        }
    }
    
    /**
     * This and the methods below need a content panel passed to the constructor.
     */
    public void setCustomBackground(Color bg)
    {
        fContent.setBackground(bg);
    }
    
    public void setCustomHeaderLabel(String text)
    {
        fHeaderPanel.setLabel(text);
    }
    
    public void setLineBorder()
    {
        fContent.setBorder(BorderFactory.createLineBorder(PANEL_BORDER, 1));
    }
    
    /**
     * Does nothing on a panel that cannot twist; fIsOpen stays unchanged.
     */
    public void toggle(boolean open)
    {
        if (fCanTwist)
        {
            if (open)
            {
                fContent.setVisible(true);
                fHeaderPanel.getLabel().setIcon(fOpenIcon);
            }
            else
            {
                fContent.setVisible(false);
                fHeaderPanel.getLabel().setIcon(fCloseIcon);
            }
            fIsOpen = open;
        }
        
    }
    
    /**
     * Swaps in the black twist icons and shows the closed one regardless of fIsOpen. The next
     * toggle restores the icon that matches the state.
     */
    public void flattenPanel() {
        fHeaderPanel.setBackground(PANEL_BACKGROUND);
        fContent.setBackground(PANEL_BACKGROUND);
        this.setBorder(BorderFactory.createEmptyBorder());
        this.fContent.setBorder(BorderFactory.createEmptyBorder());
        fHeaderPanel.setTextColor(Color.BLACK);
        fCloseIcon = ResourceUtils.TWIST_CLOSED_BLACK;
        fOpenIcon  = ResourceUtils.TWIST_OPEN_BLACK;
        
        
        fHeaderPanel.getLabel().setIcon(fCloseIcon);
    }
}
