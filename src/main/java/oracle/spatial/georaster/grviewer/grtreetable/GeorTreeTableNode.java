package oracle.spatial.georaster.grviewer.grtreetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A row of the object list: a user, a GeoRaster table, a GeoRaster column or a GeoRaster object.
 */
public class GeorTreeTableNode extends DefaultMutableTreeNode
{
  String name, type, rasterId, rdt, objectName;

  public GeorTreeTableNode(String name, String type, String rasterId, String rdt, String objectName)
  {
    super(name);
    this.name = name;
    this.type = type;
    this.rasterId = rasterId;
    this.rdt = rdt;
    this.objectName = objectName;
  }

  public String getName()
  {
    return name;
  }

  public String getRasterId()
  {
    return rasterId;
  }

  public String getRDT()
  {
    return rdt;
  }
}
