// Stand-in for the database server's JDBC object type: a typed row of attributes
// (for sdo_georaster: rastertype, spatialextent, rasterdatatable, rasterid, metadata).
package oracle.sql;

public class STRUCT
{
  private String typeName;
  private Object[] attributes;

  public STRUCT(String typeName, Object[] attributes)
  {
    this.typeName = typeName;
    this.attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return typeName;
  }

  public Object[] getAttributes()
  {
    return attributes;
  }
}
