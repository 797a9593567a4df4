/*
 * Shows an image file as an icon in a small panel and makes that file the widget's value. Clicking
 * the icon, or the gray "edit" strip that appears while the mouse is over it, opens a file chooser
 * limited to the configured filters. An approved choice goes through setData, which swaps the
 * displayed icon and the stored file and then notifies the registered change listeners. A null
 * file resets both to the default icon path.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.jmi.MatlabPath;
import com.mathworks.mwswing.MJFileChooserPerPlatform;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.FileSetRule;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A composite ParamWidget with an Icon display and an editing link
 */
public class IconFileChooserWidget extends AbstractParamWidget<File> {
    private final MJPanel fComponent;
    private final MJLabel fLinkLabel; 
    private final MJLabel fIconLabel;
    private File fIconFile;
    private final List<FileSetFilter> fFilters;
    /**
     * Overlay strip placed across the middle row of the icon. The icon label's hover handlers show
     * and hide it, and clicking it opens the chooser just as clicking the icon does.
     */
    MJLabel fEditLabel = new MJLabel("edit");
    

    /**
     * Path used when a constructor gets a null or empty path, and when setData receives null.
     */
    private static final String DEFAULT_ICON_FILE = "c:\\matlab.ico"; 
    private static final String[] DEFAULT_FILE_FILTERS = new String[]{"ico", "jpeg", "jpg", "bmp", "tif", "tiff", "gif"} ;

    /**
     * Listeners that changeEvent calls after every setData. Being a HashSet, it registers a
     * listener added twice only once and calls listeners in no fixed order.
     */
    private Set<ChangeListener> fChangeListeners = new HashSet<ChangeListener>();

    /**
     * Builds one filter holding one FileSetRule per pattern, each created with false as its second
     * argument. It returns null rather than an empty filter when no patterns are passed.
     */
    public static FileSetFilter createFileSetFilter(final String aDescription, String... aFilters) {
        if (aFilters.length == 0)
            return null ;
        
        FileSetFilter f = new FileSetFilter(aDescription);
        
        for ( String s : aFilters ) {
            f.addRule(new FileSetRule(s, false));
        }
        
        return f ;
    }
    
    public IconFileChooserWidget(Param aParam, Project aProject) {
        this(aParam, aProject, new ArrayList<FileSetFilter>(0), DEFAULT_ICON_FILE);
    }

    public IconFileChooserWidget(Param aParam, Project aProject, String aFilePath) {
        this(aParam, aProject, new ArrayList<FileSetFilter>(0), aFilePath);
    }

    public IconFileChooserWidget(Param aParam, final Project aProject, List<FileSetFilter> aFilters) {
        this(aParam, aProject, aFilters, DEFAULT_ICON_FILE);
    }

    /**
     * A null or empty path falls back to the default. The filter list is copied, so later changes
     * to the caller's list do not reach the chooser, and a null list becomes an empty one.
     */
    public IconFileChooserWidget(Param aParam, final Project aProject, List<FileSetFilter> aFilters, String aFilePath) {
        
        String filePath;
        if (aFilePath == null || aFilePath.isEmpty())
            filePath = DEFAULT_ICON_FILE;
        else
            filePath = aFilePath;
        
        fIconFile = new File(filePath);
        
        ImageIcon icon = new ImageIcon(filePath);
        if (aFilters == null) {
            fFilters = new ArrayList<FileSetFilter>(0);
        } else {
            fFilters = new ArrayList<FileSetFilter>(aFilters);
        }
        
        fLinkLabel = new MJLabel("Change icon");
        fLinkLabel.setVisible(false);
        
        fIconLabel = new MJLabel(icon, MJLabel.CENTER);
        // Entering the icon makes the overlay visible and opaque, and leaving hides it. Each
        // handler repaints the whole panel so the overlay change shows at once.
        fIconLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                modifyIcon();
            }
            
            public void mouseEntered(MouseEvent e) {
                fEditLabel.setVisible(true);
                fEditLabel.setOpaque(true);
                fComponent.repaint();
            }
            
            public void mouseExited(MouseEvent e) {
                fEditLabel.setVisible(false);
                fComponent.repaint();
            }
        });
        
        fEditLabel.setBackground(Color.GRAY);
        fEditLabel.setVisible(false);
        fEditLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                modifyIcon();
            }
        
        });
        
        
        // The layout has one 30dlu column between two 3dlu margins and three 10dlu rows. The icon
        // spans all nine cells, while the edit label spans the three columns of row 2 only, so it
        // sits across the icon's middle.
        FormLayout formLayout = new FormLayout("3dlu,30dlu,3dlu", "10dlu,10dlu,10dlu");
        fComponent = new MJPanel(formLayout);
        CellConstraints cc = new CellConstraints();
        fComponent.add(fIconLabel, cc.xywh(1,1,3,3));
        fComponent.add(fEditLabel, cc.xywh(1,2,3,1));
        
        
        // The names are derived from the parameter key; for example, key "foo" gives "foo.button"
        // and "foo.link".
        fIconLabel.setName(aParam.getKey() + ".button");
        fLinkLabel.setName(aParam.getKey() + ".link");

        DetailedToolTip.install(fIconLabel, aProject.getConfiguration(), aParam);
        DetailedToolTip.install(fLinkLabel, aProject.getConfiguration(), aParam);
    }

    /**
     * Opens a single-selection chooser in the MATLAB current directory and offers only the stored
     * filters, since the accept-all filter is turned off. Only an approved selection reaches
     * setData. Cancelling leaves the value unchanged and notifies no one.
     */
    public void modifyIcon(){
        final MJFileChooserPerPlatform chooser = new MJFileChooserPerPlatform();
        chooser.setDialogTitle("Select an image file");
        chooser.setCurrentDirectory( MatlabPath.getCurrentDirectory() );
        chooser.setMultiSelectionEnabled(false);

        for(FileSetFilter filter: fFilters)
            chooser.addChoosableFileFilter(filter);

        chooser.setAcceptAllFileFilterUsed(false);

        chooser.showOpenDialog(fIconLabel);
        // The outcome is read from the chooser's state after the dialog returns, not from the
        // return value of showOpenDialog.
        if (chooser.getState() == JFileChooser.APPROVE_OPTION) {
            setData(chooser.getSelectedFile());
        }
        
        fComponent.repaint();
        
    }
    
    @Override
    public void setEnabled(boolean aEnabled) {
        fLinkLabel.setEnabled(aEnabled);
        fIconLabel.setEnabled(aEnabled);
    }

    @Override
    public void setData(File aFile) {
        // Null resets both the stored file and the icon to the default path. Together with the
        // constructor, this means getData never returns null.
        if(aFile == null) {
            fIconFile = new File(DEFAULT_ICON_FILE);
            fIconLabel.setIcon(new ImageIcon(DEFAULT_ICON_FILE));
            fLinkLabel.setVisible(false);        
            fComponent.repaint();
        } else {
            fIconFile = aFile;
            ImageIcon icon = new ImageIcon(aFile.getPath());
            fIconLabel.setIcon(icon);
            fLinkLabel.setVisible(false);
            fComponent.repaint();
        }
        
        // Listeners are notified on both branches, even when the same file is set again.
        changeEvent();
    }

    @Override
    public File getData() {
        return fIconFile;
    }

    @Override
    public Component getComponent() {
        return fComponent;
    }

    /**
     * Runs the base cleanup first, then removes the tooltips installed by the constructor.
     * Registered change listeners are left in place.
     */
    @Override
    public void dispose() {
        super.dispose();
        DetailedToolTip.uninstall(fIconLabel);
        DetailedToolTip.uninstall(fLinkLabel);
    }
    
    /**
     * Each listener receives its own ChangeEvent with this widget as the source.
     */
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
}
