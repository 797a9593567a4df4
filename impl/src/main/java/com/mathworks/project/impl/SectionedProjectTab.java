/*
 * Builds one tab of stacked sections from a list of section definitions, adding each visible
 * section to a shared SectionPanel. Each section becomes one of three things: a custom component
 * built by reflection, a file set editor, or a parameter panel. File set editors, and custom
 * components that support selection, are gathered in one FileSetEditorGroup. One listener passes
 * "header-text" and "header-tooltip" property events from editors and custom components to the
 * matching section header, found by section key. dispose detaches that listener and disposes the
 * editors, then the group, then the other components, then the panel.
 */
package com.mathworks.project.impl;

import com.mathworks.project.api.ProjectComponent;
import com.mathworks.project.api.ProjectComponentWithSelection;
import com.mathworks.project.api.SectionComponentWithPropertySupport;
import com.mathworks.project.api.WritableConfiguration;
import com.mathworks.project.impl.filesetui.FileSetEditor;
import com.mathworks.project.impl.filesetui.FileSetEditorGroup;
import com.mathworks.project.impl.model.FileSetInstance;
import com.mathworks.project.impl.model.ParamSet;
import com.mathworks.project.impl.model.Project;
import com.mathworks.project.impl.model.ProjectSectionDefinition;
import com.mathworks.project.impl.settingsui.ParamSetPanel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class SectionedProjectTab implements ProjectComponent {

    private final SectionPanel fPanel;
    private final FileSetEditorGroup fFileSetGroup;
    private final PropertyChangeListener fHeaderChangeListener;
    /**
     * Components other than file set editors that this tab must dispose: the components built by
     * reflection and the parameter panels.
     */
    private final List<ProjectComponent> fCustomComponents;
    /**
     * Maps each component built by reflection to its section key so that header events it fires
     * reach the right section; parameter panels are never entered here.
     */
    private final Map<ProjectComponent, String> fCustomComponentSectionKeys;
    
    public SectionedProjectTab(final DataTransferSupport transferSupport,
                               final Project project,
                               final List<ProjectSectionDefinition> sections) {
        // Passes createPanelIfNull as false, and the SectionPanel receives it unchanged.
        this(transferSupport, project, sections, false);
    }

    public SectionedProjectTab(final DataTransferSupport transferSupport,
                               final Project project,
                               final List<ProjectSectionDefinition> sections,
                               final boolean createPanelIfNull) {
        fFileSetGroup = new FileSetEditorGroup(transferSupport);
        fPanel = new SectionPanel(transferSupport, createPanelIfNull, project.getConfiguration());
        fCustomComponents = new ArrayList<ProjectComponent>();
        fCustomComponentSectionKeys = new HashMap<ProjectComponent, String>();

        fHeaderChangeListener = new PropertyChangeListener() {
            // Finds the section key for an event source: a FileSetEditor gives its file set
            // definition key, and a registered custom component gives its mapped key. Any other
            // source throws, so a component that fires events with a source other than itself
            // fails loudly instead of being ignored.
            private String getSectionKey(final PropertyChangeEvent evt) {
                if (evt.getSource() instanceof FileSetEditor) {
                    return ((FileSetEditor) evt.getSource()).getFileSet().getDefinition().getKey();
                }
                if (evt.getSource() instanceof ProjectComponent &&
                    fCustomComponentSectionKeys.containsKey((ProjectComponent) evt.getSource())){
                    return fCustomComponentSectionKeys.get((ProjectComponent) evt.getSource());
                }
                throw new IllegalStateException("Custom ProjectComponent fired a PropertyChangeEvent with unrecognized source; be sure to pass 'this' to the PropertyChangeSupport constructor.");
            }

            public void propertyChange(final PropertyChangeEvent evt) {
                final String sectionKey = getSectionKey(evt);
                // Only these two property names change the panel; other names are ignored, but
                // only after the key lookup, which still throws for an unknown source.
                if (evt.getPropertyName().equals("header-text")) {
                    fPanel.setDisplayName(sectionKey, (String) evt.getNewValue());
                } else if (evt.getPropertyName().equals("header-tooltip")) {
                    fPanel.setToolTip(sectionKey, (String) evt.getNewValue());
                }
            }
        };

        final String helpmapPath = project.getConfiguration().getTarget().getHelpMapPath();
        // Sections are added in list order. A section whose visible attribute is non-null and
        // evaluates to false against the configuration is skipped entirely.
        for (ProjectSectionDefinition section : sections) {
            if (section.getVisibleAttribute() == null ||
                project.getConfiguration().evaluateBoolean(section.getVisibleAttribute())) {
                // An implementation class name takes precedence over a file set key, which takes
                // precedence over a param set key; with none of these, a panel is built from the
                // section's parameter keys alone.
                if (section.getImplementationClassName() != null) {
                    try {
                        // The class needs a public constructor taking a single
                        // WritableConfiguration. Any exception thrown anywhere in this block,
                        // including from addSection or listener setup, is rethrown wrapped in
                        // IllegalStateException, which aborts construction of the whole tab.
                        final ProjectComponent tabComponent = (ProjectComponent) Class.forName(section.getImplementationClassName()).
                                getConstructor(WritableConfiguration.class).
                                newInstance(project.getConfiguration());
                        fCustomComponents.add(tabComponent);
                        fCustomComponentSectionKeys.put(tabComponent, section.getKey());

                        fPanel.addSection(section.getKey(),
                                          section.getName(),
                                          helpmapPath,
                                          section.getHelpKey(),
                                          ((tabComponent instanceof FileSetEditor) ? (FileSetEditor) tabComponent : null),
                                          tabComponent.getComponent());
                        // Components that support selection join the same group as the file set
                        // editors.
                        if (tabComponent instanceof ProjectComponentWithSelection) {
                            fFileSetGroup.addPeer((ProjectComponentWithSelection) tabComponent);
                        }
                        if (tabComponent instanceof SectionComponentWithPropertySupport) {
                            ((SectionComponentWithPropertySupport) tabComponent).addPropertyChangeListener(fHeaderChangeListener);
                            // The initial tooltip comes straight from the component; later changes
                            // arrive through fHeaderChangeListener.
                            fPanel.setToolTip(section.getKey(), ((SectionComponentWithPropertySupport) tabComponent).getHeaderToolTipText());
                        }
                    }
                    catch (Exception ex) {
                        throw new IllegalStateException(ex);
                    }
                } else if (section.getFileSetKey() != null) {
                    final FileSetInstance fileSetInstance = project.getConfiguration().getFileSet(section.getFileSetKey());

                    // This tab keeps no list of its editors; getFileSetEditor, getLastEditor and
                    // dispose reach them only through fFileSetGroup.getEditors().
                    final FileSetEditor editor = new FileSetEditor(project, fileSetInstance, fFileSetGroup, true, section.showLinks());
                    // The section is keyed by the file set key and titled with the editor's header
                    // text. Its help key falls back to the file set definition's help key when the
                    // section gives none.
                    fPanel.addSection(section.getFileSetKey(),
                                      editor.getHeaderText(),
                                      helpmapPath,
                                      ((section.getHelpKey() != null) ? section.getHelpKey() : fileSetInstance.getDefinition().getHelpKey()),
                                      editor,
                                      editor.getComponent());
                    fPanel.setToolTip(section.getFileSetKey(), editor.getHeaderToolTipText());
                    // The listener is attached after the initial tooltip is set, so only later
                    // header changes go through it.
                    editor.addPropertyChangeListener(fHeaderChangeListener);
                } else if (section.getParamSetKey() != null) {
                    final ParamSet paramSet = project.getConfiguration().getTarget().getParamSet(section.getParamSetKey());
                    final boolean includeAsColumns = true;
                    final ParamSetPanel component = new ParamSetPanel(project, paramSet, true, includeAsColumns, section.getParamKeys());
                    // The section is keyed by the param set's own key rather than the section key.
                    // Its help key falls back to the param set's help topic key.
                    fPanel.addSection(paramSet.getKey(),
                                      paramSet.getName(),
                                      helpmapPath,
                                      (section.getHelpKey() != null) ? section.getHelpKey() : paramSet.getHelpTopicKey(),
                                      null,
                                      component.getComponent());
                    fCustomComponents.add(component);
                } else {
                    final ParamSetPanel component = ParamSetPanel.create(project, section.getParamKeys());
                    fPanel.addSection(section.getKey(),
                                      section.getName(),
                                      helpmapPath,
                                      section.getHelpKey(),
                                      null,
                                      component.getComponent());
                    fCustomComponents.add(component);
                }
            }
        }
    }

    public void addSectionWithoutHeader(Component component){
        // Builds the section key from "__" plus the component's toString, with no name, help or
        // editor. The component is not put in fCustomComponents, so dispose does not call dispose
        // on it directly.
        fPanel.addSection("__" + component.toString(), null, null, null, null, component);
    }

    public JComponent getComponent() {
        return fPanel.getComponent();
    }

    public void dispose() {
        // Each editor loses the listener before it is disposed; only then is the group emptied and
        // destroyed.
        for (FileSetEditor editor : fFileSetGroup.getEditors()) {
            editor.removePropertyChangeListener(fHeaderChangeListener);
            editor.dispose();
        }
        fFileSetGroup.removeAll();
        fFileSetGroup.destroy();
        for (ProjectComponent component : fCustomComponents) {
            if (component instanceof SectionComponentWithPropertySupport) {
                ((SectionComponentWithPropertySupport) component).removePropertyChangeListener(fHeaderChangeListener);
            }
            component.dispose();
        }
        fPanel.dispose();
    }

    public FileSetEditorGroup getFileSetGroup() {
        return fFileSetGroup;
    }

    public FileSetEditor getFileSetEditor(final String key) {
        // Linear search over the group's editors by file set definition key; returns null when
        // none matches.
        for (FileSetEditor editor : fFileSetGroup.getEditors()) {
            if (editor.getFileSet().getDefinition().getKey().equals(key)) {
                return editor;
            }
        }
        return null;
    }

    public FileSetEditor getLastEditor() {
        // The group returns a raw list, hence the cast. The result is null when the group is
        // empty.
        final List editors = fFileSetGroup.getEditors();
        return editors.isEmpty() ? null : (FileSetEditor) editors.get(editors.size()-1);
    }

    public void isBusy(String key, boolean b){
        fPanel.isBusy(key, b);
    }
}
