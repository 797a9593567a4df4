/*
 * Stand-in for the host program's desktop (com.mathworks.widgets.desk). Each client added is shown in
 * a frame of its own, with the client's menu bar and title, kept by the client's name. When that
 * frame closes (by the user, if the client allows it, or by closeClient) the client's listeners are
 * told clientClosing. It keeps the registry of customisable toolbars and lets the user choose what a
 * registered toolbar shows.
 */
package com.mathworks.widgets.desk;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class Desktop {
    private final Map<String, JFrame> fFrames = new HashMap<String, JFrame>();
    private final Map<Component, List<DTClientAdapter>> fListeners = new HashMap<Component, List<DTClientAdapter>>();
    private final Map<Component, PropertyChangeListener> fTitleListeners = new HashMap<Component, PropertyChangeListener>();
    private final DTToolBarRegistry fToolBarRegistry = new DTToolBarRegistry();
    private JFrame fMainFrame;

    /**
     * The desktop's main frame, to parent dialogs; the program that hosts the desktop shows it. None
     * without a screen.
     */
    public synchronized JFrame getMainFrame() {
        if (fMainFrame == null && !GraphicsEnvironment.isHeadless()) {
            fMainFrame = new JFrame();
        }
        return fMainFrame;
    }

    private static String nameOf(Component client) {
        if (client instanceof DTClientBase && ((DTClientBase) client).getClientName() != null) {
            return ((DTClientBase) client).getClientName();
        }
        return client.getName();
    }

    public boolean hasClient(String name) {
        return fFrames.containsKey(name);
    }

    public void showClient(String name) {
        JFrame frame = fFrames.get(name);
        if (frame != null) {
            frame.setVisible(true);
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
            frame.toFront();
        }
    }

    /**
     * Shows the client in a new frame of the location's size, titled.
     */
    public void addClient(final JComponent client, String title, boolean flag1, DTLocation location, boolean flag2) {
        final JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        if (client instanceof DTClientBase) {
            frame.setJMenuBar(((DTClientBase) client).getMenuBar());
            frame.setAlwaysOnTop(!location.isDocked() && ((DTClientBase) client).isOnTopWhenUndocked());
        }
        frame.getContentPane().add(client);
        frame.setSize(location.getWidth(), location.getHeight());
        frame.setLocationRelativeTo(null);
        PropertyChangeListener titleListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                frame.setTitle((String) event.getNewValue());
            }
        };
        client.addPropertyChangeListener(DTClientProperty.TITLE, titleListener);
        fTitleListeners.put(client, titleListener);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!(client instanceof DTClientBase) || ((DTClientBase) client).canClose()) {
                    closeClient(client);
                    removeClient(client);
                }
            }
        });
        fFrames.put(nameOf(client), frame);
        frame.setVisible(true);
    }

    public void addClientListener(Component client, DTClientAdapter listener) {
        synchronized (fListeners) {
            List<DTClientAdapter> listeners = fListeners.get(client);
            if (listeners == null) {
                listeners = new ArrayList<DTClientAdapter>();
                fListeners.put(client, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * Hides the client's frame and tells the client's listeners.
     */
    public void closeClient(Component client) {
        JFrame frame = fFrames.get(nameOf(client));
        if (frame == null) {
            return;
        }
        List<DTClientAdapter> listeners;
        synchronized (fListeners) {
            List<DTClientAdapter> list = fListeners.get(client);
            listeners = list != null ? new ArrayList<DTClientAdapter>(list) : new ArrayList<DTClientAdapter>();
        }
        DTClientEvent event = new DTClientEvent(client);
        for (DTClientAdapter listener : listeners) {
            listener.clientClosing(event);
        }
        frame.setVisible(false);
    }

    /**
     * Disposes of the client's frame; the client can be added again.
     */
    public void removeClient(Component client) {
        JFrame frame = fFrames.remove(nameOf(client));
        if (frame != null) {
            client.removePropertyChangeListener(DTClientProperty.TITLE, fTitleListeners.remove(client));
            frame.getContentPane().remove(client);
            frame.dispose();
        }
    }

    public DTToolBarRegistry getToolBarRegistry() {
        return fToolBarRegistry;
    }

    /**
     * A dialog with a check box for each item of the toolbar's tool set, checked for those shown;
     * OK hands the checked items, in the tool set's order, to the toolbar's owner.
     */
    public void showToolBarCustomizationPanel(final String key) {
        final DTToolBarRegistry.Registrant registrant = fToolBarRegistry.get(key);
        if (registrant == null) {
            return;
        }
        final DTToolSet toolSet = registrant.getToolBarInfo(key).getToolSet();
        List<String> shown = registrant.getToolBarConfiguration(key).getKeys();
        final JDialog dialog = new JDialog(getMainFrame(), "Customize Toolbar: " + registrant.getToolBarLabel(key), true);
        JPanel items = new JPanel(new GridLayout(0, 1));
        final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();
        for (String itemKey : toolSet.getKeys()) {
            DTToolSet.Item item = toolSet.getItem(itemKey);
            JCheckBox box = new JCheckBox(item.fLabel != null ? item.fLabel : itemKey, shown.contains(itemKey));
            boxes.put(itemKey, box);
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            row.add(box);
            if (item.fIcon != null) {
                row.add(new JLabel(item.fIcon));
            }
            items.add(row);
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                List<String> keys = new ArrayList<String>();
                for (Map.Entry<String, JCheckBox> entry : boxes.entrySet()) {
                    if (entry.getValue().isSelected()) {
                        keys.add(entry.getKey());
                    }
                }
                dialog.dispose();
                registrant.updateToolBars(key, new DTToolBarConfiguration(keys));
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(items, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(getMainFrame());
        dialog.setVisible(true);
    }
}
