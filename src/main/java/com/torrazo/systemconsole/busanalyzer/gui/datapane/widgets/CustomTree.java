/*
 * Non-editable tree with a hidden root whose selection model accepts only paths of exactly two
 * elements, the root and one child, so only the top visible level can be selected.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class CustomTree extends JTree {

  public CustomTree() {

    setSelectionModel(new DefaultTreeSelectionModel() {
      @Override
      public void setSelectionPath(TreePath path) {
        // Other paths are ignored rather than clearing the current selection.
        if (path.getPathCount() == 2) {
          super.setSelectionPath(path);
        }
      }

      @Override
      public void setSelectionPaths(TreePath[] pPaths) {
        List<TreePath> goodPaths = new ArrayList<TreePath>();
        for (int i=0; i<pPaths.length; i++) {
          if (pPaths[i].getPathCount()==2) {
            goodPaths.add(pPaths[i]);
          }
        }

        super.setSelectionPaths(goodPaths.toArray(new TreePath[0]));
      }

      @Override
      public void addSelectionPaths(TreePath[] pPaths) {
        // A null array goes to the superclass unchanged; null entries inside an array are dropped.
        if (pPaths == null) {
          super.addSelectionPaths(pPaths);
          return;
        }
        List<TreePath> goodPaths = new ArrayList<TreePath>();
        for (int i=0; i<pPaths.length; i++) {
          if (pPaths[i] != null && pPaths[i].getPathCount()==2) {
            goodPaths.add(pPaths[i]);
          }
        }

        super.addSelectionPaths(goodPaths.toArray(new TreePath[0]));
      }
    });


    setRootVisible(false);
    setShowsRootHandles(true);

    setEditable(false);

    // A non-positive row height makes JTree ask the renderer for each row's height.
    setRowHeight(-1);
  }

}
