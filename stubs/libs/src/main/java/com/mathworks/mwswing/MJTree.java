/*
 * Stand-in for the maker's library: a plain JTree.
 */
package com.mathworks.mwswing;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class MJTree extends JTree {

    public MJTree(TreeModel model) {
        super(model);
    }
}
