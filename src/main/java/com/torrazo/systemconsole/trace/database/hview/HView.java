/*
 * Shows a tree of trace display nodes in a Swing JTree with its root hidden, and keeps track of
 * which rows are expanded. Expanding or collapsing a row adds or removes that row's name path in
 * openNodes. When a new root is set, the tree gets a fresh model, and every row whose name chain
 * is still in openNodes is expanded again, descending only through open rows. Rows are matched by
 * name rather than by identity, so a new tree with the same names reopens the same rows.
 */
package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

public class HView
    implements IHView
{
    private final JTree tree;
    /**
     * Each key is the node names joined from the node up to the root, with '\0' between names.
     * With root "", child "A" and grandchild "B", the key for B is "B\0A\0".
     */
    private final Set<String> openNodes = new HashSet<String>();
    
    public static IHView create()
    {
        return new HView();
    }
    
    public HView()
    {
        // "" is the key of a root named "", such as TraceDisplayNodeRoot, so the hidden root
        // counts as open and its children are searched on the first changeRootNode.
        openNodes.add("");
        
        tree = new JTree();
        // A row height of 0 lets the renderer size each row itself, so rows taller than text still
        // fit.
        tree.setRowHeight(0);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setEditable(true);
        tree.setCellEditor(new TraceDisplayTreeModel.TraceDisplayTreeCellEditor());
        tree.setCellRenderer(new TraceDisplayTreeModel.TraceDisplayTreeCellRenderer());
        // The tree stays empty until changeRootNode supplies a root.
        tree.setModel(null);
        tree.addTreeExpansionListener(new HierarchicalExpansionListener());
        BasicTreeUI tui = (BasicTreeUI) tree.getUI();
        // Indents are in pixels: 11 to the left of each expand handle and 10 to the right, per
        // tree level.
        tui.setLeftChildIndent(11);
        tui.setRightChildIndent(10);
    }

    @Override
    public void changeRootNode(ITraceDisplayNode rootNode)
    {
        if(rootNode != null)
        {
            // If the two name references differ, the old root's open key is swapped for the new
            // root's name, so the new root still counts as open. Keys of deeper rows end in the
            // old root's name and are left unchanged.
            if(tree.getModel() != null && tree.getModel().getRoot() != null && ((ITraceDisplayNode)tree.getModel().getRoot()).getName() != rootNode.getName())
            {
            	openNodes.remove(((ITraceDisplayNode)tree.getModel().getRoot()).getName());
                openNodes.add(rootNode.getName());
            }
            // A new model drops the JTree's own expansion state, which is why the open rows are
            // re-expanded from openNodes right after.
            tree.setModel(new TraceDisplayTreeModel(rootNode));
            
            expandAllOldPaths();
            
        }
        else
            tree.setModel(null);
    }
    
    private void expandAllOldPaths()
    {
        ITraceDisplayNode node = (ITraceDisplayNode)tree.getModel().getRoot();
        List<TreePath> expandedPaths = new ArrayList<TreePath>();
        findMatchingNodesRecurse(new ITraceDisplayNode[] {node}, expandedPaths);
        for(TreePath path : expandedPaths)
            tree.expandPath(path);
    }
    
    /**
     * parentNodes is the chain of nodes from the root to the node being tested. Leaves are never
     * added, since they have nothing to expand. The walk stops at any row whose key is not open,
     * so children of a collapsed row stay closed even if their own keys remain in the set.
     */
    private void findMatchingNodesRecurse(ITraceDisplayNode[] parentNodes, List<TreePath> expandedPaths)
    {
        ITraceDisplayNode node = parentNodes[parentNodes.length - 1];
        if(node == null || node.getChildren().size() == 0)
            return;
        
        String path = "";
        for(int i=parentNodes.length-1;i>=0;i--)
            path += parentNodes[i].getName() + (i > 0 ? "\0" : "");
        
        if(openNodes.contains(path))
        {
            expandedPaths.add(new TreePath(parentNodes));
            if(node.getChildren().size() > 0)
            {
                // One array is reused for all children, with its last slot overwritten for each
                // child.
                ITraceDisplayNode[] newParentNodes = new ITraceDisplayNode[parentNodes.length+1];
                for(int i=0;i<parentNodes.length;i++)
                    newParentNodes[i] = parentNodes[i];
                for(ITraceDisplayNode child : node.getChildren())
                {
                    newParentNodes[newParentNodes.length-1] = child;
                    findMatchingNodesRecurse(newParentNodes, expandedPaths);
                }
            }
        }
    }
    
    @Override
    public JComponent getComponent()
    {
        return tree;
    }
    
    /**
     * treeExpanded also reruns expandAllOldPaths, so rows that were open under a collapsed parent
     * open again along with it.
     */
    private class HierarchicalExpansionListener implements TreeExpansionListener
    {

        @Override
        public void treeExpanded(TreeExpansionEvent event)
        {
            openNodes.add(getCompletePathString(event));
            expandAllOldPaths();
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent event)
        {
            openNodes.remove(getCompletePathString(event));
        }
        
        /**
         * Builds the same key form as findMatchingNodesRecurse, going from the event's node up to
         * the root; the path root/A/B gives B\0A\0.
         */
        private String getCompletePathString(TreeExpansionEvent event)
        {
            StringBuilder sb = new StringBuilder(64);
            TreePath path = event.getPath();
            
            while(path != null)
            {
                sb.append(((ITraceDisplayNode)path.getLastPathComponent()).getName());
                path = path.getParentPath();
                if(path != null)
                    sb.append('\0');
            }
            
            return sb.toString();
        }
        
    }

}
