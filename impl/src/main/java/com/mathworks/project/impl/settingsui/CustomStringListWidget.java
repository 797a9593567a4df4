/*
 * Shows a parameter's string list read-only in a white, bordered panel laid out with
 * GridBagLayout. Row 0 holds a title label; row 1 holds either a scroll pane wrapping a disabled
 * list or a placeholder label when there are no strings. The constructor builds both row-1
 * candidates, then loads the stored value from the project configuration through setData. setData
 * swaps the row-1 component on the event dispatch thread, reusing one shared GridBagConstraints
 * object, and getData reads back whatever strings the list model holds.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJList;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.impl.apps.DescriptionLabel;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A read-only display of a collection of custom strings, shown below a title
 * label, or a placeholder label when the collection is empty.
 */
public class CustomStringListWidget extends AbstractParamWidget<List<String>> {

    private MJList fList;
    /**
     * Backing model for fList; getData reads it, so it reflects the last setData task that has run
     * on the event dispatch thread.
     */
    private DefaultListModel fModel;
    private MJPanel fPanel = new MJPanel();
    /**
     * Placeholder shown in row 1 when the data is null or empty; setZeroLenghtLabel can replace
     * its text.
     */
    private MJLabel fZeroLenghtListLabel;
    private MJScrollPane iScrollPane;
    /**
     * One constraints object is shared by the constructor and every setData call. Each use sets
     * gridx, gridy, ipady, fill and anchor before adding, while fields it leaves alone, such as
     * weightx and weighty, carry over from earlier uses.
     */
    private GridBagConstraints iGbConstraints;
    
    /**
     * Constructor.
     *
     * @param parameter
     *            The parameter data for the widget to edit.
     */
    public CustomStringListWidget(Param parameter, Project project) {
        fPanel.setName("custom.string.list.widget.panel." + parameter.getKey()); //$NON-NLS-1$
        fModel = new DefaultListModel();
        fList = new MJList(fModel);
        // Disabling the list keeps its entries from being selected, so the widget is display-only.
        fList.setEnabled(false);
        fList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fList.setBorder(BorderFactory.createCompoundBorder(
                fList.getBorder(),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        fList.setName("project.impl.settingsui.list." + parameter.getKey());
        fList.setLayoutOrientation(JList.VERTICAL);
        fList.setBackground(Color.WHITE);
        fList.setAutoscrolls(true);
        fList.setFont(FontUtils.getSystemUIFont());
        // The title comes from the parameter's display name and goes into row 0.
        JComponent fListTitle = new DescriptionLabel(parameter.getName()).getComponent();
        // Panel is initially shown with the empty label
        fPanel.setLayout(new GridBagLayout());
        iGbConstraints = new GridBagConstraints();
        iGbConstraints.gridx = 0;
        iGbConstraints.gridy = 0;
        iGbConstraints.ipady = 5;
        iGbConstraints.weighty = 1.0;
        iGbConstraints.insets = new Insets(0, 0, 0, 0);
        iGbConstraints.fill = GridBagConstraints.HORIZONTAL;
        iGbConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        fPanel.add(fListTitle, iGbConstraints);

        // Default placeholder text, which setZeroLenghtLabel can replace.
        fZeroLenghtListLabel = new MJLabel("No elements");
        fZeroLenghtListLabel.setName("custom.string.list.widget.zero.length." + parameter.getKey());
        // Reuses the title's border and adds 3 pixels of left padding.
        fZeroLenghtListLabel.setBorder(BorderFactory.createCompoundBorder(
                fListTitle.getBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 0)));

        iGbConstraints.gridx = 0;
        iGbConstraints.gridy = 1;
        iGbConstraints.ipady = 0;
        iGbConstraints.weightx = 1.0;
        iGbConstraints.insets = new Insets(0, 0, 0, 0);
        iGbConstraints.fill = GridBagConstraints.HORIZONTAL;
        iGbConstraints.anchor = GridBagConstraints.LAST_LINE_START;
        fPanel.add(fZeroLenghtListLabel, iGbConstraints);
        // Created once and reused; setData puts fList into its viewport only when there is data.
        iScrollPane = new MJScrollPane();
        iScrollPane.setName("custom.string.list.widget.scrollpane." + parameter.getKey());
        iScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fPanel.setOpaque(true);
        fPanel.setBackground(Color.WHITE);
        fPanel.setVisible(true);
        fPanel.revalidate();
        fPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        // Loads the stored value through the same event-dispatch-thread path that later updates
        // use.
        setData(project.getConfiguration().getParamAsStringList(parameter.getKey()));
    }
    
    /**
     * Set the text which appears when the list is empty
     */
    public void setZeroLenghtLabel(String text) {

        fZeroLenghtListLabel.setText(text);
        fZeroLenghtListLabel.setFont(FontUtils.getSystemUIFont());
    }

    /**
     * Rebuilds row 1 on the event dispatch thread: it removes the placeholder, empties the model,
     * then adds back either the scroll pane or the placeholder. The data list is read when the
     * task runs, not when setData is called.
     */
    @Override
    public void setData(final List<String> data) {
        // Update the UI on the event dispatch thread
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                // Removing the placeholder first keeps it from sharing row 1 with the scroll pane.
                fPanel.remove(fZeroLenghtListLabel); // remove message
                fModel.removeAllElements();
                // Null and empty lists both take the placeholder branch.
                if (data != null && !data.isEmpty()) {
                    for (String object : data) {
                        fModel.addElement(object);
                    }
                    fList.setModel(fModel);
                    iGbConstraints.gridx = 0;
                    iGbConstraints.gridy = 1;
                    // A taller internal padding and BOTH fill let the list area stretch in row 1,
                    // unlike the 5-pixel placeholder row.
                    iGbConstraints.ipady = 15;
                    iGbConstraints.insets = new Insets(0, 0, 0, 0);
                    iGbConstraints.fill = GridBagConstraints.BOTH;
                    iGbConstraints.anchor = GridBagConstraints.PAGE_END;
                    iScrollPane.getViewport().add(fList);
                    iScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
                    iScrollPane.setOpaque(true);
                    iScrollPane.revalidate();
                    iScrollPane.repaint();
                    iScrollPane.setBackground(Color.WHITE);
                    // With three or more entries the scroll pane gets a minimum size of 300 by 30,
                    // while two entries keep its default. Once set, that minimum stays for later
                    // calls with fewer entries.
                    if (fModel.size() > 2) {
                        iScrollPane.setMinimumSize(new Dimension(300, 30));
                    }
                    // Adding a component that is already a child of fPanel moves it rather than
                    // duplicating it, so repeated calls keep a single scroll pane.
                    fPanel.add(iScrollPane, iGbConstraints);
                    fList.revalidate();
                } else {
                    iGbConstraints.gridx = 0;
                    iGbConstraints.gridy = 1;
                    iGbConstraints.ipady = 5;
                    iGbConstraints.fill = GridBagConstraints.HORIZONTAL;
                    iGbConstraints.anchor = GridBagConstraints.PAGE_END;
                    if(iScrollPane != null){
                        // Removing a component that is not a child of the panel does nothing, so
                        // this works even if no data was ever shown.
                        fPanel.remove(iScrollPane);
                    }
                    fPanel.add(fZeroLenghtListLabel, iGbConstraints);
                }
                fPanel.revalidate();
                fPanel.repaint();
            }
        });
    }

    /**
     * Copies the model's entries into a new Vector in display order. The assert checks element
     * types only when assertions are enabled; otherwise a non-String fails at the cast.
     */
    public List<String> getData() {
        Object[] values = fModel.toArray();
        List<String> newData = new Vector<String>(values.length);
        for (Object object : values) {
            assert object instanceof String;
            newData.add((String) object);
        }
        return newData;
    }

    public Component getComponent() {
        return fPanel;
    }

    /**
     * Only the panel's enabled flag changes; the inner list was disabled in the constructor and
     * stays disabled.
     */
    public void setEnabled(boolean enabled) {
        fPanel.setEnabled(enabled);
    }

    @Override
    public void clearValidationMessage() {
    }

}
