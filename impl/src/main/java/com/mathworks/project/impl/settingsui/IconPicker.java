/*
 * Lets the user choose an app icon from a grid of twelve bundled 24-pixel images, shown in an
 * undecorated popup frame that opens from the picker button. The chosen icon lives as a PNG beside
 * the project file, named after the project with the suffix "_24.png". Picking a grid icon copies
 * its resource over that file and shows it on the button. The frame and panel are built on the
 * first button press and reused after that; the frame hides on focus loss, on Escape, or after a
 * pick. updateFileName renames the stored file by copying and then deleting it, and each setData
 * with a non-null file notifies the change listeners.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.plaf.AppsLookAndFeel;
import com.sun.awt.AWTUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.io.FileUtils;

public class IconPicker extends AbstractParamWidget<File>{

    /**
     * The widget placed in the settings UI; its action listener opens the popup.
     */
    private PickerIconButton fComponent; 
    /**
     * Stays null until the first button press. Because fPanel is assigned in the same block, the
     * null check on fPanel decides whether the popup still has to be built.
     */
    private MJFrame fFrame; 
    private MJPanel fPanel;
    /**
     * The project-folder file that holds the icon image; grid picks are copied onto it.
     */
    private File fSelectedFile;
    /**
     * Kept in a field so that dispose can detach it from the button.
     */
    private ActionListener fActionListener;
    
    private static final String RES_PATH = "/com/mathworks/project/impl/resources/";
    private static final String EXTENSION_24 = "_24.png";
    /**
     * GAP_SIZE is the pixel width of each spacer row and column in the grid. BLOCK_SIZE is used
     * only to size the frame.
     */
    private static final int GAP_SIZE = 20;
    private static final int BLOCK_SIZE = 38;

    public static final String DEFAULT_ICON = "UserApp_DefaultGray_24.png";
    
    static {
        AppsLookAndFeel.install();
    }
    
    private Set<ChangeListener> fChangeListeners = new HashSet<ChangeListener>();
    
    public IconPicker(Param aParam, final Project aProject)
    {
        // widget
        fComponent = new PickerIconButton();
        fComponent.setName("sally.icon.button");
        fComponent.setToolTipText(BuiltInResources.getString("details.icon"));
        
        // popup frame
        fActionListener = new ActionListener() {
	    // Assigned when the panel is built and given focus each time the popup is shown.
	    private MJButton firstButton;

            public void actionPerformed(ActionEvent event) {
                
                // create the popup panel
                if (fPanel == null) {
                    fFrame = new MJFrame();
                    fFrame.setUndecorated(true);
                                        
                    // When the default screen supports translucency, the frame is made non-opaque
                    // so the panel's rounded corners are not drawn over an opaque background.
                    if (isTranslucencyCapable()) {
                        // Enable translucency
                        AWTUtilities.setWindowOpaque(fFrame, false);                        
                    }
                    
                    // panel for icons
                    fPanel = new MJPanel() {
                        // Fills the panel with a light gray and draws a 1-pixel darker border.
                        // Corners are rounded with a 20-pixel arc when translucency is available,
                        // and square otherwise. Using width-1 and height-1 keeps the border inside
                        // the component bounds.
                        @Override
                        public void paintComponent(Graphics aGraphics) {

                            Graphics2D g2d = (Graphics2D)aGraphics;
                            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            
                            if (isTranslucencyCapable()) {
                                int arcwidth = 20;
                                
                                g2d.setColor(new Color(240,240,240));
                                g2d.fillRoundRect(0, 0, getWidth()-1, getHeight()-1, arcwidth, arcwidth);
                                
                                g2d.setColor(new Color(120,120,120));
                                g2d.setStroke(new BasicStroke(1.f));
                                g2d.drawRoundRect(0,0,getWidth()-1, 
                                        getHeight()-1,
                                        arcwidth,arcwidth);
                            } 
                            else {
                                // anti-aliasing is set
                                g2d.setColor(new Color(240,240,240));
                                g2d.fillRect(0, 0, getWidth()-1, getHeight()-1);
                                
                                g2d.setColor(new Color(120,120,120));
                                g2d.setStroke(new BasicStroke(1.f));
                                g2d.drawRect(0,0,getWidth()-1, 
                                        getHeight()-1);
                            }
                        }
                    };
                   
                    // Nine columns alternate a 20px spacer with a centered preferred-size column,
                    // and seven rows do the same. The icon cells are therefore columns 2, 4, 6 and
                    // 8 and rows 2, 4 and 6.
                    fPanel.setLayout(new FormLayout(
                            "20px, center:d:none," + 
                            GAP_SIZE + "px, center:d:none,"+
                            GAP_SIZE + "px, center:d:none,"+ 
                            GAP_SIZE + "px, center:d:none," +
                            GAP_SIZE + "px", 
                            GAP_SIZE + "px, center:d:none," + 
                            GAP_SIZE + "px, center:d:none," +
                            GAP_SIZE + "px, center:d:none," +
                            GAP_SIZE + "px, "));

                    
                    // The arguments are row then column. An IOException from any icon stops the
                    // remaining buttons from being added and is only printed.
                    try {
                        firstButton = addPanelIconButton(DEFAULT_ICON, 2, 2);
                        addPanelIconButton("UserApp_DefaultBlue_24.png", 2, 4);
                        addPanelIconButton("UserApp_DefaultGreen_24.png",2, 6);
                        addPanelIconButton("UserApp_DefaultYellow_24.png",2, 8);

                        addPanelIconButton("UserApp_MathRed_24.png", 4, 2);
                        addPanelIconButton("UserApp_SignalOrange_24.png",4, 4);
                        addPanelIconButton("UserApp_StatsYellow_24.png",4, 6);
                        addPanelIconButton("UserApp_StarGreen_24.png",4, 8);

                        addPanelIconButton("UserApp_ImagePurple_24.png",6, 2);
                        addPanelIconButton("UserApp_DataGray_24.png",6, 4);
                        addPanelIconButton("UserApp_InterfacesDarkblue_24.png",6, 6);
                        addPanelIconButton("UserApp_UtilitiesTeal_24.png",6, 8);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    // Each dimension is the spacers plus 38px per icon block. The width is 5*20 +
                    // 4*38 = 252px and the height is 4*20 + 3*38 = 194px.
                    fFrame.setSize(new Dimension(GAP_SIZE*5 + BLOCK_SIZE*4, 
                            GAP_SIZE*4 + BLOCK_SIZE*3));


                    // add window focus listener so it'll be hidden when it loses focus
                    fFrame.addWindowFocusListener(new WindowFocusListener(){
                        public void windowGainedFocus(WindowEvent e) {}

                        public void windowLostFocus(WindowEvent e) {
                            fFrame.hide();
                        }
                    });
                        
                    // add key stroke listener so it'll be hidden when ESC key is hit
                    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0,false);
                    fFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke,"ESCAPE");
                    fFrame.getRootPane().getActionMap().put("ESCAPE",new AbstractAction() {

                        public void actionPerformed(ActionEvent e) {
                            fFrame.hide();
                        }
                    });
                                        
                    fPanel.setName("sally.icon.panel");
                    
                    fFrame.add(fPanel);
			
		}
		
		// estimate the frame location
		try{
		    // Places the popup 35px left of and 30px above the button's screen position.
		    // getLocationOnScreen throws when the button is not showing, and the fallback then
		    // uses the button's location relative to its parent.
		    fFrame.setLocation(
		            fComponent.getLocationOnScreen().x - 35
		            , fComponent.getLocationOnScreen().y - 30);
		}
		catch (IllegalComponentStateException e){
			fFrame.setLocation(fComponent.getLocation().x, fComponent.getLocation().y);
		}
		
		fFrame.show();
            // Try and get the focus onto the first button
                firstButton.requestFocus();
	}
	    
	};
        fComponent.addActionListener(fActionListener);
        
        DetailedToolTip.install(fComponent, aProject.getConfiguration(), aParam);

        //Default selection for the file chooser
        String projName = aProject.getFile().getName();
        if (projName.indexOf(".prj") != -1)
            projName = projName.substring(0, projName.lastIndexOf('.'));
        fSelectedFile = new File(aProject.getFile().getParent(),projName+EXTENSION_24);
        
        // An existing file that decodes as an image is shown unchanged. If the file is missing,
        // unreadable, or not decodable (ImageIO.read returns null), the default gray icon is
        // copied over it.
        if (fSelectedFile.exists()) {
            try {
                BufferedImage image = ImageIO.read (fSelectedFile);
                if (image != null) {
                    repaintIcon(new ImageIcon(image));
                } else {
                    updateFileAndRepaintIcon(DEFAULT_ICON);
                }
            } catch (IOException e) {
                updateFileAndRepaintIcon(DEFAULT_ICON);
            }
        }
        else {
            updateFileAndRepaintIcon(DEFAULT_ICON);
        }

        // No listener can be registered while the constructor runs, so this only stores the file
        // again.
        setData(fSelectedFile);
    }

    /**
     * Clears the listeners, disposes the popup frame only if it was ever built, and detaches the
     * button's action listener and tooltip.
     */
    public void dispose() {
        fChangeListeners.clear();

        if (fFrame != null) {
            fFrame.dispose();
        }

        fComponent.removeActionListener(fActionListener);
        DetailedToolTip.uninstall(fComponent);
    }

    public Component getComponent() {
        return fComponent;
    }

    public void setEnabled(boolean aEnabled) {
        // leave it enabled always
    }

    /**
     * A null file is ignored: the previous file stays and no event fires.
     */
    public void setData(File aDim) {
        if (aDim != null) {
            fSelectedFile = aDim;
            changeEvent();
        }
    }

    public File getData() {
        return fSelectedFile;
    }
    
    private void changeEvent() {
        for (ChangeListener listener : fChangeListeners) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }
    
    
    public void addChangeListener(ChangeListener aChangeListener) {
        fChangeListeners.add(aChangeListener);
    }
    
    
    public void removeChangeListener(ChangeListener aChangeListener) {
        fChangeListeners.remove(aChangeListener);
    }

    /**
     * Reads a bundled image from RES_PATH through a class resource stream, which the finally block
     * closes. A missing resource gives a null stream, which ImageIO.read rejects with
     * IllegalArgumentException rather than IOException.
     */
    public ImageIcon getIcon(String aIconName) throws IOException
    {
        InputStream stream = getClass().getResourceAsStream(RES_PATH+aIconName);
        try {
            ImageIcon imageIcon = new ImageIcon (
                    ImageIO.read (stream) );
            return imageIcon;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns null when no resource of that name exists under RES_PATH.
     */
    public URL getIconURL(String aIconName) throws IOException
    {
        return getClass().getResource(RES_PATH+aIconName);
    }

    /**
     * Adds one grid button at column aColumn and row aRow. Its name comes from the halved indices;
     * for example, row 4, column 6 gives "sally.icon.button.2.3". A click copies that icon onto
     * the stored file, updates the picker button and hides the popup.
     */
    private MJButton addPanelIconButton(final String aIconName,
            int aRow, int aColumn) throws IOException{
        
        ImageIcon imageIcon = getIcon(aIconName);
        final PanelIconButton button = new PanelIconButton(imageIcon);
        // add listener to the button
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent aE) {

                updateFileAndRepaintIcon(aIconName);
                
                // The model is disarmed before the frame hides, so the button does not keep its
                // armed state into the next showing.
                button.getModel().setArmed(false);
                // hide the popup
                fFrame.hide();
            }

        });

        CellConstraints cc = new CellConstraints();
        button.setName("sally.icon.button." + aRow/2 + "." + aColumn/2);
        fPanel.add(button, cc.xy(aColumn, aRow));
        
        return button;
    }
    
    
    /**
     * Copies the image first and then reloads it for display. If the copy fails, the button keeps
     * its old icon. If only the reload fails, the file has already changed while the button still
     * shows the old image. Either IOException is just printed.
     */
    private void updateFileAndRepaintIcon(String aIconName) {
        try {
            updateIconFile(aIconName);
            repaintIcon( getIcon(aIconName) );
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
           
    
    /**
     * Overwrites the icon file in the project folder with the bundled resource of that name.
     */
    private void updateIconFile(String aIconName) throws IOException{
        // copy the resources to the project folder
        org.apache.commons.io.FileUtils.copyURLToFile(getIconURL(aIconName),fSelectedFile);
    }
    
    /**
     * Ends with setData on the unchanged file object, so listeners still hear about each new image
     * even though the path stays the same.
     */
    private void repaintIcon(ImageIcon aIcon) {            
        fComponent.setIcon(aIcon);
        fComponent.repaint();
        setData(fSelectedFile);
    }
    
    /**
     * Queried both when the popup is built and on every panel paint.
     */
    public static boolean isTranslucencyCapable() {
        return AWTUtilities.isTranslucencyCapable(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
    }
    
    
    public MJPanel getPopupPanel() {
        return fPanel;
    }
    
    public MJFrame getPopupFrame() {
        return fFrame;
    }
    
    /**
     * Renames the stored icon to aString plus "_24.png" in the same directory. A null or empty
     * name, or one matching the current name, does nothing; for example, "old_24.png" with "new"
     * is copied to "new_24.png", then the old file is deleted and the new one is set. If the copy
     * fails, the method returns early and keeps the old file as the value.
     */
    public void updateFileName(String aString) {
        
        if (aString != null && !aString.equals("") && 
                !fSelectedFile.getName().equals(aString+EXTENSION_24)) {
             
            File dir = new File(fSelectedFile.getParent());
            File newFile = new File(dir, aString+EXTENSION_24);
            
            try {
                org.apache.commons.io.FileUtils.copyFile(fSelectedFile, newFile);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
                       
            // The old file is deleted only after the copy has succeeded.
            fSelectedFile.delete();
            
            setData(newFile);
        }
    }
    
    
    /** 
     * 
     * PanelIconButton Creates an MJButton with its own
     * UIClassID so it can be themed independently of other buttons
     * 
     */
    private class PanelIconButton extends MJButton {
        public PanelIconButton(Icon aIcon)
        {
            super(aIcon);
        }

        @Override
        public String getUIClassID()
        {
            // Swing looks up this button's UI delegate by this key, separately from ordinary
            // buttons.
            return "Project.AppsPanelButtonUI";
        }
    }
    
    /** 
     * 
     * PickerIconButton Creates an MJButton with its own
     * UIClassID so it can be themed independently of other buttons
     * 
     */
    private class PickerIconButton extends MJButton {

        @Override
        public String getUIClassID()
        {
            return "Project.AppsPickerButtonUI";
        }
    }

}
