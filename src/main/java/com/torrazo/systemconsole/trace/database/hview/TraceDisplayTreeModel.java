package com.torrazo.systemconsole.trace.database.hview;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.internal.TraceUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Read-only TreeModel over an ITraceDisplayNode hierarchy. Every node handed to it must be an
 * ITraceDisplayNode, or the casts throw ClassCastException.
 */
public class TraceDisplayTreeModel implements TreeModel
{
	private final ITraceDisplayNode root;
	private final ArrayList<TreeModelListener> treeModelListeners;

	public TraceDisplayTreeModel(ITraceDisplayNode root)
	{
		this.root = root;
		treeModelListeners = new ArrayList<TreeModelListener>();
	}

	public Object getRoot()
	{
		return root;
	}

	public Object getChild(Object parent, int index)
	{
		return ((ITraceDisplayNode) parent).getChildren().get(index);
	}

	public int getChildCount(Object parent)
	{
		return ((ITraceDisplayNode) parent).getChildren().size();
	}

	/**
	 * A node is a leaf exactly when it has no children, so an empty group node is drawn as a leaf.
	 */
	public boolean isLeaf(Object node)
	{
		return ((ITraceDisplayNode) node).getChildren().size() == 0;
	}

	public void valueForPathChanged(TreePath path, Object newValue)
	{
		throw new UnsupportedOperationException("The user should not be able to modify this tree model");
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		ITraceDisplayNode p = (ITraceDisplayNode) parent;
		ITraceDisplayNode c = (ITraceDisplayNode) child;
		// A null parent or child, or a childless parent, gives -1, the TreeModel answer for "not a
		// child". indexOf also gives -1 when the child is absent.
		if ((p != null) && (c != null) && (p.getChildren().size() > 0))
			return p.getChildren().indexOf(c);
		else
			return -1;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		treeModelListeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		treeModelListeners.remove(l);
	}

	/**
	 * Draws each row with the tree's cell editor component, so the tree must have an editor
	 * installed. With none, getCellEditor() returns null and rendering throws.
	 */
	static class TraceDisplayTreeCellRenderer implements TreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus)
		{
			return tree.getCellEditor().getTreeCellEditorComponent(tree, value, selected, expanded, leaf, row);
		}

	}

	/**
	 * Builds the display component for each node. Editing here only means showing that component,
	 * which for COMPONENT nodes may be interactive.
	 */
	static class TraceDisplayTreeCellEditor implements TreeCellEditor
	{
		private ArrayList<CellEditorListener> eventListeners = new ArrayList<CellEditorListener>();
		private JComponent editorComponent = null;
		private ChangeEvent changeEvent = new ChangeEvent(this);
		// We don't want to pin down components with a cache since we could potentially
		// create a lot of components. However we can create weak references to them
		// and save the work of recreating them if they're not garbage collected
		private WeakHashMap<Object, WeakReference<JComponent>> cachedComponents = new WeakHashMap<Object, WeakReference<JComponent>>();
		private final DecimalFormat localFormat = new DecimalFormat("###,###");
		// This is not meant to be visible to the user, we're expecting
		// this component to be part of a larger set of
		// components when it goes on the screen and that larger set
		// will probably have a font set.
		private final Font defaultFont = new Font("Courier", Font.PLAIN, 12);
		// The column where the colon in all the texts should line up
		// Note that the tree will already start at 8 pels, and there's 1 pel between the colons
		private int dataColumnPosition = 50;

		/**
		 * Returns the last component built, not a value the user entered.
		 */
		public Object getCellEditorValue()
		{
			return editorComponent;
		}

		public boolean isCellEditable(EventObject anEvent)
		{
			return true;
		}

		public boolean shouldSelectCell(EventObject anEvent)
		{
			return true;
		}

		public boolean stopCellEditing()
		{
			for (CellEditorListener cel : eventListeners)
				cel.editingStopped(changeEvent);

			return true;
		}

		public void cancelCellEditing()
		{
			for (CellEditorListener cel : eventListeners)
				cel.editingCanceled(changeEvent);
		}

		public void addCellEditorListener(CellEditorListener l)
		{
			eventListeners.add(l);
		}

		public void removeCellEditorListener(CellEditorListener l)
		{
			eventListeners.remove(l);
		}

		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
		{
			if (value instanceof ITraceDisplayNode)
			{
				ITraceDisplayNode node = (ITraceDisplayNode) value;
				JComponent ret = null;

				// A cache hit needs both the node key and its component to still be reachable.
				// Otherwise the component is rebuilt.
				WeakReference<JComponent> weak = cachedComponents.get(node);
				if (weak != null)
					ret = weak.get();

				if (ret == null)
				{
					// We must determine level of node, I don't believe
					// there's an easier way than this...
					int level = 0;
					// Depth counts ancestors: the root is 0 and its children are 1. Deeper rows
					// are indented further, so alignment padding shrinks with level.
					ITraceDisplayNode parent = node.getParent();
					while (parent != null)
					{
						parent = parent.getParent();
						level++;
					}

					boolean isComponent = false;

					switch (node.getType())
					{
					case TEXT:
						// TEXT nodes must hold a String value or the cast throws.
						ret = new JLabel(node.getName() + getAlignmentSpacing(level, node.getName()) + (String) node.getValue());
						break;
					case NUMBER:
						Object val = node.getValue();

						String v;
						// A non-numeric value shows as "X" instead of failing. In an English
						// locale 1234567 is shown as "1,234,567".
						if (val instanceof Number)
							v = localFormat.format(val);
						else
							v = "X";

						ret = new JLabel(node.getName() + getAlignmentSpacing(level, node.getName()) + v);
						break;
					case IMAGE:
						ret = new JLabel(node.getName() + getAlignmentSpacing(level, node.getName()), new ImageIcon((Image) node.getValue()),
								SwingConstants.LEFT);
						// Put the text first and the image trailing it
						((JLabel) ret).setHorizontalTextPosition(SwingConstants.LEADING);
						break;
					case COMPONENT:
						// Get the raw data back and slap it on us
						ret = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
						ret.setOpaque(false);
						JLabel name = new JLabel(node.getName() + getAlignmentSpacing(level, node.getName()));
						name.setFont(defaultFont);
						ret.add(name);
						ret.add((Component) node.getValue());
						isComponent = true;
						break;
					default:
						throw new UnsupportedOperationException("Was given an unsupported type to draw: \"" + node.getType().toString() + "\"");
					}

					// We need to set things if this is plain text
					if (!isComponent)
					{
						// Only the JLabel cases reach here, so the JLabel casts hold.
						ret.setFont(defaultFont);
						// Inside a container, a 2000-pixel preferred width stretches the label
						// across the row while keeping its natural height.
						if (tree.getParent() != null)
						{
							((JLabel) ret).setPreferredSize(new Dimension(2000, (int) ((JLabel) ret).getPreferredSize().getHeight()));
						}

						((JLabel) ret).setBorder(BorderFactory.createLineBorder(Color.WHITE));
						// Direct children of the root get an opaque grey band. Deeper rows stay
						// non-opaque, so their white background is not painted.
						if (node.getParent() != null && node.getParent().getParent() == null)
						{
							((JLabel) ret).setOpaque(true);
							ret.setBackground(new Color(0xE5, 0xE5, 0xE5));
						}
						else
						{
							ret.setBackground(new Color(0xFF, 0xFF, 0xFF));
						}
					}

					// Cache the component so we don't recreate it every time we pass
					// through this again
					cachedComponents.put(node, new WeakReference<JComponent>(ret));
				}

				// The tooltip is set on the whole tree, so it follows the last node passed through
				// here. A null description is not "", so it reaches setToolTipText(null) and
				// clears the tooltip.
				if (!"".equals(node.getDescription()))
				{
					tree.setToolTipText(node.getDescription());
				}
				else
				{
					tree.setToolTipText(null);
				}

				editorComponent = ret;
			}
			else
			{
				// Other values fall back to toString(); a null value throws here.
				editorComponent = new JLabel(value.toString());
			}

			return editorComponent;
		}

		private String getAlignmentSpacing(int level, String name)
		{
			// With column 50, the name "Channel" at level 2 gives 50 - 7 - 6 = 37. The floor of 1
			// keeps the name and value apart.
			int gen = dataColumnPosition - name.length() - (level * 3);
			// If the string doesn't fit, sorry, don't space it
			if (gen < 1)
			{
				gen = 1;
			}

			return TraceUtils.createFillString(gen, ' ');
		}
	}
}
