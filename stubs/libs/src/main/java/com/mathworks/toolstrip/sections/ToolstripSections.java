/*
 * Stand-in for the maker's library: factory of simple toolstrip sections.
 */
package com.mathworks.toolstrip.sections;

import com.mathworks.toolstrip.ToolstripSection;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public final class ToolstripSections {

    private ToolstripSections() {
    }

    public static Builder newSectionBuilder(String name, String title) {
        return new Builder(name, title);
    }

    /** Collects components and builds a section that shows them from left to right. */
    public static final class Builder {
        private final String fName;
        private final String fTitle;
        private final List<JComponent> fComponents = new ArrayList<JComponent>();

        private Builder(String name, String title) {
            fName = name;
            fTitle = title;
        }

        public Builder add(JComponent component) {
            fComponents.add(component);
            return this;
        }

        public ToolstripSection build() {
            final FlowToolstripSection section = new FlowToolstripSection(fName, fTitle);
            for (JComponent component : fComponents) {
                section.add(component);
            }
            return section;
        }
    }
}
