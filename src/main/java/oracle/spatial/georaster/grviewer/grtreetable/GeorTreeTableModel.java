package oracle.spatial.georaster.grviewer.grtreetable;

import javax.swing.tree.DefaultTreeModel;

/**
 * The object list as a tree whose nodes have the columns name, type, raster id, RDT and object
 * name.
 */
public class GeorTreeTableModel extends DefaultTreeModel
{
  static final String[] columnNames = { "Name", "Type", "Raster ID", "RDT", "Object Name" };

  public GeorTreeTableModel(GeorTreeTableNode root)
  {
    super(root);
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public String getColumnName(int column)
  {
    return columnNames[column];
  }

  public Object getValueAt(Object node, int column)
  {
    GeorTreeTableNode n = (GeorTreeTableNode) node;
    String[] values = { n.name, n.type, n.rasterId, n.rdt, n.objectName };
    return column == 0 ? node : values[column];
  }
}
