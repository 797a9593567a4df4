package com.mathworks.project.impl;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mlservices.MLHelpServices;
import com.mathworks.mlwidgets.explorer.util.ExplicitColorAndFontProvider;
import com.mathworks.mwswing.ColorUtils;
import com.mathworks.mwswing.FontUtils;
import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJToolBar;
import com.mathworks.project.impl.desktop.HelpAction;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.DynamicTargetAttribute;
import com.mathworks.project.impl.plugin.PluginManager;
import com.mathworks.project.impl.table.PropertyTable;
import com.mathworks.util.PlatformInfo;
import com.mathworks.util.tree.TreeUtils;
import com.mathworks.widgets.BusyAffordance;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Manages a set of components in a vertical grid.
 * Each component is stored inside a {@link Section} object and can have a header label.
 */
public final class SectionPanel {

    private final Configuration fConfiguration;
    private final MJPanel fComponent;
    private final DataTransferSupport fDataTransferSupport;
    private final java.util.List<Section> fSections;
    private final Map<String, Section> fSectionsByKey;
    private final MJScrollPane fScroller;
    private final java.util.List<Component> fDropSupportComponents;

    public static final Color APP_BACKGROUND = new Color(0xf0, 0xf0, 0xf1);
    public static final Color APP_INNER_BACKGROUND = new Color(0xf8, 0xf8, 0xf6);

    /**
     * Unlike the fixed APP_ colors, these are converted to the current color scheme against the
     * MenuBar background.
     */
    public static final Color BACKGROUND = ColorUtils.convertToCurrentColorScheme(new Color(0xfb, 0xfb, 0xfb), UIManager.getColor("MenuBar.background"));
    public static final Color INNER_BACKGROUND = ColorUtils.convertToCurrentColorScheme(new Color(0xf9, 0xf8, 0xf9), UIManager.getColor("MenuBar.background"));

    private static final Color HEADER_BACKGROUND = new Color(0x5e, 0x85, 0xb0);
    private static final Color HEADER_FOREGROUND = Color.WHITE;

    private final Color fBackground;
    private final Color fInnerBackground;

    /**
     * @param dataTransferSupport
     * @param useAppColors        True to use the colors for the application.  False for the
     *                            colors for the whole desktop.
     * @param configuration
     */
    public SectionPanel(final DataTransferSupport dataTransferSupport, final boolean useAppColors, Configuration configuration) {
        fConfiguration = configuration;

        fDataTransferSupport = dataTransferSupport;
        fComponent = new GroupComponent();

        fBackground = (useAppColors ? APP_BACKGROUND : BACKGROUND);
        fInnerBackground = (useAppColors ? APP_INNER_BACKGROUND : INNER_BACKGROUND);
        fComponent.setBackground(fBackground);

        fDropSupportComponents = new LinkedList<Component>();
        fSections = new ArrayList<Section>();
        fSectionsByKey = new HashMap<String, Section>();

        fScroller = new MJScrollPane(fComponent);
        fScroller.getViewport().setBackground(fBackground);
        fScroller.setBackground(fBackground);
        // The group component always tracks the viewport width, so horizontal scrolling never
        // occurs.
        fScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        fScroller.setBorder(null);
    }

    /**
     * @return Component manages the section panel.
     */
    public JComponent getComponent() {
        return fScroller;
    }

    /**
     * Adds a section to the section panel.
     *
     * @param componentKey
     * @param componentName
     * @param helpMapPath
     * @param helpKey
     * @param dropSupportEditor
     * @param component
     */
    public void addSection(String componentKey, String componentName, String helpMapPath, DynamicTargetAttribute helpKey, FileSetEditor dropSupportEditor, Component component) {

        // Every call rebuilds the whole layout, re-adding all sections plus a new glue panel, so
        // the previous glue panel is discarded.
        fComponent.removeAll();
        fComponent.revalidate();
        fComponent.repaint();

        // Only the first section ever added gets isFirst set.
        final Section section = new Section(fConfiguration, fSections.isEmpty(), componentName, helpMapPath, helpKey, component);

        if (dropSupportEditor != null) {
            // The section's component is recorded so dispose can uninstall drop support from
            // it.
            fDataTransferSupport.installDropSupport(dropSupportEditor, section.getComponent());
            fDropSupportComponents.add(section.getComponent());
        }

        // For example, key "build" gives the name "build$Section".
        section.getComponent().setName(componentKey + "$Section");

        fSections.add(section);
        // A repeated key replaces the map entry, but both sections stay in the list; later lookups
        // reach only the newest one.
        fSectionsByKey.put(componentKey, section);
        fComponent.setLayout(new GridBagLayout());

        final Insets filler = new Insets(0, 0, 0, 0);
        // Insets for any section that isn't the first one.
        final Insets regular = new Insets(4, 7, 6, 6);
        // Insets for the first section.  More padding on the top.
        final Insets first = new Insets(8, 7, 6, 6);

        // Layout the sections in vertical order at the top of the panel.
        int i = 0;
        // Row i holds section i; only row 0 gets the larger 8-pixel top inset.
        for (i = 0; i < fSections.size(); ++i) {
            final Section addSection = fSections.get(i);
            fComponent.add(addSection.getComponent(), new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, (i == 0) ? first : regular, 0, 0));
        }

        // Add one more empty panel underneath the section list to force the list of
        // sections to be aligned at the top of the scroll view.
        final MJPanel gluePanel = new MJPanel();
        gluePanel.setBackground(fBackground);
        // The glue row has weighty 1.0 while sections have 0.0, so all spare height goes below the
        // last section.
        fComponent.add(gluePanel, new GridBagConstraints(0, i, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, filler, 0, 0));

        fComponent.revalidate();
        fComponent.repaint();
    }

    /**
     * Uninstalls the drop support from the components it was installed on.
     * Must be called when the SectionPanel is no longer used.
     */
    public void dispose() {
        // Must run once the panel is no longer used, or drop support stays installed.
        for (final Component component : fDropSupportComponents) {
            fDataTransferSupport.uninstall(component);
        }
    }

    /**
     * Updates the display name of a section panel.
     *
     * @param key
     * @param newName
     */
    public void setDisplayName(String key, String newName) {
        // The key must have been added with a non-null display name, or there is no section or
        // header label to update.
        fSectionsByKey.get(key).setDisplayName(newName);
    }

    /**
     * Updates the tooltip of a section panel.
     *
     * @param key
     * @param tooltip
     */
    public void setToolTip(String key, String tooltip) {
        fSectionsByKey.get(key).setToolTipText(tooltip);
    }

    /**
     * Shows or hides the busy indicator in the section's header; same precondition as
     * setDisplayName.
     */
    public void isBusy(String key, boolean busy) {
        fSectionsByKey.get(key).isBusy(busy);
    }

    /**
     * A component surrounded by a label and a border in order to be placed in the SectionPanel.
     */
    private class Section {

        private final JComponent fComponent;
        private final HeaderLabel fHeaderLabel;

        /**
         * Constructor for Section.
         *
         * @param isFirst
         * @param displayName
         * @param helpMapPath
         * @param helpKey
         * @param component
         */
        Section(Configuration configuration, boolean isFirst, String displayName, String helpMapPath, DynamicTargetAttribute helpKey, Component component) {
            // A section without a display name gets no header, border or inner background.
            if (displayName == null) {
                // No display name so skip the header.
                fComponent = new MJPanel(new BorderLayout(0, 0));
                fComponent.add(component);
                fHeaderLabel = null;
            } else {
                fHeaderLabel = new HeaderLabel(configuration, isFirst, displayName, helpMapPath, helpKey);
                // Layout the label and the component vertically with a one-pixel border.
                fComponent = new MJPanel(new FormLayout("9px, d:grow", "p, 3dlu, d, 3dlu"));
                fComponent.setBackground(fInnerBackground);
                fComponent.setBorder(new BelowLabelBorder(fHeaderLabel));
                CellConstraints cc = new CellConstraints();
                fComponent.add(fHeaderLabel, cc.xyw(1, 1, 2));
                fComponent.add(component, cc.xy(2, 3));
            }
        }

        /**
         * @param displayName
         * @see javax.swing.JLabel#setText(java.lang.String)
         */
        public void setDisplayName(String displayName) {
            fHeaderLabel.setText(displayName);
        }

        /**
         * @param text
         * @see javax.swing.JLabel#setToolTipText(java.lang.String)
         */
        public void setToolTipText(String text) {
            fHeaderLabel.setToolTipText(text);
        }

        /**
         * @return Section component
         */
        public Component getComponent() {
            return fComponent;
        }

        public void isBusy(boolean busy) {
            if (busy) {
                fHeaderLabel.startBusyAffordance();
            } else {
                fHeaderLabel.stopBusyAffordance();
            }
        }
    }

    /**
     * Panel containing header text.
     */
    private static class HeaderLabel extends MJPanel implements ExplicitColorAndFontProvider {

        private final MJLabel fLabel;
        private final DynamicTargetAttribute fHelpKey;
        private final MJToolBar fToolBar;
        private final Configuration fConfiguration;
        private final BusyAffordance fBusyAffordance;

        /**
         * Constructor for HeaderLabel
         *
         * @param configuration
         * @param isFirst
         * @param label
         * @param targetHelpMapPath
         * @param helpKey
         */
        HeaderLabel(final Configuration configuration, boolean isFirst, String label, final String targetHelpMapPath, final DynamicTargetAttribute helpKey) {
            fLabel = new MJLabel(label);
            fConfiguration = configuration;
            fHelpKey = helpKey;

            // Outside the Mac the label uses an explicit 11-point size.
            if (!PlatformInfo.isMacintosh()) {
                fLabel.setFont(FontUtils.getSystemUIFont().deriveFont(11f));
            } else {
                fLabel.setFont(FontUtils.getSystemUIFont());
            }
            fLabel.setForeground(HEADER_FOREGROUND);

            fToolBar = new MJToolBar() {
                @Override
                public Dimension getPreferredSize() {
                    // The toolbar height is fixed at the help icon height plus 1, so it cannot
                    // make the header taller.
                    return new Dimension((int) super.getPreferredSize().getWidth(),
                            HelpAction.ICON.getIconHeight() + 1);
                }
            };
            fToolBar.setFloatable(false);
            fToolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            fToolBar.setBackground(HEADER_BACKGROUND);

            if (helpKey != null) {
                final MJAbstractAction helpAction = new MJAbstractAction(BuiltInResources.getString("button.help"), HelpAction.ICON) {
                    public void actionPerformed(ActionEvent e) {
                        // The path and key are resolved at click time, so the current
                        // configuration values are used.
                        MLHelpServices.cshDisplayTopic((Component) e.getSource(), PluginManager.resolveHelpMapPath(targetHelpMapPath), fConfiguration.evaluateString(helpKey));
                    }
                };

                fToolBar.add(helpAction).setBackground(HEADER_BACKGROUND);
            }

            setBackground(HEADER_BACKGROUND);
            setForeground(HEADER_FOREGROUND);

            fBusyAffordance = new BusyAffordance(BusyAffordance.AffordanceSize.SIZE_16x16, "");
            // White dots keep the indicator visible on the blue header.
            fBusyAffordance.useWhiteDots(true);

            rebuild(false);
        }

        /**
         * Column 3 grows and pushes later columns right. With help and busy, the columns are label
         * 2, busy 4, toolbar 6. With help only, the toolbar is in 4. With busy only, busy is in 4
         * and a 4-pixel pad follows. The label sits in the middle row, so it stays vertically
         * centered.
         */
        private void rebuild(boolean busy) {
            removeAll();
            setLayout(
                    new FormLayout(
                            "5px, fill:d, 0dlu:grow," +
                                    (fHelpKey != null ? " fill:d, " : "") + (fHelpKey != null && busy ? "3dlu," : "") +
                                    (busy ? "fill:d" : "") +
                                    (fHelpKey == null && busy ? ", 4px" : ""),
                            "1dlu:grow, fill:p, 0dlu:grow"
                    ));
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
            setOpaque(true);

            CellConstraints cc = new CellConstraints();
            add(fLabel, cc.xy(2, 2));
            if (fHelpKey != null) {
                add(fToolBar, cc.xy(busy ? 6 : 4, 2));
            }
            if (busy) {
                add(fBusyAffordance.getComponent(), cc.xywh(4, 2, 1, 2));
            }
            revalidate();
            repaint();
        }

        /**
         * @param text
         * @see javax.swing.JLabel#setText(java.lang.String)
         */
        public void setText(String text) {
            fLabel.setText(text);
        }

        /**
         * The argument is ignored, so the header colors cannot be overridden from outside.
         */
        public void setForeground(Color color) {
            super.setForeground(HEADER_FOREGROUND);
        }

        @Override
        public void setBackground(Color color) {
            super.setBackground(HEADER_BACKGROUND);
        }

        @Override
        public void setFont(Font font) {
            // Every font set on this panel is made bold; a null font throws.
            super.setFont(font.deriveFont(Font.BOLD));
        }

        @Override
        public Dimension getPreferredSize() {
            // The height is the label's preferred height plus 8, for example 14 gives 22.
            return new Dimension((int) super.getPreferredSize().getWidth(), (int) fLabel.getPreferredSize().getHeight() + 8);
        }

        /**
         * The indicator is started before the layout adds its column.
         */
        private void startBusyAffordance() {
            fBusyAffordance.start();
            rebuild(true);
        }

        private void stopBusyAffordance() {
            fBusyAffordance.stop();
            rebuild(false);
        }
    }

    /**
     * Component for containing all of the sections so it can show the section background
     * details. Also sets up the scrolling behavior for the sections.
     */
    private class GroupComponent extends MJPanel implements Scrollable, ExplicitColorAndFontProvider {

        /**
         * These are cached; null means "compute on next request".
         */
        private Integer fBlockIncrement;
        private Integer fUnitIncrement;

        /**
         * Default constructor
         */
        GroupComponent() {
            setBackground(fBackground);

            addComponentListener(
                    new ComponentAdapter() {
                        public void componentResized(ComponentEvent e) {
                            // Clear block increment every time we get resized.
                            fBlockIncrement = null;
                        }
                    }
            );

            addMouseListener(
                    new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent e) {
                            // Clicking on the panel stops editing in every property table.
                            for (final Component component : (Collection<Component>) (Collection) TreeUtils.findComponents(GroupComponent.this, PropertyTable.COMPONENT_PREDICATE)) {
                                ((PropertyTable) ((JComponent) component).getClientProperty("PropertyTable.Table")).stopEditing(false);
                            }
                        }
                    }
            );
        }

        /**
         * @return 0 so scrollable panel will always adjust to the viewport height / ignore
         * width entirely
         */
        public Dimension getMinimumSize() {
            // A minimum width of 0 lets the scroll pane shrink the panel horizontally instead of
            // clipping it.
            return new Dimension(0, (int) super.getMinimumSize().getHeight());
        }

        /**
         * @return preferred scrollable viewport size
         */
        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(0, (int) getPreferredSize().getHeight());
        }

        /**
         * @return preferred scrollable unit increment
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Computed once from the font as ascent plus descent (for example 12 + 3 = 15) and
            // never reset.
            if (fUnitIncrement == null) {
                FontMetrics fontMetrics = getFontMetrics(getFont());
                fUnitIncrement = fontMetrics.getAscent() + fontMetrics.getDescent();
            }
            return fUnitIncrement;
        }

        /**
         * @return preferred scrollable block increment
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (fBlockIncrement == null) {
                // One page is the visible height minus one unit, for example 400 - 15 = 385, so
                // one line stays visible across a page step.
                fBlockIncrement = visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
            }
            return fBlockIncrement;
        }

        /**
         * @return true
         */
        public boolean getScrollableTracksViewportWidth() {
            // Always matching the viewport width is why the horizontal scrollbar is never needed.
            return true;
        }

        /**
         * @return true if the preferred height of this component is smaller than the viewports height
         */
        public boolean getScrollableTracksViewportHeight() {
            // When the viewport is taller than the content, the panel stretches to fill it so the
            // background and glue cover the whole view; otherwise it scrolls vertically.
            return (getParent() != null &&
                    getParent() instanceof JViewport &&
                    getParent().getHeight() > getPreferredSize().getHeight());
        }

    }

    /**
     * Border drawn around a section, with the sides next to the header label in the header color.
     */
    private static class BelowLabelBorder implements Border {
        private final JComponent fLabel;
        private final Color fColor;

        /**
         * Constructor for BelowLabelBorder
         *
         * @param label
         */
        BelowLabelBorder(JComponent label) {
            fLabel = label;
            fColor = new Color(0xdf, 0xe0, 0xde);
        }

        /**
         * Sides and bottom below the header are light grey. Beside the header they use the header
         * color, so the header appears to reach both edges. The coordinates come from c, not from
         * x and y.
         */
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(fColor);
            g.drawLine(0, fLabel.getHeight(), 0, c.getHeight());
            g.drawLine(c.getWidth() - 1, fLabel.getHeight(), c.getWidth() - 1, c.getHeight());
            g.drawLine(0, c.getHeight() - 1, c.getWidth(), c.getHeight() - 1);

            g.setColor(HEADER_BACKGROUND);
            g.drawLine(0, 0, 0, fLabel.getHeight() - 1);
            g.drawLine(c.getWidth() - 1, 0, c.getWidth() - 1, fLabel.getHeight() - 1);
        }

        /**
         * @param c
         * @return Insets
         */
        public Insets getBorderInsets(Component c) {
            // There is no top inset because the header fills the top edge.
            return new Insets(0, 1, 1, 1);
        }

        /**
         * @return true
         */
        public boolean isBorderOpaque() {
            // Every inset pixel is painted by paintBorder.
            return true;
        }
    }
}
