/*
 * Tree node for the property table. A node is either a group header with a label and no values, or
 * a data row with column values; isLeaf means "has values", so a data row can still have children.
 * Each constructor attaches the new node to its parent's child list and sets its nest level. The
 * model reads the expansion flags to decide which children to show and which to reopen.
 */
package com.mathworks.project.impl.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PropertyTableNode<T>
{
    private final String fGroupLabel;
    private final boolean fPrimaryGroupNode;
    private final boolean fFinite;

    private final List<T> fColumnValues;
    private final List<PropertyTableNode<T>> fChildren;

    private PropertyTableNode<T> fParent;
    /**
     * Indent depth: 0 for a parentless primary group, 1 for any other parentless node, and the
     * parent's level plus one otherwise.
     */
    private int fNestLevel;
    private boolean fExpanded;
    /**
     * Set when an open node was closed as a side effect of closing an ancestor, so that reopening
     * the ancestor reopens this node too.
     */
    private boolean fExpandOnParentExpand;

    public PropertyTableNode(PropertyTableNode<T> parent,
                             boolean primaryGroupNode,
                             String groupLabel)
    {
        fParent = parent;
        fNestLevel = calculateNestLevel(parent, primaryGroupNode);
        fPrimaryGroupNode = primaryGroupNode;
        fGroupLabel = groupLabel;
        fColumnValues = new ArrayList<T>(0);
        fFinite = false;

        fChildren = new ArrayList<PropertyTableNode<T>>();

        if (parent != null) {
            parent.addChild(this);
        }
    }

    public PropertyTableNode(PropertyTableNode<T> parent,
                             boolean finite,
                             List<T> itemRow)
    {
        fParent = parent;
        fFinite = finite;
        fNestLevel = calculateNestLevel(parent, false);
        fColumnValues = new ArrayList<T>(itemRow);

        fChildren = new ArrayList<PropertyTableNode<T>>();

        fGroupLabel = null;
        fPrimaryGroupNode = false;

        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Copies the label, flags, values and nest level, but neither children nor expansion state, so
     * the copy starts childless and collapsed.
     */
    public PropertyTableNode(PropertyTableNode<T> parent, PropertyTableNode<T> toCopy)
    {
        fParent = parent;
        fNestLevel = toCopy.getNestLevel();
        fGroupLabel = toCopy.getGroupLabel();
        fPrimaryGroupNode = toCopy.isPrimaryGroupNode();
        fFinite = toCopy.isFinite();
        fColumnValues = new ArrayList<T>(toCopy.getColumnValues());
        fChildren = new ArrayList<PropertyTableNode<T>>();

        if (parent != null) {
            parent.addChild(this);
        }
    }

    public int getNestLevel()
    {
        return fNestLevel;
    }

    public String getGroupLabel()
    {
        return fGroupLabel;
    }

    public boolean isPrimaryGroupNode()
    {
        return fPrimaryGroupNode;
    }

    public boolean hasMatchingText(PropertyTableSearchPredicate<T> searchPredicate, String searchText)
    {
        for (T value : fColumnValues) {
            if (searchPredicate.accept(value, searchText)) {
                return true;
            }
        }
        return false;
    }

    private void addChild(PropertyTableNode<T> t)
    {
        fChildren.add(t);
    }

    public void replaceChild(PropertyTableNode<T> oldNode, PropertyTableNode<T> newNode)
    {
        int index = fChildren.indexOf(oldNode);
        fChildren.set(index, newNode);
        newNode.fParent = this;
        // The replacement's level is recomputed as a non-primary child of this node; the levels of
        // its own children are not changed.
        newNode.fNestLevel = calculateNestLevel(this, false);
    }

    public void removeChild(PropertyTableNode<T> child)
    {
        fChildren.remove(child);
    }

    public PropertyTableNode<T> getParent()
    {
        return fParent;
    }

    public boolean isLeaf()
    {
        return !fColumnValues.isEmpty();
    }

    public List<T> getColumnValues()
    {
        return new ArrayList<T>(fColumnValues);
    }

    public boolean isFinite()
    {
        return fFinite;
    }

    public T getValue(int col)
    {
        // With values [a, b, c], columns 0 and 1 give a, column 2 gives b, and column 3 and higher
        // give c; a node without values, such as a group header, gives null.
        if (fColumnValues.isEmpty()) {
            return null;
        }
        // Columns 0 and 1 share the first value; the last value is reused for any further columns.
        return fColumnValues.get(Math.min(fColumnValues.size() - 1, Math.max(0, col - 1)));
    }

    public boolean isExpanded()
    {
        return fExpanded;
    }

    public void setExpanded(boolean expanded, boolean userAction)
    {
        // The flag is set only when a non-user call closes an open node, and any other call clears
        // it; for example, a node closed by its ancestor gets true, and reopening it later resets
        // it to false.
        fExpandOnParentExpand = !userAction && fExpanded && !expanded;
        fExpanded = expanded;
    }

    public boolean isExpandedOnParentExpand()
    {
        return fExpandOnParentExpand;
    }

    public List<PropertyTableNode<T>> getChildren()
    {
        // Read-only view; changes go through the add, remove, replace and set methods.
        return Collections.unmodifiableList(fChildren);
    }

    public void setChildren(List<PropertyTableNode<T>> children)
    {
        // Replaces the list contents but leaves each node's parent link and nest level as they
        // are.
        fChildren.clear();
        fChildren.addAll(children);
    }

    public PropertyTableNode<T> addBelow(PropertyTableNode<T> node, T value)
    {
        PropertyTableNode<T> newNode = new PropertyTableNode<T>(this, false, Arrays.asList(value));
        // The constructor appended the new node at the end, so it is taken out and reinserted
        // right after node; if node is not a child, indexOf gives -1 and the new node goes first.
        fChildren.remove(newNode);

        fChildren.add(fChildren.indexOf(node) + 1, newNode);
        return newNode;
    }

    private static <T> int calculateNestLevel(PropertyTableNode<T> parent, boolean primaryGroup)
    {
        if (parent == null) {
            return primaryGroup ? 0 : 1;
        } else {
            return parent.getNestLevel() + 1;
        }
    }
}
