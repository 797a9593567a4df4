/*
 * Builds a panel that holds an entity-level add link, centered vertically by empty growing rows
 * above and below it. The link is also registered with the editor. DefaultFileSetTree uses this
 * panel's preferred width to decide where the hand cursor shows.
 */
package com.mathworks.project.impl.filesetui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.mathworks.mwswing.MJPanel;
import com.mathworks.project.impl.model.EntityInstance;
import com.mathworks.widgets.HyperlinkTextLabel;

import java.awt.Point;

import javax.swing.JComponent;

final class EntityControls {
    private final MJPanel fPanel;
    private final HyperlinkTextLabel fAddLink;
    private final FileSetEditor fEditor;
    private final EntityInstance fEntity;

    EntityControls(final FileSetEditor editor, final EntityInstance entity) {
        fEditor = editor;
        fEntity = entity;
        fPanel = new MJPanel(new FormLayout("p", "0dlu:grow, p, 0dlu:grow"));
        CellConstraints constraints = new CellConstraints();
        fAddLink = FileSetLinkUtils.createEntityLevelAddLink(editor, entity);
        fPanel.add(fAddLink.getComponent(), constraints.xy(1, 2));
        fEditor.addLink(fAddLink);
        fPanel.setBackground(FileSetEditor.BACKGROUND);
    }

    public JComponent getComponent() {
        return fPanel;
    }
    
    /**
     * p must be in the panel's coordinates, because it is tested against the link's bounds within
     * the panel. A click outside the link does nothing.
     */
    public void doClick(Point p) {
        if (fAddLink.getComponent().getBounds().contains(p)) {
            FileSetLinkUtils.showEntityLevelAddDialog(fEditor, fEntity);
        }
    }
}
