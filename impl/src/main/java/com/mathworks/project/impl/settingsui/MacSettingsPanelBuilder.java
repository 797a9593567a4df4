/*
 * Builds a settings form as a two-column GridBagLayout panel, with labels in column 0 and setting
 * bodies in column 1, one row per added body. A category name is held as a pending label and
 * placed in column 0 of the row of the next body, and category boundaries insert small spacer
 * rows. Every add method shares and mutates the single fConstraints object and advances its gridy,
 * so values that one call sets, such as insets or anchor, carry into the next unless reset.
 * addPadding wraps the panel built so far, and getComponent fixes the result on its first call, so
 * rows belong before those two calls.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.util.tree.TreeUtils;
import com.mathworks.widgets.SyntaxTextPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

final class MacSettingsPanelBuilder implements SettingsPanelBuilder {
    /**
     * Root panel returned by getComponent; addPadding and getComponent can replace it with a
     * wrapping form panel.
     */
    private MJPanel fComponent;
    private final GridBagConstraints fConstraints;
    /**
     * Counts the bodies passed through prepareForComponent, leaving out labels and spacers;
     * getComponent checks whether it equals 1.
     */
    private int fComponentCount;
    /**
     * Most recent body that was large and held no SyntaxTextPane; it is only ever assigned, never
     * cleared.
     */
    private Component fLastLargeNonGrowingComponent;
    /**
     * Category name waiting to be placed beside the next body; it is null once placed.
     */
    private String fPendingLabel;
    /**
     * Set once a body holding a SyntaxTextPane is added, and it selects addPadding's branch.
     */
    private boolean fSuppressPadding;
    private String fCurrentCategoryName;
    /**
     * Set by the first getComponent call, so the single-body rewrap happens only once.
     */
    private boolean fFinished;
    
    /**
     * Starts at row 0, column 0. The initial weightx of 1 holds until prepareForComponent or
     * addPadding overwrite it.
     */
    MacSettingsPanelBuilder() {
        fComponent = new MJPanel(new GridBagLayout());
        fComponent.setOpaque(false);
        
        fConstraints = new GridBagConstraints();
        fConstraints.gridx = 0;
        fConstraints.gridy = 0;
        fConstraints.weightx = 1;
    }
    
    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#startCategory(java.lang.String)
     */
    public void startCategory(final String name) {
        // The name is not added yet; addPendingLabel places it on the category's first row so it
        // shares that row with the body. A spacer goes in only when rows already exist, so the
        // first category starts at the top. After endCategory, a new category gets this spacer as
        // well as the one endCategory added.
        fPendingLabel = name;
        fCurrentCategoryName = name;
        if (fConstraints.gridy > 0) {
            addCategoryPadding();
        }
    }
    
    
    /**
     * Adds a 4×4 spacer that spans both columns with no vertical weight, then restores gridwidth
     * to 1 and moves to the next row. fill ends as NONE, and insets and anchor keep their previous
     * values.
     */
    private void addCategoryPadding() {
        final MJPanel padding = new MJPanel() {
            /* (non-Javadoc)
             * @see javax.swing.JComponent#getPreferredSize()
             */
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(4, 4);
            }
        };
        padding.setOpaque(false);
        fConstraints.gridwidth = 2;
        fConstraints.gridx = 0;
        fConstraints.fill = GridBagConstraints.HORIZONTAL;
        fConstraints.weighty = 0;
        fConstraints.fill = GridBagConstraints.NONE;
        fComponent.add(padding, fConstraints);
        fConstraints.gridwidth = 1;
        fConstraints.gridy++;
    }

    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#getCurrentCategoryName()
     */
    public String getCurrentCategoryName() {
        return fCurrentCategoryName;
    }
    
    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#endCategory()
     */
    public void endCategory() {
        // Clearing the name makes later labelled rows use the plain two-column layout in
        // addComponent instead of the nested pair. fPendingLabel is not cleared here, so a
        // category with no rows passes its name to the next body added, unless another
        // startCategory replaces it.
        fCurrentCategoryName = null;
        /* Add padding between categories */
        addCategoryPadding();
    }
    
    /**
     * Does not advance gridy. The label takes column 0, and the body that follows goes into column
     * 1 of the same row. Its alignment comes from the body it precedes, so a large body gets a
     * top-aligned label.
     */
    private void addPendingLabel(final Component component) {
        if (fPendingLabel != null) {
            prepareForLabel(component);
            fComponent.add(new MJLabel(fPendingLabel), fConstraints);
            fPendingLabel = null;
        }
    }
    
    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#addComponent(com.mathworks.project.impl.settingsui.SettingComponentDefinition)
     */
    public void addComponent(final SettingComponentDefinition settingWidget) {
        // A body without a label goes through the single-component overload, which advances the
        // row itself; hence the early return.
        if (settingWidget.getLabel() == null) {
            addComponent(settingWidget.getComponent(), false);
            return;
        } else {
            addPendingLabel(settingWidget.getComponent());
            final MJLabel label = new MJLabel(settingWidget.getLabel());
            // Outside a category, the label and the body occupy columns 0 and 1. Inside a
            // category, column 0 holds the category name, so the setting's own label and body are
            // packed side by side into a nested panel placed in column 1.
            if (fCurrentCategoryName == null) {
                prepareForLabel(settingWidget.getComponent());
                fComponent.add(label, fConstraints);
                prepareForComponent(settingWidget.getComponent());
                fComponent.add(settingWidget.getComponent(), fConstraints);
            } else {
                // For a large body, the label anchors top-right with an 8-pixel top inset and the
                // body gets a 6-pixel one, so the label is top-aligned instead of centred against
                // the tall body.
                final boolean largeComponent = isLarge(settingWidget.getComponent());
                final MJPanel horizontalPair = new MJPanel(new GridBagLayout());
                final GridBagConstraints horizConstraints = new GridBagConstraints();
                horizontalPair.setOpaque(false);
                horizConstraints.insets = new Insets(0, 0, 0, 3);
                horizConstraints.gridx = 0;
                horizConstraints.gridy = 0;
                horizConstraints.anchor = largeComponent ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
                if (largeComponent) {
                    horizConstraints.insets.top = 8;
                }
                horizontalPair.add(label, horizConstraints); 
                
                horizConstraints.gridx++;
                horizConstraints.weightx = 1;
                horizConstraints.anchor = GridBagConstraints.WEST;
                horizConstraints.insets = new Insets(0, 3, 0, 0);
                if (largeComponent) {
                    horizConstraints.insets.top = 6;
                }
                horizConstraints.fill = GridBagConstraints.HORIZONTAL;
                horizontalPair.add(settingWidget.getComponent(), horizConstraints);
                // prepareForComponent receives the setting's body, not the nested panel, so the
                // size checks, the count and fLastLargeNonGrowingComponent all refer to the body
                // itself.
                prepareForComponent(settingWidget.getComponent());
                fComponent.add(horizontalPair, fConstraints);
            }
        }
        fConstraints.gridy++;
    }

    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#addComponent(java.awt.Component, boolean)
     */
    public void addComponent(final Component component, final boolean canGrowVertically) {
        // prepareForComponent puts the body in column 1. A vertically growable body is then moved
        // to span both columns from column 0, centred, and gridwidth goes back to 1 after the row
        // is added.
        addPendingLabel(component);
        prepareForComponent(component);
        // Make component span both columns
        if (canGrowVertically) {
            fConstraints.gridwidth = 2;
            fConstraints.gridx = 0;
            fConstraints.anchor = GridBagConstraints.CENTER;
        }
        fComponent.add(component, fConstraints);
        fConstraints.gridy++;
        fConstraints.gridwidth = 1;
    }

    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#addPadding()
     */
    public void addPadding() {
        // When a SyntaxTextPane is present, that body already takes the vertical weight, so only
        // an empty spacer row with a 16-pixel top inset is added. Otherwise a spacer across both
        // columns with weighty 1 takes all leftover height, because every other row has weighty 0,
        // which keeps the rows at the top. The grid then goes into the middle column of a
        // three-column form whose outer columns grow, which centres it horizontally at its
        // preferred width and stretches it vertically.
        if (fSuppressPadding) {
            fConstraints.gridwidth = 2;
            fConstraints.gridx = 0;
            final MJPanel padding = new MJPanel();
            padding.setOpaque(false);
            fConstraints.insets = new Insets(16, 3, 3, 3);
            fComponent.add(padding, fConstraints);
        } else {
            fConstraints.gridx = 0;
            fConstraints.gridwidth = 2;
            fConstraints.fill = GridBagConstraints.BOTH;
            fConstraints.weightx = 1;
            fConstraints.weighty = 1;
            final MJPanel padding = new MJPanel();
            padding.setOpaque(false);
            fComponent.add(padding, fConstraints);
            final MJPanel tmpComponent = fComponent;
            fComponent = new MJPanel(new FormLayout("0dlu:grow, fill:d, 0dlu:grow", "fill:d:grow"));
            fComponent.setOpaque(false);
            final CellConstraints cellConstraint = new CellConstraints();
            fComponent.add(tmpComponent, cellConstraint.xy(2, 1));
        }
    }

    /* (non-Javadoc)
     * @see com.mathworks.project.impl.settingsui.SettingsPanelBuilder#getComponent()
     */
    public JComponent getComponent() {
        // Runs only on the first call; later calls return the same panel. Suppose exactly one body
        // went through prepareForComponent and it was large with no SyntaxTextPane. Then that body is moved
        // alone into a fresh single-cell form that stretches it to full size. The grid, with its
        // labels and spacers, is not returned.
        if (!fFinished) {
            if (fLastLargeNonGrowingComponent != null && fComponentCount == 1) {
                fComponent.remove(fLastLargeNonGrowingComponent);
                fComponent = new MJPanel(new FormLayout("fill:d:grow", "fill:d:grow"));
                fComponent.add(fLastLargeNonGrowingComponent, new CellConstraints(1, 1));
            }
            fFinished = true;
        }
        return fComponent;
    }

    /**
     * A component counts as large when TreeUtils.findComponent finds a JScrollPane for it or its
     * preferred height is above 32; a height of exactly 32 is not large, and null is never large.
     */
    private static boolean isLarge(final Component component) {
        return component != null &&
            (TreeUtils.findComponent(component, JScrollPane.class) != null ||
                    component.getPreferredSize().getHeight() > 32);
    }

    
    /* Prepare Grid Bag constraints for a label on a new row */    
    private void prepareForLabel(final Component component) {
        // The top inset is 16 on row 0 (20 if the body is large) and 3 on later rows (10 if
        // large), with 3 on the other sides. A large body gets a top-right label and any other
        // body a right-centred one, so the labels sit against the body column.
        final boolean largeComponent = isLarge(component);        
        if (fConstraints.gridy == 0) {
            fConstraints.insets = new Insets(16, 3, 3, 3);
            if (largeComponent) {
                fConstraints.insets.top += 4;
            }
        } else {
            fConstraints.insets = new Insets(3, 3, 3, 3);
            if (largeComponent) {
                fConstraints.insets.top += 7;
            }            
        }
        fConstraints.anchor = largeComponent ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
        fConstraints.fill = GridBagConstraints.NONE;
        fConstraints.gridx = 0;
        fConstraints.gridwidth = 1;
        fConstraints.weighty = 0;
    }

    /* Prepare Grid Bag constraints for the body of a widget */
    private void prepareForComponent(final Component component) {
        final boolean containsScrollPane = TreeUtils.findComponent(component, JScrollPane.class) != null;
        final boolean containsSyntaxPane = TreeUtils.findComponent(component, SyntaxTextPane.class) != null; 
        
        // A body keeps 8 pixels from the label column and 16 from the right edge. Row 0 gets the
        // same 16-pixel top margin as prepareForLabel, so the label and body of the first row
        // start level.
        if (fConstraints.gridy == 0) {
            fConstraints.insets = new Insets(16, 8, 3, 16);
        } else {
            fConstraints.insets = new Insets(3, 8, 3, 16);
        }
        
        if (containsScrollPane && !containsSyntaxPane) {
            /* Add some padding to the bottom, but only if we aren't already doing it
             * by having fill=BOTH on the horizontal pane.
             */
            fConstraints.insets.bottom = 16;
        }
        
        
        // A body holding a SyntaxTextPane fills its cell, takes vertical weight and steers
        // addPadding through fSuppressPadding. Any other body stays at preferred size and
        // left-aligned, with no vertical weight. It becomes fLastLargeNonGrowingComponent only if
        // it is large.
        if (containsSyntaxPane) {
            fConstraints.fill = GridBagConstraints.BOTH;
            fConstraints.weightx = 1;
            fConstraints.gridx = 1;
            fConstraints.weighty = 1.0;
            fSuppressPadding = true;
        } else {
            if (isLarge(component)) {
                fLastLargeNonGrowingComponent = component;
            }
            fConstraints.anchor = GridBagConstraints.WEST;
            fConstraints.fill = GridBagConstraints.NONE;
            fConstraints.gridx = 1;
            fConstraints.gridwidth = 1;
            fConstraints.weightx = 0;            
            fConstraints.weighty = 0;
        }
        fComponentCount++;
    }
}
