/*
 * Shows a tree model as a table whose rows are the rows of a fully expanded tree. A hidden JTree
 * built from the model does the row layout. The table model asks the tree which node sits at each
 * row, then asks the model for that node's column value. Column 0 draws each row with the tree's
 * own renderer, indented by depth. A table selection is copied to the tree, so getSelectionPath
 * reports the chosen node.
 */
package oracle.spatial.georaster.grviewer.grtreetable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table with a row per visible row of a tree, all expanded, whose first column draws the tree
 * node. Selecting a row selects that path of the tree.
 */
public class JTreeTable extends JTable
{
  private JTree tree;

  public JTreeTable(final GeorTreeTableModel model)
  {
    tree = new JTree(model);
    // The tree's row count grows as each row expands, so this loop also reaches the newly shown
    // children and opens every level.
    for (int i = 0; i < tree.getRowCount(); i++)
      tree.expandRow(i);

    setModel(new AbstractTableModel()
    {
      public int getRowCount()
      {
        return tree.getRowCount();
      }

      public int getColumnCount()
      {
        return model.getColumnCount();
      }

      public String getColumnName(int column)
      {
        return model.getColumnName(column);
      }

      public Object getValueAt(int row, int column)
      {
        return model.getValueAt(tree.getPathForRow(row).getLastPathComponent(), column);
      }
    });

    getColumnModel().getColumn(0).setCellRenderer(new TableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
      {
        TreePath path = tree.getPathForRow(row);
        JComponent c = (JComponent) tree.getCellRenderer().getTreeCellRendererComponent(tree,
          value, isSelected, tree.isExpanded(row), tree.getModel().isLeaf(value), row, hasFocus);
        // Indents 16 pixels per level below the root; a path of root, table and object has 3
        // components and gets a 32-pixel left border.
        c.setBorder(BorderFactory.createEmptyBorder(0, 16 * (path.getPathCount() - 1), 0, 0));
        return c;
      }
    });

    getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        // Skips events still in progress and cleared selections, where getSelectedRow is -1.
        if (!e.getValueIsAdjusting() && getSelectedRow() >= 0)
          tree.setSelectionRow(getSelectedRow());
      }
    });
  }

  public JTree getTree()
  {
    return tree;
  }

  public TreePath getSelectionPath()
  {
    return tree.getSelectionPath();
  }
}
