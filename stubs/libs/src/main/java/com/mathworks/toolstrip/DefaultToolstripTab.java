/*
 * Stand-in for the maker's library: the plain toolstrip tab. Its component lays out the sections from
 * left to right, each with its title centred below it and a line between sections.
 */
package com.mathworks.toolstrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DefaultToolstripTab implements ToolstripTab {

    private final String fName;
    private final String fTitle;
    private final List<ToolstripSection> fSections = new ArrayList<ToolstripSection>();
    private final Map<String, Object> fAttributes = new HashMap<String, Object>();
    private final JPanel fComponent = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    private final List<ToolstripSection> fModel = new AbstractList<ToolstripSection>() {
        @Override
        public ToolstripSection get(int index) {
            return fSections.get(index);
        }

        @Override
        public int size() {
            return fSections.size();
        }

        @Override
        public void add(int index, ToolstripSection section) {
            fSections.add(index, section);
            rebuild();
        }

        @Override
        public ToolstripSection remove(int index) {
            final ToolstripSection section = fSections.remove(index);
            rebuild();
            return section;
        }
    };

    public DefaultToolstripTab(String name, String title) {
        fName = name;
        fTitle = title;
        fComponent.setName(name);
    }

    public String getName() {
        return fName;
    }

    public String getTitle() {
        return fTitle;
    }

    public List<ToolstripSection> getModel() {
        return fModel;
    }

    public JComponent getComponent() {
        return fComponent;
    }

    public void setAttribute(String key, Object value) {
        fAttributes.put(key, value);
    }

    public Object getAttribute(String key) {
        return fAttributes.get(key);
    }

    private void rebuild() {
        fComponent.removeAll();
        for (ToolstripSection section : fSections) {
            final JPanel frame = new JPanel(new BorderLayout(0, 2));
            frame.setOpaque(false);
            frame.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY),
                    BorderFactory.createEmptyBorder(3, 4, 2, 4)));
            frame.add(section.getComponent(), BorderLayout.CENTER);
            final JLabel title = new JLabel(section.getTitle(), SwingConstants.CENTER);
            title.setForeground(Color.GRAY);
            title.setFont(title.getFont().deriveFont(title.getFont().getSize2D() - 1f));
            frame.add(title, BorderLayout.SOUTH);
            fComponent.add(frame);
        }
        fComponent.revalidate();
        fComponent.repaint();
    }
}
