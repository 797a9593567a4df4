/*
 * Stand-in for the maker's library: the plain toolstrip. Its component is a row of tab buttons above the
 * current tab's sections; when collapsable, double-clicking the current tab's button hides or shows
 * the sections.
 */
package com.mathworks.toolstrip;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class DefaultToolstrip implements Toolstrip {

    private final List<ToolstripTab> fTabs = new ArrayList<ToolstripTab>();
    private final Map<String, Object> fAttributes = new HashMap<String, Object>();
    private final Map<String, JToggleButton> fTabButtons = new HashMap<String, JToggleButton>();
    private final JPanel fComponent = new JPanel(new BorderLayout());
    private final JPanel fTabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final CardLayout fCards = new CardLayout();
    private final JPanel fContent = new JPanel(fCards);
    private String fCurrentTab;

    private final List<ToolstripTab> fModel = new AbstractList<ToolstripTab>() {
        @Override
        public ToolstripTab get(int index) {
            return fTabs.get(index);
        }

        @Override
        public int size() {
            return fTabs.size();
        }

        @Override
        public void add(int index, ToolstripTab tab) {
            fTabs.add(index, tab);
            rebuild();
        }

        @Override
        public ToolstripTab remove(int index) {
            final ToolstripTab tab = fTabs.remove(index);
            rebuild();
            return tab;
        }
    };

    public DefaultToolstrip() {
        fAttributes.put(COLLAPSABLE, Boolean.TRUE);
        fComponent.add(fTabBar, BorderLayout.NORTH);
        fComponent.add(fContent, BorderLayout.CENTER);
    }

    public JComponent getComponent() {
        return fComponent;
    }

    public List<ToolstripTab> getModel() {
        return fModel;
    }

    public void setCurrentTab(String tabName) {
        fCurrentTab = tabName;
        final JToggleButton button = fTabButtons.get(tabName);
        if (button != null) {
            button.setSelected(true);
            fContent.setVisible(true);
            fCards.show(fContent, tabName);
        }
    }

    public void setAttribute(String key, Object value) {
        fAttributes.put(key, value);
        if (COLLAPSABLE.equals(key) && !Boolean.TRUE.equals(value)) {
            fContent.setVisible(true);
        }
    }

    private void rebuild() {
        fTabBar.removeAll();
        fContent.removeAll();
        fTabButtons.clear();
        final ButtonGroup group = new ButtonGroup();
        for (final ToolstripTab tab : fTabs) {
            final JToggleButton button = new JToggleButton(tab.getTitle());
            button.setName(tab.getName());
            button.setFocusable(false);
            final Object mnemonic = tab.getAttribute(ToolstripTab.MNEMONIC);
            if (mnemonic != null && mnemonic.toString().length() > 0) {
                button.setMnemonic(mnemonic.toString().charAt(0));
            }
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setCurrentTab(tab.getName());
                }
            });
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && Boolean.TRUE.equals(fAttributes.get(COLLAPSABLE))) {
                        fContent.setVisible(!fContent.isVisible());
                        fComponent.revalidate();
                    }
                }
            });
            group.add(button);
            fTabButtons.put(tab.getName(), button);
            fTabBar.add(button);
            fContent.add(tab.getComponent(), tab.getName());
        }
        if (fCurrentTab != null) {
            setCurrentTab(fCurrentTab);
        }
        fComponent.revalidate();
        fComponent.repaint();
    }
}
