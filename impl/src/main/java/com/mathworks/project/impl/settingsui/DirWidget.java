/*
 * Edits an output file parameter as a remembered folder plus a file name. A label shows the full
 * path with its middle folders abbreviated, and a text field that is never added to the panel
 * holds the full path that getData reads. The "change" link opens a folder browser or a file
 * chooser, depending on whether filters were given, and routes the choice through setData. setData
 * replaces either the folder or the name and rebuilds both texts. Validation messages go to the
 * TextFieldWithValidation.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJTextField;
import com.mathworks.project.api.ValidationMessage;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.FileChooser;
import com.mathworks.project.impl.model.FileSetFilter;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;

public class DirWidget extends AbstractParamWidget<File>
{
    private final TextFieldWithValidation fFieldWithValidation;
    private final MJTextField fTextField;
    private final MJLabel fDisplayTextField;
    private final HyperlinkTextLabel fOutputDirLink;
    private final MJPanel fComponent;
    /**
     * True only when constructed with null filters; it decides between the folder browser and the
     * file chooser in the link handler.
     */
    private final boolean fDirectory;
    private final List<FileSetFilter> fFilters;
    /**
     * setData replaces only one of this folder and fOutputFileName and keeps the other, so the
     * shown path is always this folder plus that name.
     */
    private File fOutputFilePath;
    private File fOutputFileName;

    public DirWidget(Param param, final Project project, boolean acceptDirectories)
    {
        // Directory mode is requested with null filters, file mode with an empty filter list.
        this(param, project, acceptDirectories ? null : new ArrayList<FileSetFilter>(0));
    }

    public DirWidget(final Param param, final Project project, List<FileSetFilter> filters)
    {
        if(filters == null)
        {
            fDirectory = true;
            fFilters = null;
        }
        else
        {
            fDirectory = false;
            fFilters = new ArrayList<FileSetFilter>(filters);
        }
        
        fOutputFilePath = project.getFile().getParentFile();
        // Default file name used until a file is chosen.
        fOutputFileName = new File("App Name.mlappinstall");
                
        fDisplayTextField = new MJLabel();
        fDisplayTextField.setFont(FontUtils.getSystemUIFont());
        fDisplayTextField.setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));

        fFieldWithValidation = new TextFieldWithValidation();
        fTextField = fFieldWithValidation.getTextField();
        fTextField.setName(param.getKey() + ".field");
        fTextField.getDocument().addDocumentListener(createDocumentListener());

        fComponent = new MJPanel(new GridBagLayout());
        fComponent.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        // The label spans both columns of the first row and takes all extra width.
        c.gridwidth = 2;         
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.FIRST_LINE_START;                 
        fComponent.add(fDisplayTextField, c);
        
        // When param.output has a non-empty absolute path, its parent folder replaces the
        // project's folder as the starting folder.
        if(!(project.getConfiguration().getParamAsFile("param.output").getAbsolutePath().isEmpty()))
        {
            fOutputFilePath  = new File(project.getConfiguration().getParamAsFile("param.output").getParent());
        }
       
        fOutputDirLink = new HyperlinkTextLabel(BuiltInResources.getString("build.changeoutdir"), new HyperlinkTextLabel.HyperlinkHandler(){

            public void processHyperlink(String ref) {
                if(fDirectory)
                {
                    // The browser starts in param.output's parent folder, not in the folder
                    // currently remembered.
                    BrowseUtils.browseFolder(fDisplayTextField, new File(project.getConfiguration().getParamAsFile("param.output").getParent()), new ParameterRunnable<File>() {
                        public void run(final File chosen) {
                            setData(chosen);
                        }
                    });
                }
                else
                {
                    // Single-selection chooser starting at the current full path and using the
                    // given filters; a null result means it was cancelled, and otherwise the first
                    // file is used.
                    final File[] chosenFiles = FileChooser.create(fDisplayTextField, BuiltInResources.getString("settings.filebrowse.prompt"), 
                                                                 getData(), false, fFilters).showOpenDialog();
                    if(chosenFiles != null)
                    {
                        setData(chosenFiles[0]);
                    }
                }
            }                    
        }, false);
        
        fOutputDirLink.getComponent().setBorder(BorderFactory.createEmptyBorder());
        fOutputDirLink.getComponent().setName("build.changeoutdir");
        fOutputDirLink.setHyperlinkColor(new Color(93, 134, 178));
        fOutputDirLink.setFontColor(new Color(93, 134, 178));        
        
        MJPanel linkPane = new MJPanel();
        linkPane.setBackground(Color.WHITE);
        linkPane.setLayout(new BorderLayout());
        linkPane.add(fOutputDirLink.getComponent(),BorderLayout.EAST);
        
        // The link sits in the second row, second column, aligned to the lower right.
        c.gridx = 1;
        c.gridy = 1;       
        c.insets = new Insets(0, 0, 0, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LAST_LINE_END;        
        fComponent.add(linkPane, c);       
                
        // dispose uninstalls this tooltip through the same label.
        DetailedToolTip.install(fDisplayTextField, project.getConfiguration(), param);
    }
    
      
    @Override
    public void setEnabled(boolean enabled)
    {
        // Only the link is enabled or disabled; the label stays as it is.
        fOutputDirLink.setEnabled(enabled);
    }

    public void setData(File file)
    {
        // A null file clears both texts and shows the empty-name tooltip, leaving the remembered
        // folder and name unchanged.
        if(file ==  null)
        {
            fTextField.setText("");
            fDisplayTextField.setText("");
            fDisplayTextField.setToolTipText(BuiltInResources.getString("build.outputfile.emptyappname.tooltip"));
        }
        else if (file.isDirectory())  
        { 
            fOutputFilePath =  file;
            setDisplayText(file, fOutputFileName); 
        }        
        else 
        {
            fOutputFileName =  file;
            // Only the name of the chosen file is shown and stored; its folder is ignored and the
            // remembered folder is kept.
            setDisplayText(fOutputFilePath, fOutputFileName); 
        }
    }
    
    // Shows only the root of the path and the file name, with the folders in between abbreviated
    void setDisplayText(File localFilePath, File localFileName)
    {
        // The prefix is the absolute path up to and including the first separator: on Unix
        // "/home/u/out" gives "/" and the label reads "/.../App Name.mlappinstall"; on Windows
        // "C:\a\b" gives "C:\".
        String outputPrefix =  localFilePath.getAbsolutePath().substring(0, localFilePath.getAbsolutePath().indexOf(File.separator) + 1);    
        fDisplayTextField.setText(outputPrefix + "..." + File.separator + localFileName.getName());  
        fDisplayTextField.setToolTipText(localFilePath + File.separator + localFileName.getName()); 
        // The full, unabbreviated path goes into the text field, which is what getData returns.
        fTextField.setText(localFilePath + File.separator + localFileName.getName());        } 

    public File getData()
    {
        // Blank or whitespace-only text gives null; any other text is trimmed before it becomes a
        // File.
        if(fTextField.getText().trim().length() == 0)
        {
            return null;
        }
        else
        {
            return new File(fTextField.getText().trim());
        }
    }

    public Component getComponent()
    {
        return fComponent;
    }

    public void dispose()
    {
        DetailedToolTip.uninstall(fDisplayTextField);
    }

    public boolean showValidationMessage(ValidationMessage validationMessage)
    {
        fFieldWithValidation.setValidationMessage(validationMessage);
        // Always reports that the message was shown.
        return true;
    }

    public void clearValidationMessage()
    {
        fFieldWithValidation.clearValidationMessage();
    }
    
    public String getDisplayTextFieldText()
    {
        return fDisplayTextField.getText();
    }
    
    public void setDisplayTextFieldText(String newFilePath)
    {
        // Sets only the label's tooltip; the label text itself is not changed.
        fDisplayTextField.setToolTipText(newFilePath);
    }
}
