/*
 * Builds the Swing settings view for a project's ParamSet in one of three ways: a custom panel
 * class named by the set and created by reflection, one PanelComponent listing the params, or a
 * list of subsets that swaps in one PanelComponent per selected subset. Each PanelComponent lays
 * out its visible params through a SettingsPanelBuilder, taking widgets from the single
 * ParamWidgetBinder they share, so the same widget objects move between layouts on every rebuild.
 * A listener on the project schedules rebuilds of panels whose params change visibility. dispose
 * tears down the binder, the listener and every batch component on the event dispatch thread.
 */
package com.mathworks.project.impl.settingsui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJComboBox;
import com.mathworks.mwswing.MJLabel;
import com.mathworks.mwswing.MJList;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.mwswing.MJScrollPane;
import com.mathworks.mwswing.MJUtilities;
import com.mathworks.project.api.ParamWidget;
import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.ReadableConfiguration;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.model.Configuration;
import com.mathworks.project.impl.model.Param;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.ParamType;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.Target;
import com.mathworks.util.ParameterRunnable;
import com.mathworks.util.RequestFilter;
import com.mathworks.util.tree.TreeUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public final class ParamSetPanel implements ProjectComponent {

    private final Project fProject;
    private final ParamSet fSet;
    private Component fComponent;
    private final List<PanelComponent> fPanelComponents;
    /**
     * Components that dispose() disposes: a reflectively created custom panel, plus any the
     * builder factory registers through fBatchComponentRegistry.
     */
    private final List<ProjectComponent> fBatchComponents;
    private final ParameterRunnable<ProjectComponent> fBatchComponentRegistry;
    private final PropertyChangeListener fConfigurationListener;
    private final boolean fForceDefaultBuilder;
    private final ParamWidgetBinder fWidgetBinder;

    /**
     * Numbers the string-group selectors for their component names; rebuild resets it to zero, so
     * numbering starts again at 1 on each rebuild.
     */
    private int fStringGroupCount;
    /**
     * When true, rebuild never asks the builder for trailing padding.
     */
    private boolean fSuppressBottomPadding;
    /**
     * Used as both the key and the name of the set that create() assembles.
     */
    private static final String UNNAMED_PARAM_SET_KEY = "__unnamed";

    /**
     * Provides a ParamSetPanel for the given list of params. They must exist in the project's active
     * target, and will be grouped together in a single panel built using the DefaultSettingsPanelBuilder.
     * If the params are in different sets, they won't be combined into subsets.
     *
     * @param listOfParams A list of param keys (see {@link Param#getKey()})
     */
    public static ParamSetPanel create(Project project, List<String> listOfParams) {
        return create(project, listOfParams, true, true);
    }

    /**
     * Resolves each key to its Param and keeps its string group from the set that owns it, then
     * wraps the params in one synthetic set. An unknown key throws IllegalArgumentException. If
     * two sets of the target share a key, the later set in iteration order wins, because both
     * lookup maps are overwritten by put.
     */
    public static ParamSetPanel create(Project project,
                                       List<String> listOfParams,
                                       boolean inline,
                                       boolean forceDefaultBuilder) {
        final Target target = project.getConfiguration().getTarget();
        // Find the params specified by the arguments
        final List<Param> params = new ArrayList<Param>();
        // This is the subsets param of the unnamed ParamSet below
        // There aren't any!!
        final Map<Param, String> subsets = new HashMap<Param, String>();
        final Map<Param, Set<Param>> stringGroups = new HashMap<Param, Set<Param>>();

        final Map<String, Param> allParams = new HashMap<String, Param>();
        final Map<Param, ParamSet> owningParamSets = new HashMap<Param, ParamSet>();
        for (ParamSet set : target.getParamSets()) {
            for (Param param : set.getParams()) {
                // We need access to Param and ParamSet info for inverse lookups
                // We can use these maps to find the ParamSet for each param directly later on
                allParams.put(param.getKey(), param);
                owningParamSets.put(param, set);
            }
        }
        for (String arg : listOfParams) {
            Param param = allParams.get(arg);
            if (param == null) {
                throw new IllegalArgumentException("Unrecognized param key: '" + arg + "'");
            }
            params.add(param);

            // Look up owning ParamSet of this Param, and query for the string group it belongs to
            final ParamSet owner = owningParamSets.get(param);
            final Set<Param> stringGroup = owner.getStringGroup(param);
            if (stringGroup != null) stringGroups.put(param, stringGroup);
        }
        // Feed the params into a ParamSet that is used by a panel object of this class
        final ParamSet unnamedSet = new ParamSet(UNNAMED_PARAM_SET_KEY, UNNAMED_PARAM_SET_KEY, "", null, null, null, null, null, params, new HashMap<Param, String>(), subsets, stringGroups, new HashSet<String>());

        // Make a panel for the ParamSet
        return new ParamSetPanel(project, unnamedSet, inline, forceDefaultBuilder);
    }

    public ParamSetPanel(Project project, ParamSet set, boolean inline, boolean forceDefaultBuilder) {
        this(project, set, inline, forceDefaultBuilder, new ArrayList<String>(0));
    }

    /**
     * targetsToSkip is passed to filterParams as its key list: when non-empty, only params whose
     * keys appear in it are shown, in the list's order.
     */
    public ParamSetPanel(Project project, ParamSet set, boolean inline, boolean forceDefaultBuilder, List<String> targetsToSkip) {
        fProject = project;
        fSet = set;
        fWidgetBinder = new ParamWidgetBinder(fProject, inline);
        fPanelComponents = new ArrayList<PanelComponent>();
        fBatchComponents = new ArrayList<ProjectComponent>();
        fForceDefaultBuilder = forceDefaultBuilder;
        fBatchComponentRegistry = new ParameterRunnable<ProjectComponent>() {
            public void run(ProjectComponent component) {
                fBatchComponents.add(component);
            }
        };

        // Reacts only to visibility changes of a param it can identify; the rebuild goes through
        // each matching panel's request filter on the event dispatch thread rather than running
        // inside the event.
        fConfigurationListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (Configuration.isParamVisibilityChange(e)) {
                    final Param affectedParam = fProject.getConfiguration().getParamWithAffectedState(e);
                    if (affectedParam != null) {
                        MJUtilities.runOnEventDispatchThread(new Runnable() {
                            public void run() {
                                for (PanelComponent panelComponent : fPanelComponents) {
                                    if (panelComponent.hasParam(affectedParam)) {
                                        panelComponent.rebuildAndFocusSoon();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        fProject.addPropertyChangeListener(fConfigurationListener);

        if (fSet.getPanelClassName() != null) {
            try {
                // Every public constructor that takes exactly one ReadableConfiguration or
                // WritableConfiguration is invoked, so if the class has both, two panels are
                // created and fComponent ends up as the later one; with no match fComponent stays
                // null.
                for (Constructor constructor : Class.forName(fSet.getPanelClassName()).getConstructors()) {
                    Class[] paramTypes = constructor.getParameterTypes();
                    if (paramTypes.length == 1 && (paramTypes[0] == ReadableConfiguration.class || paramTypes[0] == WritableConfiguration.class)) {
                        final ProjectComponent panel = (ProjectComponent) constructor.newInstance(new Object[]{fProject.getConfiguration()});
                        fBatchComponents.add(panel);
                        fComponent = panel.getComponent();
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Could not instantiate custom param-set " +
                                                "panel: " + fSet.getPanelClassName() + ". " +
                                                "Please make sure it is public and has a public " +
                                                "constructor with the appropriate argument type.",
                                                e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Custom param-set panel does not exist: " +
                                                fSet.getPanelClassName(),
                                                e);
            } catch (InstantiationException e) {
                throw new IllegalStateException("Could not instantiate custom param-set " +
                                                "panel: " + fSet.getPanelClassName() + ". " +
                                                "Please make sure it is public and has a public " +
                                                "constructor with the appropriate argument type.",
                                                e);
            } catch (InvocationTargetException e) {
                // Wraps the exception thrown by the panel's constructor, not the reflective
                // wrapper, so the real cause shows in the stack.
                throw new IllegalStateException("Constructor threw exception for custom param-set " +
                                                "panel: " + fSet.getPanelClassName(),
                                                e.getTargetException());
            }
        } else {
            final Map<String, List<Param>> subsets = fSet.getSubsets();

            if (subsets == null) {
                final List<Param> params = filterParams(fProject.getConfiguration().getTarget(), fSet.getParams(), targetsToSkip);
                fComponent = new PanelComponent(inline, params);
            } else {
                fComponent = layoutSubsetSelectionPanel(subsets, targetsToSkip);
            }
        }
    }

    /**
     * Every existing panel is rebuilt straight away so the new padding rule takes effect without
     * waiting for another change.
     */
    public void setSuppressBottomPadding(boolean b) {
        fSuppressBottomPadding = b;
        for (PanelComponent panel : fPanelComponents) {
            panel.rebuild();
            panel.requestFocus();
        }
    }

    public Component getComponent() {
        return fComponent;
    }

    /**
     * Runs on the event dispatch thread so it cannot interleave with a rebuild or a selection
     * change that touches the same widgets; fComponent becomes null afterwards, so getComponent
     * returns null after disposal.
     */
    public void dispose() {
        MJUtilities.runOnEventDispatchThread(new Runnable() {
            public void run() {
                fWidgetBinder.dispose();
                fProject.removePropertyChangeListener(fConfigurationListener);

                for (ProjectComponent batchComponent : fBatchComponents) {
                    batchComponent.dispose();
                }

                fBatchComponents.clear();
                fComponent = null;
            }
        });
    }

    public ParamSet getParamSet() {
        return fSet;
    }

    /**
     * One laid-out group of params; it registers itself in fPanelComponents so the visibility
     * listener and setSuppressBottomPadding can reach it, and it implements Scrollable so a scroll
     * pane wraps it to width and scrolls it vertically.
     */
    private class PanelComponent extends MJPanel implements Scrollable {

        private final List<Param> iParams;
        private final boolean iInline;
        private final RequestFilter iRebuild;
        private Component iFirstComponent;
        private Integer fBlockIncrement;
        private Integer fUnitIncrement;

        PanelComponent(boolean inline, List<Param> params) {
            setLayout(new BorderLayout(0, 0));
            setOpaque(false);

            iInline = inline;
            iParams = new ArrayList<Param>(params);

            // Requests are passed through RequestFilter with 250 as its setting, so the rebuild
            // runs later, on the event dispatch thread, rather than inside the caller.
            iRebuild = new RequestFilter(new Runnable() {
                public void run() {
                    MJUtilities.runOnEventDispatchThread(new Runnable() {
                        public void run() {
                            rebuild();
                            requestFocus();
                        }
                    });
                }
            }, 250);
            // Registered before the first rebuild so it is already reachable by the listener when
            // its widgets exist.
            fPanelComponents.add(this);
            rebuild();
        }

        /**
         * Focus goes to the component rebuild chose: the focused enabled widget if there was one,
         * else the first enabled one.
         */
        public void requestFocus() {
            if (iFirstComponent != null) {
                iFirstComponent.requestFocus();
            }
        }

        boolean hasParam(Param testParam) {
            return iParams.contains(testParam);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * One line of the panel's font, computed on first call and cached; for ascent 12 and
         * descent 4 every scroll step is 16 pixels.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (fUnitIncrement == null) {
                final FontMetrics fontMetrics = getFontMetrics(getFont());
                fUnitIncrement = fontMetrics.getAscent() + fontMetrics.getDescent();
            }
            return fUnitIncrement;
        }

        /**
         * One visible page less one line, cached from the first call's rectangle: a 300 pixel view
         * with 16 pixel lines scrolls by 284, and later size changes keep 284.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (fBlockIncrement == null) {
                fBlockIncrement = visibleRect.height - getScrollableUnitIncrement(visibleRect, orientation, direction);
            }
            return fBlockIncrement;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        void rebuildAndFocusSoon() {
            iRebuild.request();
        }

        /**
         * Rebuilds the whole layout from scratch each time, reusing existing widgets from the
         * binder, so it can run repeatedly as visibility, enablement or padding change.
         */
        void rebuild() {
            fStringGroupCount = 0;

            this.removeAll();
            iFirstComponent = null;

            // Factory for laying out this component
            final SettingsPanelBuilder factory;
            // A builder named by the set takes precedence; any failure to load or create it
            // surfaces as IllegalStateException.
            if (fSet.getPanelBuilderClassName() != null) {
                try {
                    factory = (SettingsPanelBuilder) Class.forName(fSet.getPanelBuilderClassName()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else if (fForceDefaultBuilder) {
                factory = new DefaultSettingsPanelBuilder(iInline);
            } else {
                factory = SettingsPanelBuilderFactory.createSettingsPanelBuilder(fProject, iInline, fBatchComponentRegistry);
            }

            // Remove non-visible params from the local list we are building in this rebuild call
            List<Param> visibleParams = new ArrayList<Param>(iParams);
            // Visibility is read from the configuration at rebuild time, so hidden params drop out
            // here and return on the next rebuild once visible.
            for (Iterator<Param> iter = visibleParams.iterator(); iter.hasNext();)
                if (!fProject.getConfiguration().isParamVisible(iter.next().getKey()))
                    iter.remove();

            // Create any missing widgets for params
            boolean expandWidgets = true;
            for (Param param : visibleParams) {
                // Only params without a widget get one created; widgets that already exist are
                // kept, holding their state across rebuilds.
                if (!fWidgetBinder.hasWidget(param)) {
                    final Component widget = fWidgetBinder.createAndRegister(param);
                    if (param.getType() == ParamType.ENUM) {
                        if (iInline)
                        {
                            // Let inline combo boxes shrink to the available width
                            JComboBox combo = (JComboBox) TreeUtils.findComponent(widget, JComboBox.class);
                            if (combo != null) {
                                // A zero minimum and a 10 pixel preferred width stop the widest
                                // item from setting the width, letting the layout stretch the
                                // combo to the space it has while keeping its natural height.
                                combo.setMinimumSize(new Dimension(0, 0));
                                combo.setPreferredSize(new Dimension(10, (int) combo.getPreferredSize().getHeight()));
                            }
                        }
                    }

                    // A widget with its own scroll pane (other than a text area or editor pane)
                    // means no bottom padding is added
                    if (TreeUtils.findComponent(widget, JScrollPane.class) != null
                        && TreeUtils.findComponent(widget, JTextArea.class) == null
                        && TreeUtils.findComponent(widget, JEditorPane.class) == null
                    ) {
                        expandWidgets = false;
                    }
                }
            }

            final Set<Set<Param>> stringGroupsDone = new HashSet<Set<Param>>();
            for (Param param : visibleParams) {
                final ParamWidget widget = fWidgetBinder.get(param);
                // A Swing component has a single parent, so the reused widget is detached from the
                // previous layout before the builder places it again.
                if (widget.getComponent().getParent() != null) // Remove component from existing layout
                {
                    widget.getComponent().getParent().remove(widget.getComponent());
                }

                boolean enableWidget = true;
                if (!fProject.getConfiguration().isParamEnabled(param.getKey())) {
                    enableWidget = false;
                    widget.setEnabled(false);
                }

                // Keeps the first enabled widget, but lets a later enabled widget that currently
                // holds focus replace it, so focus returns to where the user was.
                if (enableWidget && (iFirstComponent == null || widget.getComponent().hasFocus())) {
                    iFirstComponent = widget.getComponent();
                }

                fWidgetBinder.register(param, widget);

                final String categoryName = fSet.getCategoryName(param);
                final Set<Param> stringGroup = fSet.getStringGroup(param);
                // Only the first visible member of a string group is laid out, as one combo panel
                // for the whole group; later members are still disabled and registered above but
                // add nothing here.
                if (stringGroup != null && stringGroupsDone.contains(stringGroup)) {
                    continue;
                }

                // XOR is true when exactly one of the param's and the builder's categories is
                // null; reallyChanged also catches two different names. With current "A" and param
                // "B", categoryChanged is false, reallyChanged true, and "B" starts; with param
                // null, the category ends.
                final boolean categoryChanged = categoryName == null ^ factory.getCurrentCategoryName() == null;
                final boolean reallyChanged = (categoryChanged || categoryName != null && !factory.getCurrentCategoryName().equals(categoryName));

                if (reallyChanged) {
                    if (categoryName != null) {
                        factory.startCategory(categoryName);
                    } else {
                        factory.endCategory();
                    }
                }

                if (stringGroup != null) {
                    final JComponent comboAndField = layoutStringGroupPanel(stringGroup);
                    factory.addComponent(comboAndField, /*fullWidth=*/false);
                    stringGroupsDone.add(stringGroup);
                } else {
                    // The param's name goes to the builder as a label only when the widget asks
                    // for an external one; otherwise null is passed and the widget shows its own.
                    if (widget.isExternalLabelRequired()) {
                        factory.addComponent(new SettingComponentDefinition(param, param.getName(), param.getDescription(), factory.getCurrentCategoryName(), widget.getComponent()));
                    } else {
                        factory.addComponent(new SettingComponentDefinition(param, null, param.getDescription(), factory.getCurrentCategoryName(), widget.getComponent()));
                    }
                }
            }

            // End any lingering categories
            if (factory.getCurrentCategoryName() != null) {
                factory.endCategory();
            }

            // Padding is skipped when a newly created widget holds its own scroll pane that is
            // neither a text area nor an editor pane, or when suppression is on.
            if (expandWidgets && !fSuppressBottomPadding) {
                factory.addPadding();
            }

            this.add(factory.getComponent());
            this.revalidate();
            this.repaint();
        }
    }

    /**
     * Builds one PanelComponent per subset up front, all inline and all registered for rebuilds
     * even while hidden. The subsets map needs at least one entry, since the first panel is taken
     * with iterator().next().
     */
    private MJPanel layoutSubsetSelectionPanel(Map<String, List<Param>> subsets, final List<String> targetsToSkip) {
        // Columns are a gap, the subset list at its natural width, a gap, and the subset panel
        // growing into the rest; one row fills the height.
        final MJPanel overall = new MJPanel(new FormLayout("3dlu, d, 3dlu, fill:d:grow, 3dlu", "3dlu, fill:d:grow, 3dlu"));
        overall.setOpaque(false);
        final MJList subsetList = new MJList(subsets.keySet().toArray());
        // LinkedHashMap keeps the panels in the same order as the keys shown in the list.
        final Map<String, MJPanel> subsetPanels = new LinkedHashMap<String, MJPanel>();
        final CellConstraints c = new CellConstraints();
        for (String subset : subsets.keySet()) {
            subsetPanels.put(subset, new PanelComponent(/*inline=*/true, filterParams(fProject.getConfiguration().getTarget(), subsets.get(subset), targetsToSkip)));
        }
        final MJPanel subsetContainer = new MJPanel(new BorderLayout(0, 0)) {
            /**
             * Sized to the panel of the currently selected subset, if any.
             */
            @Override
            public Dimension getPreferredSize() {
                // The container takes the size of the selected subset's panel, and uses it as its
                // minimum too, so the outer layout neither squeezes it nor keeps room for a larger
                // unselected subset.
                MJPanel subsetPnl = subsetPanels.get(subsetList.getSelectedValue());
                if (subsetPnl == null) return super.getPreferredSize();
                else return subsetPnl.getPreferredSize();
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        subsetContainer.setOpaque(false);
        subsetList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Only the selected subset's panel is attached at a time; with no selection the
                // container is left empty.
                subsetContainer.removeAll();
                final MJPanel selectedPanel = subsetPanels.get(subsetList.getSelectedValue());
                if (selectedPanel != null) {
                    subsetContainer.add(selectedPanel);
                }
                subsetContainer.revalidate();
                subsetContainer.repaint();
            }
        });
        subsetContainer.add(subsetPanels.values().iterator().next());

        overall.add(new MJScrollPane(subsetList), c.xy(2, 2));
        overall.add(subsetContainer, c.xy(4, 2));
        // Selecting index 0 after the listener is attached fires it, so the list highlight and the
        // shown panel start out matching.
        subsetList.setSelectedIndex(0);
        return overall;
    }

    /**
     * Creates a panel with a combo box choosing among the params of a string group, showing the
     * selected param's widget below it
     *
     * @param stringGroup The params to populate the combo box with
     * @return The combo+widget panel
     */
    private MJPanel layoutStringGroupPanel(Set<Param> stringGroup) {
        // Row one holds the selector and the description label, row three the chosen param's
        // widget spread across all three columns.
        final MJPanel combo_and_field = new MJPanel(new FormLayout("fill:d, 3dlu, fill:d:grow", "fill:d, 3dlu, fill:d:grow"));
        final MJComboBox selector = new MJComboBox();

        for (Param param : stringGroup) {
            // The combo items are the Param objects themselves, so the listener reads the selected
            // Param back without any lookup.
            selector.addItem(param);
        }

        selector.setName("selector.stringgroup." + (++fStringGroupCount));

        final MJPanel textAreaContainer = new MJPanel(new BorderLayout());
        final MJLabel selectorLabel = new MJLabel();

        // On each selection the shown widget is swapped for the chosen param's, its text scrolls
        // back to the top-left, and the label shows the description in parentheses or blank when
        // there is none.
        final ItemListener listener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                final Param param = (Param) selector.getSelectedItem();
                Component widget = fWidgetBinder.get(param).getComponent();
                textAreaContainer.removeAll();
                textAreaContainer.revalidate();
                textAreaContainer.repaint();
                textAreaContainer.add(widget);
                final JTextComponent widgetTextArea = (JTextComponent) TreeUtils.findComponent(widget, JTextComponent.class);
                if (widgetTextArea != null)
                    // Scroll back to the start of the text
                    widgetTextArea.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                if (param.getDescription() != null) {
                    selectorLabel.setText("(" + param.getDescription() + ")");
                } else {
                    selectorLabel.setText("");
                }

                // The swapped widget can change the group's size, so the whole view is revalidated
                // later; while the constructor is still building, fComponent is null and this step
                // is skipped.
                if (fComponent != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (fComponent instanceof JComponent) {
                                ((JComponent)fComponent).revalidate();
                            }
                            fComponent.repaint();
                        }
                    });
                }
            }
        };
        selector.addItemListener(listener);
        // Called once by hand, with a null event that the listener never reads, so the widget for
        // the initially selected param shows before the user chooses anything.
        listener.itemStateChanged(null);

        final CellConstraints cons = new CellConstraints();
        combo_and_field.setOpaque(false);
        combo_and_field.add(selector, cons.xy(1, 1));
        combo_and_field.add(selectorLabel, cons.xy(3, 1));
        combo_and_field.add(textAreaContainer, cons.xyw(1, 3, 3));
        return combo_and_field;
    }

    /**
     * With a null or empty key list the input list itself is returned. Otherwise the result
     * follows the key list's order and keeps only params found in the input: params [a, b, c] with
     * keys [c, a, x] give [c, a], with x dropped.
     */
    private static List<Param> filterParams(Target target,
                                            List<Param> params,
                                            List<String> listOfParams) {
        if (listOfParams != null && !listOfParams.isEmpty()) {
            final List<Param> list = new ArrayList<Param>();
            for (String paramKey : listOfParams) {
                final Param param = target.getParam(paramKey);
                if (params.contains(param)) {
                    list.add(param);
                }
            }
            return list;
        } else {
            return params;
        }
    }
}
