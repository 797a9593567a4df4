package com.mathworks.project.impl;

import com.mathworks.mwswing.MJAbstractAction;
import com.mathworks.project.impl.filesetui.FileSetEditorGroup;
import com.mathworks.util.PlatformInfo;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Key strokes of the file and entity actions. A bound action runs when its key stroke is pressed
 * inside its editor group and no component there used the key. The key handling is active only
 * while it is installed, that is while a project client is current.
 */
public final class ProjectKeyBindings {

    /**
     * Key stroke of each binding id.
     */
    private static final Map<String, KeyStroke> KEY_STROKES = new HashMap<String, KeyStroke>();

    static {
        KEY_STROKES.put("open-selection", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        // The Mac delete key sends back space.
        KEY_STROKES.put("delete-next", KeyStroke.getKeyStroke(PlatformInfo.isMacintosh() ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0));
        KEY_STROKES.put("rename", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    }

    /**
     * Actions and groups are held weakly, so a binding goes away with the editors that made it.
     */
    private static final List<Binding> sBindings = new ArrayList<Binding>();

    private static final KeyEventPostProcessor sKeyHandler = new KeyEventPostProcessor() {
        public boolean postProcessKeyEvent(final KeyEvent event) {
            if (event.isConsumed() || event.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            }

            final KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
            for (Binding binding : getBindings()) {
                final MJAbstractAction action = binding.fAction.get();
                final FileSetEditorGroup group = binding.fGroup.get();
                // Editors of one group bind the same id; the first enabled one runs, once.
                if (action != null && group != null && binding.fKeyStroke.equals(keyStroke)
                        && action.isEnabled() && group.hasFocus()) {
                    action.actionPerformed(new ActionEvent(event.getSource(), ActionEvent.ACTION_PERFORMED, null));
                    event.consume();
                    return true;
                }
            }
            return false;
        }
    };

    private ProjectKeyBindings() {
    }

    /**
     * Binds the action to the key stroke of the binding id within the editor group. An unknown id
     * binds nothing.
     */
    static void bind(final String bindingId, final MJAbstractAction action, final FileSetEditorGroup group) {
        final KeyStroke keyStroke = KEY_STROKES.get(bindingId);
        if (keyStroke == null) {
            return;
        }

        synchronized (sBindings) {
            // Bindings whose action or group is gone are dropped.
            for (Iterator<Binding> iter = sBindings.iterator(); iter.hasNext();) {
                final Binding binding = iter.next();
                if (binding.fAction.get() == null || binding.fGroup.get() == null) {
                    iter.remove();
                }
            }
            sBindings.add(new Binding(keyStroke, action, group));
        }
    }

    static void install() {
        final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Removing first keeps a second install from handling each key twice.
        manager.removeKeyEventPostProcessor(sKeyHandler);
        manager.addKeyEventPostProcessor(sKeyHandler);
    }

    static void uninstall() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(sKeyHandler);
    }

    private static List<Binding> getBindings() {
        synchronized (sBindings) {
            return new ArrayList<Binding>(sBindings);
        }
    }

    private static final class Binding {
        private final KeyStroke fKeyStroke;
        private final WeakReference<MJAbstractAction> fAction;
        private final WeakReference<FileSetEditorGroup> fGroup;

        Binding(final KeyStroke keyStroke, final MJAbstractAction action, final FileSetEditorGroup group) {
            fKeyStroke = keyStroke;
            fAction = new WeakReference<MJAbstractAction>(action);
            fGroup = new WeakReference<FileSetEditorGroup>(group);
        }
    }
}
