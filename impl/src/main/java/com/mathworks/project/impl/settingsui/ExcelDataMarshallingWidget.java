/*
 * Lets the user choose Excel data-conversion options for one MATLAB function file and stores them
 * in a project parameter. Each choice is stored as a string made of the file's project-relative
 * path followed by a flag, such as a path followed by -replaceBlankWithNaN. The constructor loads
 * the stored list. displayDataMarshallingWidget builds fresh checkboxes and ticks the ones whose
 * entries already exist. It then parses the file's first function to find its input and output
 * arguments and lays out a popup frame at the mouse pointer to match them. Every toggle goes
 * through setData, which removes duplicates, writes the list back to the configuration and
 * notifies listeners.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.common.icons.IconEnumerationUtils;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJButton;
import com.mathworks.mwswing.MJCheckBox;
import com.mathworks.mwswing.MJFrame;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.project.impl.BuiltInResources;
import com.mathworks.project.impl.SectionPanel;
import com.mathworks.project.impl.desktop.RoundedCornerPanel;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ProjectManager;
import com.mathworks.project.impl.plaf.LookAndFeel;
import com.mathworks.widgets.text.mcode.MTree;
import com.sun.awt.AWTUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.commons.io.FilenameUtils;

/**
 * The value is one list of "<relative path><flag>" strings shared by all function files under this
 * parameter. Toggles add or remove only exact matches for the current file, so entries for other
 * files are kept.
 */
public class ExcelDataMarshallingWidget extends AbstractParamWidget<List<String>> {

    /**
     * getComponent returns this panel, and the popup frame also shows it. Its contents are rebuilt
     * on every display.
     */
    private RoundedCornerPanel fRoundedCornerPanel;
    /**
     * Created on the first display and reused afterwards. It is null until then, which is why
     * setEnabled and dispose check it.
     */
    private RoundedCornerFrame fDataPropertiesFrame;
    /**
     * The file whose relative path prefixes every entry the checkboxes add or remove. For a .p
     * file it is the .m file of the same name when one exists.
     */
    private File fFunctionFile;
    /**
     * Working copy of the parameter value. setData always replaces it with a new list that has no
     * duplicates.
     */
    private List<String> fMethodFlagData;
    private MJLabel fInputArgumentsLabel;
    private MJLabel fOutputArgumentsLabel;
    private MJLabel fVararginLabel;
    private MJLabel fVarargoutLabel;
    private MJCheckBox fDataPropertiesInputOption;
    private MJCheckBox fDataPropertiesOutputOption;
    private MJCheckBox fInputDateCheckBox;
    private MJCheckBox fOutputDateCheckBox;
    private MJButton fHelpButton;
    private Configuration fConfig;
    private Param fParam;
    /**
     * These four flags are reset at the start of each display and then set from the parsed
     * argument lists. They decide the sizing and layout branches.
     */
    private boolean fVarargin;
    private boolean fVarargout;
    private boolean fNoInput;
    private boolean fNoOutput;
    private boolean fMissingMATLABFile = false;
    public static final String RES_PATH = "/com/mathworks/common/icons/resources";
    /**
     * Each suffix has exactly one '-', at its start. getSetDataMarshallingSelection relies on this
     * to split an entry into a path and a flag.
     */
    private static String CONVERT_DATE_TO_STRING = "-convertDateToString";
    private static String REPLACE_BLANK_WITH_NAN = "-replaceBlankWithNaN";
    private static String REPLACE_NAN_WITH_BLANK = "-replaceNaNWithBlank";
    private static String CONVERT_NUMERIC_TO_DATE = "-convertNumericToDate";


    /**
     * Goes through setData, so building the widget also writes the deduplicated list back to the
     * configuration and fires listeners.
     */
    public ExcelDataMarshallingWidget(Configuration config, Param param) {
        fRoundedCornerPanel = new RoundedCornerPanel();
        fConfig = config;
        fParam = param;
        fMethodFlagData = new ArrayList<>();
        setData(fConfig.getParamAsStringList(param.getKey()));
    }

    public void displayDataMarshallingWidget(final File functionFile) {
        File dataMarshallingFile = functionFile;
        // Example: for "/proj/f.p" the target becomes "/proj/f.m" if that file exists. Otherwise
        // the .p file stays the target and fMissingMATLABFile is set.
        if (functionFile.getName().endsWith(".p")) {
            // For p-files, use the M-file by the same name if it exists
            String removeExt = FilenameUtils.removeExtension(functionFile.getAbsolutePath());
            File mFile = new File(removeExt + ".m");
            if (mFile.exists())
                dataMarshallingFile = mFile;
            else
                fMissingMATLABFile = true;
        }
        fFunctionFile = dataMarshallingFile;
        // The fields persist between calls on the same widget, so the argument facts from an
        // earlier file must be cleared first.
        fVarargin = false;
        fVarargout = false;
        fNoInput = false;
        fNoOutput = false;


        // New labels and checkboxes are created on every call. The previous ones are dropped when
        // the panel is cleared further down.
        fInputArgumentsLabel = new MJLabel(BuiltInResources.getString("data.properties.input"));
        fInputArgumentsLabel.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fOutputArgumentsLabel = new MJLabel(BuiltInResources.getString("data.properties.output"));
        fOutputArgumentsLabel.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fVararginLabel = new MJLabel(BuiltInResources.getString("data.properties.varargin"));
        fVararginLabel.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fVarargoutLabel = new MJLabel(BuiltInResources.getString("data.properties.varargout"));
        fVarargoutLabel.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));

        fOutputDateCheckBox = new MJCheckBox(BuiltInResources.getString("data.properties.output.dateoption"));
        fOutputDateCheckBox.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fOutputDateCheckBox.setName("output.date.format");

        fDataPropertiesInputOption = new MJCheckBox(BuiltInResources.getString("data.properties.input.option"));
        fDataPropertiesInputOption.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fDataPropertiesInputOption.setName("input.data.propeties");
        fDataPropertiesOutputOption = new MJCheckBox(BuiltInResources.getString("data.properties.output.option"));
        fDataPropertiesOutputOption.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fDataPropertiesOutputOption.setName("output.data.properties");
        fInputDateCheckBox = new MJCheckBox(BuiltInResources.getString("data.properties.input.dateoption"));
        fInputDateCheckBox.setFont(FontUtils.getSystemUIFont().deriveFont(11.0f));
        fInputDateCheckBox.setName("input.date.format");

        LookAndFeel.install(); // registers the button's "Project.PickerButtonUI"
        fHelpButton = new MJButton(IconEnumerationUtils.getIcon(RES_PATH, "icon_help.png")) {
            @Override
            public String getUIClassID() {
                return "Project.PickerButtonUI";
            }
        };
        fHelpButton.setSize(15, 15);
        // Opens the help topic "mps_ex_data_marsh" through the configuration target's help map,
        // located under the documentation root.
        fHelpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                MLHelpServices.cshDisplayTopic(fHelpButton, MLHelpServices.getDocRoot() + File.separator + fConfig.getTarget().getHelpMapPath(), "mps_ex_data_marsh");
            }
        });

        // Each checkbox maps to one flag: selecting it adds the current file's entry, and clearing
        // it removes that entry.
        fDataPropertiesInputOption.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fDataPropertiesInputOption.isSelected())
                    setDataMarshallingFlag(REPLACE_BLANK_WITH_NAN);
                else
                    removeDataMarshallingFlag(REPLACE_BLANK_WITH_NAN);
            }
        });

        fDataPropertiesOutputOption.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fDataPropertiesOutputOption.isSelected())
                    setDataMarshallingFlag(REPLACE_NAN_WITH_BLANK);
                else
                    removeDataMarshallingFlag(REPLACE_NAN_WITH_BLANK);
            }
        });

        fInputDateCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fInputDateCheckBox.isSelected())
                    setDataMarshallingFlag(CONVERT_DATE_TO_STRING);
                else
                    removeDataMarshallingFlag(CONVERT_DATE_TO_STRING);
            }
        });

        fOutputDateCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (fOutputDateCheckBox.isSelected())
                    setDataMarshallingFlag(CONVERT_NUMERIC_TO_DATE);
                else
                    removeDataMarshallingFlag(CONVERT_NUMERIC_TO_DATE);
            }
        });



        // Must run after the checkboxes exist and after fFunctionFile is set. setSelected fires no
        // ActionEvent, so restoring the ticks does not add the entries again.
        getSetDataMarshallingSelection(dataMarshallingFile);


        // The frame and its listeners are set up only once. Later displays reuse them.
        if (fDataPropertiesFrame == null) {
            fDataPropertiesFrame = new RoundedCornerFrame();
            fDataPropertiesFrame.setName("data.properties.frame");
            fDataPropertiesFrame.setUndecorated(true);
            fDataPropertiesFrame.setBackground(SectionPanel.APP_INNER_BACKGROUND);
            if (IconPicker.isTranslucencyCapable()) {
                AWTUtilities.setWindowOpaque(fDataPropertiesFrame, true);
            }

            // Clicking anywhere outside the popup hides it. hide keeps the frame so it can be
            // reused.
            fDataPropertiesFrame.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    fDataPropertiesFrame.hide();

                }
            });


            // Hide the frame if user hits escape
            final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
            // WHEN_IN_FOCUSED_WINDOW makes Escape work no matter which component inside the frame
            // has focus.
            fDataPropertiesFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "ESCAPE");
            fDataPropertiesFrame.getRootPane().getActionMap().put("ESCAPE", new AbstractAction() {
                public void actionPerformed(ActionEvent actionEvent) {
                    fDataPropertiesFrame.hide();
                }
            });

        }

        fDataPropertiesFrame.setSize(420, 160);
        // Puts the frame's top-left corner at the mouse pointer, so the popup opens where the user
        // clicked.
        Point point = MouseInfo.getPointerInfo().getLocation();
        fDataPropertiesFrame.setLocation((int) point.getX(), (int) point.getY());

        MTree tree = null;
        // A parse failure is printed and then, like a file with no function, ends the method
        // before the frame is shown. In that case the panel still holds the previous layout.
        try {
            tree = MTree.parse(new File(fFunctionFile.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tree == null)
            return;

        List<MTree.Node> functionList = tree.findAsList(MTree.NodeType.FUNCTION);
        if (functionList.isEmpty())
            return;
        // Only the first node in the returned function list is examined. Later functions in the
        // file are ignored.
        MTree.Node funcRoot = functionList.get(0);
        List<MTree.Node> inputArgumentNodes = funcRoot.getInputArguments();
        List<MTree.Node> outputArgumentNodes = funcRoot.getOutputArguments();

        // Clears the components of an earlier display, since new instances replace them below.
        fRoundedCornerPanel.removeAll();
        final CellConstraints cc = new CellConstraints();


        // This is a text containment test, so any argument whose text includes "varargin" sets the
        // flag. The same holds for "varargout" below.
        for (MTree.Node inputNode : inputArgumentNodes) {
            final String inputText = inputNode.getText();
            if (inputText.contains("varargin"))
                fVarargin = true;
        }
        for (MTree.Node outputNode : outputArgumentNodes) {
            final String outputText = outputNode.getText();
            if (outputText.contains("varargout"))
                fVarargout = true;
        }

        // These size steps apply in order. Example: with inputs and varargout, width becomes 490
        // and height 140. With both lists empty, the last step leaves 420 by 90.
        if (inputArgumentNodes.size() == 0) {
            fDataPropertiesFrame.setSize(420, 70);
            fNoInput = true;
        }

        if (outputArgumentNodes.size() == 0) {
            fDataPropertiesFrame.setSize(420, 70);
            fNoOutput = true;
        }

        if (fVarargin || fVarargout)
            fDataPropertiesFrame.setSize(490, fDataPropertiesFrame.getHeight());

        if (inputArgumentNodes.size() > 0 && fVarargout || outputArgumentNodes.size() > 0 && fVarargin)
            fDataPropertiesFrame.setSize(fDataPropertiesFrame.getWidth(), 140);

        if (fVarargin && fVarargout)
            fDataPropertiesFrame.setSize(fDataPropertiesFrame.getWidth(), 140);

        if (fNoInput || fNoOutput)
            fDataPropertiesFrame.setSize(fDataPropertiesFrame.getWidth(), 90);


        // The columns are a margin, a growing label column, a gap, a 15dlu column, a gap and a
        // margin. In the default layout the input label is on row 2 and its checkboxes on rows 4-5
        // and 7-8. The output label is on row 10 and its checkboxes on rows 12 and 14. The help
        // button spans columns 3-5 on rows 2-4.
        fRoundedCornerPanel.setLayout(new FormLayout(
                "7dlu, left:pref:grow, 3dlu, 15dlu, 3dlu, 5dlu",
                "5dlu, 15dlu, 2dlu, 6dlu, 4dlu, 2dlu, 5dlu, 5dlu, 5dlu, 15dlu, 2dlu, 10dlu, 2dlu, 10dlu, 5dlu"));
        fRoundedCornerPanel.add(fInputArgumentsLabel, cc.xy(2, 2)); //input arguments
        fRoundedCornerPanel.add(fDataPropertiesInputOption, cc.xywh(2, 4, 1, 2)); // replace empty with Nan checkbox
        fRoundedCornerPanel.add(fInputDateCheckBox, cc.xywh(2, 7, 1, 2)); //date format checkbox
        fRoundedCornerPanel.add(fOutputArgumentsLabel, cc.xy(2, 10)); //output arguments
        fRoundedCornerPanel.add(fDataPropertiesOutputOption, cc.xy(2, 12)); // replace Nan with empty checkbox
        fRoundedCornerPanel.add(fOutputDateCheckBox, cc.xy(2, 14)); //date format checkbox
        fRoundedCornerPanel.add(fHelpButton, cc.xywh(3, 2, 3, 3));
                fDataPropertiesInputOption.grabFocus();


        // Takes the preferred size of the default layout, before the branches below rearrange it.
        fDataPropertiesFrame.setSize(fRoundedCornerPanel.getPreferredSize());
        fDataPropertiesFrame.getRootPane().setFocusable(true);

        // Adding a component that is already in the panel moves it to the new constraints. This is
        // why the output section moves up to rows 8, 10 and 12 to fill the space left by the input
        // checkboxes.
        if (fVarargin) {
            fRoundedCornerPanel.remove(fDataPropertiesInputOption);
            fRoundedCornerPanel.remove(fInputDateCheckBox);
            fRoundedCornerPanel.add(fVararginLabel, cc.xywh(2, 4, 1, 2));
            if (!fNoOutput) {
                fRoundedCornerPanel.add(fOutputArgumentsLabel, cc.xywh(2, 8, 1, 2));
                fRoundedCornerPanel.add(fDataPropertiesOutputOption, cc.xy(2, 10));
                fRoundedCornerPanel.add(fOutputDateCheckBox, cc.xy(2, 12));
            }
        }


        // With only varargout, its label takes row 12 in place of the replace-NaN checkbox. With
        // varargin as well, the second add moves the label to row 10, directly under the output
        // label on rows 8-9.
        if (fVarargout) {
            fRoundedCornerPanel.remove(fDataPropertiesOutputOption);
            fRoundedCornerPanel.remove(fOutputDateCheckBox);
            fRoundedCornerPanel.add(fVarargoutLabel, cc.xy(2, 12));
            if (fVarargin)
                fRoundedCornerPanel.add(fVarargoutLabel, cc.xy(2, 10));
        }

        // Without inputs, the output section moves to the top and focus goes to the output date
        // checkbox.
        if (fNoInput) {
            fRoundedCornerPanel.removeAll();
            fRoundedCornerPanel.add(fOutputArgumentsLabel, cc.xy(2, 2));
            if (fVarargout) {
                fRoundedCornerPanel.add(fVarargoutLabel, cc.xywh(2, 4, 1, 2));
            } else {
                fRoundedCornerPanel.add(fDataPropertiesOutputOption, cc.xywh(2, 4, 1, 2)); // replace Nan with empty checkbox
                fRoundedCornerPanel.add(fOutputDateCheckBox, cc.xywh(2, 7, 1, 2)); //date format checkbox
            }
            fRoundedCornerPanel.add(fHelpButton, cc.xywh(3, 2, 3, 3));
            fOutputDateCheckBox.grabFocus();
        }

        // When both lists are empty, the branch above adds the output label and checkboxes, and
        // this branch removes them again. That leaves only the help button.
        if (fNoOutput) {
            fRoundedCornerPanel.remove(fOutputArgumentsLabel); //output arguments
            fRoundedCornerPanel.remove(fDataPropertiesOutputOption); // replace Nan with empty checkbox
            fRoundedCornerPanel.remove(fOutputDateCheckBox); //date format checkbox

        }

        fRoundedCornerPanel.setBackground(SectionPanel.APP_INNER_BACKGROUND);
        // On later displays, adding the panel again just puts it back in the center.
        fDataPropertiesFrame.setLayout(new BorderLayout());
        fDataPropertiesFrame.add(fRoundedCornerPanel);
        // The rounded shape is computed when the frame is shown, from the size it has at that
        // moment, so all sizing must happen before this call.
        fDataPropertiesFrame.show();
        fDataPropertiesFrame.setVisible(true);


    }

    /**
     * Removes one exact match for the current file and flag. If there is none, the list is
     * unchanged, but setData still persists it and fires listeners.
     */
    private void removeDataMarshallingFlag(String flag) {
        List<String> dataList = getData();
        boolean search = false;
        for (String data : dataList) {
            // The loop only checks that the entry is present. List.remove(Object) then drops its
            // first occurrence.
            if (data.equals(ProjectManager.fileToRelativeLocation(fConfig.getProject().getFile(), fFunctionFile) + flag)) {
                search = true;
                break;
            }
        }
        if (search)
            dataList.remove(ProjectManager.fileToRelativeLocation(fConfig.getProject().getFile(), fFunctionFile) + flag);
        setData(dataList);
    }

    /**
     * getData returns the live list, so this add changes fMethodFlagData directly before setData
     * rebuilds it. A flag that is already there is dropped again as a duplicate.
     */
    private void setDataMarshallingFlag(String flag) {
        List<String> dataList = getData();
        dataList.add(ProjectManager.fileToRelativeLocation(fConfig.getProject().getFile(), fFunctionFile) + flag);
        setData(dataList);
    }

    /**
     * Selects the checkboxes for every stored entry whose path part equals this file's relative path.
     */
    private void getSetDataMarshallingSelection(File functionFile) {
        // Example: with relative path "src/f.m" (7 characters), the entry
        // "src/f.m-convertDateToString" matches because its last '-' is at index 7, and it ticks
        // the input date box. "src/f.m2-x" fails because its last '-' is at 8. Unknown suffixes
        // tick nothing.
        List<String> dataList = getData();
        for (String data : dataList) {
            String relative = ProjectManager.fileToRelativeLocation(fConfig.getProject().getFile(), functionFile);
            if (data.startsWith(relative) && data.lastIndexOf("-") == relative.length()) {
                String marshallingOption = data.substring(data.lastIndexOf("-"), data.length());
                if (marshallingOption.equals(REPLACE_BLANK_WITH_NAN))
                    fDataPropertiesInputOption.setSelected(true);
                if (marshallingOption.equals(CONVERT_DATE_TO_STRING))
                    fInputDateCheckBox.setSelected(true);
                if (marshallingOption.equals(REPLACE_NAN_WITH_BLANK))
                    fDataPropertiesOutputOption.setSelected(true);
                if (marshallingOption.equals(CONVERT_NUMERIC_TO_DATE))
                    fOutputDateCheckBox.setSelected(true);
            }
        }

    }

    @Override
    public void setEnabled(boolean enablement) {
        if (fDataPropertiesFrame != null) {
            fDataPropertiesFrame.setEnabled(enablement);
        }
    }


    @Override
    public void setData(List<String> data) {
        // Keeps the order and the first occurrence of each entry, so [a, b, a] becomes [a, b].
        // data must not be null. The result is stored under the parameter key before listeners
        // run.
        fMethodFlagData = null;
        fMethodFlagData = new ArrayList<>();
        for (String f : data) {
            if (!fMethodFlagData.contains(f))
                fMethodFlagData.add(f);
        }
        fConfig.setParamAsStringList(fParam.getKey(), fMethodFlagData);
        fireListeners();
    }


    @Override
    public List<String> getData() {
        return fMethodFlagData;
    }

    @Override
    public Component getComponent() {
        return this.fRoundedCornerPanel;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (fDataPropertiesFrame != null) {
            fDataPropertiesFrame.dispose();
        }
    }

    /**
     * An undecorated popup window with rounded corners, titled from the "data.properties"
     * resource.
     */
    class RoundedCornerFrame extends MJFrame {

        RoundedCornerFrame() {
            super(BuiltInResources.getString("data.properties"));
            this.addComponentListener(new ComponentAdapter() {
                // Uses a 20 by 20 corner arc. The size is read only when the frame is shown, so
                // resizing it while visible keeps the old outline.
                public void componentShown(ComponentEvent event) {
                    ((RoundedCornerFrame)event.getSource()).setShape(new RoundRectangle2D.Double(0, 0, ((RoundedCornerFrame)event.getSource()).getWidth(), ((RoundedCornerFrame)event.getSource()).getHeight(), 20, 20));
                }
            });
        }

    }


}
