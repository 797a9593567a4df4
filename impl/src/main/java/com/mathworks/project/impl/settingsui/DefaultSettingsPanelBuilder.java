/*
 * Builds a Swing settings form as rows of label and control pairs on one root panel laid out with
 * GridBagLayout. Labelled rows and most unlabelled components go into a category sub-panel, which
 * is opened on demand under a hidden placeholder name when none is open. Each panel keeps one
 * constraints object that is changed for each add and then reset, with gridy moving down one row
 * per call. A Boolean holder per panel records whether a filler column may be added on the right,
 * and endCategory and the first getComponent call add it when allowed.
 */
package com.mathworks.project.impl.settingsui;

import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.util.Holder;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.Predicate;
import com.mathworks.util.tree.TreeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public final class DefaultSettingsPanelBuilder implements SettingsPanelBuilder
{
    private final MJPanel fComponent;
    private final GridBagConstraints fRootConstraints;
    private final boolean fInline;
    private GridBagConstraints fCurrentConstraints;
    private String fCategoryName;
    private MJPanel fCurrentPanel;
    private boolean fFinished;
    /**
     * Holder for the panel being filled; it is set to true once a horizontally stretching control
     * is added, so addRightPadding then adds no filler.
     */
    private Holder<Boolean> fSuppressRightPadding;
    /**
     * Set to true by startCategory, so the root panel gets no right filler once any category
     * sub-panel, which already stretches across the width, has been added.
     */
    private Holder<Boolean> fRootSuppressRightPadding;

    /**
     * Compared with == rather than equals, so only this constant marks the untitled placeholder
     * category.
     */
    private static final String UNSPECIFIED_CATEGORY = "__unspecified_category";

    public DefaultSettingsPanelBuilder(final boolean inline)
    {
        fInline = inline;
        fComponent = new MJPanel(new GridBagLayout());
        fComponent.setOpaque(false);
        fRootConstraints = createConstraints();
        fCurrentConstraints = fRootConstraints;
        fCurrentPanel = fComponent;

        fRootSuppressRightPadding = new Holder<Boolean>();
        fRootSuppressRightPadding.set(false);
        fSuppressRightPadding = fRootSuppressRightPadding;

        // Non-inline forms get a 6 pixel margin on every side.
        if (!fInline)
        {
            fComponent.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        }
    }

    public void startCategory(final String category)
    {
        // Closes the open category first, so its right filler is added before the new sub-panel
        // replaces it.
        if (fCategoryName != null)
        {
            endCategory();
        }
        fCategoryName = category;

        fRootSuppressRightPadding.set(true);
        fSuppressRightPadding = new Holder<Boolean>();
        fSuppressRightPadding.set(false);

        fCurrentPanel = new MJPanel(new GridBagLayout());

        // The sub-panel fills the root's current row across both columns; the root constraints are
        // then reset and moved down one row for whatever follows.
        fCurrentConstraints.fill = GridBagConstraints.HORIZONTAL;
        fCurrentConstraints.weightx = 1.0;
        fCurrentConstraints.gridwidth = 2;

        fComponent.add(fCurrentPanel, fCurrentConstraints);
        fCurrentConstraints.weightx = 0.0;
        fCurrentConstraints.gridwidth = 1;
        fCurrentConstraints.fill = GridBagConstraints.NONE;
        fCurrentConstraints.gridy++;

        // Fresh constraints, so rows inside the new sub-panel count from row 0 and do not change
        // the root's row position.
        fCurrentConstraints = createConstraints();

        fCurrentPanel.setOpaque(false);

        if (category != UNSPECIFIED_CATEGORY)
        {
            fCurrentPanel.setBorder(BorderFactory.createTitledBorder(category));
        }
    }

    public String getCurrentCategoryName()
    {
        // The placeholder name is hidden from callers and reported as null.
        return fCategoryName == UNSPECIFIED_CATEGORY ? null : fCategoryName;
    }

    public void endCategory()
    {
        // Must run before the fields switch back to the root, because it pads the sub-panel with
        // the sub-panel's own holder and constraints.
        addRightPadding();
        fSuppressRightPadding = fRootSuppressRightPadding;
        fCurrentConstraints = fRootConstraints;
        fCurrentPanel = fComponent;
        fCategoryName = null;
    }

    public void addComponent(final SettingComponentDefinition settingComponentDefinition)
    {
        if (settingComponentDefinition.getLabel() == null)
        {
            addComponent(settingComponentDefinition.getComponent(), false);
        }
        else
        {
            // A labelled row always goes into a category, so a placeholder category is opened when
            // none is.
            if (fCategoryName == null)
            {
                startCategory(UNSPECIFIED_CATEGORY);
            }

            final MJLabel label = new MJLabel(settingComponentDefinition.getLabel() + ":");
            label.setToolTipText(settingComponentDefinition.getTooltip());
            fCurrentPanel.add(label, fCurrentConstraints);
            // The label sits in column 0 and its control in column 1.
            fCurrentConstraints.gridx++;

            fCurrentConstraints.weightx = 0.0;
            fCurrentConstraints.fill = GridBagConstraints.NONE;

            //Inline panels, text fields (but not spinners) and text areas stretch horizontally
            if (fInline || (
                TreeUtils.findComponent(settingComponentDefinition.getComponent(), JTextField.class) != null &&
                TreeUtils.findComponent(settingComponentDefinition.getComponent(), JSpinner.class) == null) ||
                TreeUtils.findComponent(settingComponentDefinition.getComponent(), JTextArea.class) != null)
            {
                //Suppress padding, as it will interfere with the stretchiness of the text field.
                fSuppressRightPadding.set(true);
                fCurrentConstraints.weightx = 1.0;
                fCurrentConstraints.fill = GridBagConstraints.HORIZONTAL;
            }
            fCurrentPanel.add(settingComponentDefinition.getComponent(), fCurrentConstraints);
            fCurrentConstraints.weightx = 0.0;
            fCurrentConstraints.weighty = 0.0;
            fCurrentConstraints.fill = GridBagConstraints.NONE;
            // Returns to column 0 on the next row for the next label.
            fCurrentConstraints.gridx = 0;
            fCurrentConstraints.gridy++;
        }
    }

    public void addComponent(final Component component, boolean suppressTopPadding)
    {
        // Stretchy means the component contains a scroll pane, has no text area, and has no
        // JComponent descendant whose "SettingsTable.NoStretch" client property is Boolean.TRUE.
        final boolean isStretchy = TreeUtils.findComponent(component, JScrollPane.class) != null &&
                                   TreeUtils.findComponent(component, JTextArea.class) == null &&
                                   TreeUtils.findComponents(
                                       component, new Predicate<Component>()
                                   {
                                       public boolean accept(final Component component)
                                       {
                                           return component instanceof JComponent &&
                                                  ((JComponent)component).getClientProperty("SettingsTable.NoStretch") == Boolean.TRUE;
                                       }
                                   }).isEmpty();

        // Stretchy components with no category open go straight into the root panel; all others go
        // into a category, a placeholder one if needed.
        if (!isStretchy)
        {
            if (fCategoryName == null)
            {
                startCategory(UNSPECIFIED_CATEGORY);
            }
        }

        fCurrentConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Only a component that is itself a JTextField gets horizontal weight here; a text field
        // nested in a container does not.
        if (component instanceof JTextField)
        {
            fCurrentConstraints.weightx = 1.0;
        }

        if (isStretchy)
        {
            fSuppressRightPadding.set(true);
            fCurrentConstraints.weightx = 1.0;
            // Vertical weight lets this row take the panel's spare height.
            fCurrentConstraints.weighty = 1.0;
            fCurrentConstraints.fill = GridBagConstraints.BOTH;
        }
        // Spans the label and control columns, since this row has no label.
        fCurrentConstraints.gridwidth = 2;
        fCurrentPanel.add(component, fCurrentConstraints);
        fCurrentConstraints.gridx = 0;
        fCurrentConstraints.gridy++;
        fCurrentConstraints.gridwidth = 1;

        fCurrentConstraints.weightx = 0.0;
        fCurrentConstraints.weighty = 0.0;
        fCurrentConstraints.fill = GridBagConstraints.NONE;
    }

    private GridBagConstraints createConstraints()
    {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.WEST;
        // Each call builds a new Insets, so panels do not share one instance. Inline forms narrow
        // the left inset to 3, and on macOS the right inset too.
        constraints.insets = new Insets(3, 6, 3, 6);
        if (fInline)
        {
            constraints.insets.left = 3;
            if (PlatformInfo.isMacintosh())
            {
                constraints.insets.right = 3;
            }
        }

        return constraints;
    }

    public void addPadding()
    {
        // Closes only the placeholder category, so the spacer lands in the root; inside a titled
        // category it is added to that category.
        if (fCategoryName == UNSPECIFIED_CATEGORY)
        {
            endCategory();
        }

        fCurrentConstraints.fill = GridBagConstraints.BOTH;
        fCurrentConstraints.gridwidth = 2;
        fCurrentConstraints.weighty = 1;
        fCurrentConstraints.insets = new Insets(3, 0, 0, 0);
        // Zero preferred and minimum size with weighty 1 make the spacer absorb leftover height
        // and push the rows above it to the top.
        final MJPanel spacer = new MJPanel() {
            public Dimension getPreferredSize()
            {
                return new Dimension(0, 0);
            }

            public Dimension getMinimumSize()
            {
                return new Dimension(0, 0);
            }
        };
        spacer.setOpaque(false);
        fCurrentPanel.add(spacer, fCurrentConstraints);
        fCurrentConstraints.weighty = 0;
        fCurrentConstraints.gridwidth = 1;
        fCurrentConstraints.gridy++;
    }

    private void addRightPadding()
    {
        if (fSuppressRightPadding.get())
        {
            return;
        }

        final MJPanel spacer = new MJPanel();
        spacer.setOpaque(false);
        // The filler sits in column 2 and spans every row so far, then gridy is restored. For
        // example, after three rows gridy is 3, so the filler covers rows 0 to 2 and gridy returns
        // to 3.
        fCurrentConstraints.gridx = 2;
        // Horizontal weight lets the filler take the extra width, so the controls keep their
        // preferred width and stay on the left.
        fCurrentConstraints.weightx = 1.0;
        fCurrentConstraints.gridheight = fCurrentConstraints.gridy;
        fCurrentConstraints.gridy = 0;
        fCurrentPanel.add(spacer, fCurrentConstraints);
        fCurrentConstraints.gridy = fCurrentConstraints.gridheight;
        fCurrentConstraints.gridheight = 1;
    }

    @Override
    public JComponent getComponent()
    {
        // The flag keeps repeated calls from adding the root filler more than once.
        if (!fFinished)
        {
            fFinished = true;
            addRightPadding();
        }
        return fComponent;
    }
}
