/* Stand-in for the host program's file browser interface (com.mathworks.matlab.api.explorer): the component that supplies action inputs. */
package com.mathworks.matlab.api.explorer;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

public interface ActionInputSource {
    JComponent getDefaultComponent();

    ActionInput getCurrentInput();

    ActionInput createInput(List<FileSystemEntry> entries);

    void addInputChangeListener(ChangeListener listener);

    void removeInputChangeListener(ChangeListener listener);

    boolean prepareToShowContextMenu(JComponent component, MouseEvent event);

    void notifyActionPerformed(ActionDefinition action, Status status);
}
