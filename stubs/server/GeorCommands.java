// Stand-in for the database server's part that calls GeoRasterAdapter: its import and export
// commands, run from the command line as the server would run them in a session of its own
// (jdbc:default:connection:, see oracle.jdbc.driver.OracleDriver).
//   importFrom     TABLE COLUMN RDT RASTERID FILE [STORAGE [WORLDFILE]]
//   importFromBlob TABLE COLUMN RDT RASTERID FILE [STORAGE [WORLDFILE]]
//   exportTo       TABLE COLUMN RDT RASTERID FORMAT OUTBASE [SUBSET [WORLDFILEBASE]]
//   exportToBlob   TABLE COLUMN RDT RASTERID FORMAT OUTFILE [SUBSET [WORLDFILE]]
// An import creates the table and the RDT when missing, initialises the object (its metadata
// holding only objectInfo, with the file's base name as ID) and registers it. The status the
// adapter returns is printed; the command exits non-zero when it is not "NONE".
package server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.georaster.GeoRasterAdapter;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class GeorCommands
{
  public static void main(String[] args) throws Exception
  {
    String status = run(args);
    System.out.println(status);
    System.exit(status.equals("NONE") ? 0 : 1);
  }

  private static PreparedStatement prepare(Connection conn, String sql, Object[] values)
    throws Exception
  {
    PreparedStatement stmt = conn.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
      stmt.setObject(i + 1, values[i]);
    return stmt;
  }

  private static void update(Connection conn, String sql, Object[] values) throws Exception
  {
    PreparedStatement stmt = prepare(conn, sql, values);
    stmt.executeUpdate();
    stmt.close();
  }

  public static String run(String[] args) throws Exception
  {
    String cmd = args[0], table = args[1].toUpperCase(), column = args[2].toUpperCase();
    String rdt = args[3].toUpperCase();
    Integer id = Integer.valueOf(args[4]);
    String arg5 = args[5], arg6 = args.length > 6 ? args[6] : null;
    String arg7 = args.length > 7 ? args[7] : null, arg8 = args.length > 8 ? args[8] : null;
    String where = " where (" + column + ").rasterid = ? and (" + column + ").rasterdatatable = ?";
    Object[] key = { id, rdt };

    Connection conn = DriverManager.getConnection("jdbc:default:connection:");
    try
    {
      update(conn, "create table if not exists " + table + " (" + column + " sdo_georaster)", new Object[0]);
      update(conn, "create table if not exists " + rdt + " (rasterid int, pyramidlevel int, " +
        "bandblocknumber int, rowblocknumber int, columnblocknumber int, rasterblock bytea)", new Object[0]);
      if (cmd.startsWith("import"))
      {
        String name = new File(arg5).getName().replaceFirst("\\.[^.]*$", "");
        update(conn, "delete from " + table + where, key);
        update(conn, "insert into " + table + " values (row(21001, null, ?, ?, ?)::sdo_georaster)",
          new Object[] { rdt, id, "<georasterMetadata><objectInfo><rasterType>21001</rasterType><ID>" +
                         name + "</ID></objectInfo></georasterMetadata>" });
        Object[] entry = { table, column, id, rdt };
        update(conn, "delete from all_sdo_geor_sysdata where table_name = ? and column_name = ? " +
          "and raster_id = ? and rdt_table_name = ?", entry);
        update(conn, "insert into all_sdo_geor_sysdata values (?, ?, ?, ?)", entry);
      }

      STRUCT[] geoObj = new STRUCT[1];
      PreparedStatement stmt = prepare(conn, "select " + column + " from " + table + where, key);
      ResultSet rs = stmt.executeQuery();
      if (rs.next())
        geoObj[0] = (STRUCT) rs.getObject(1);
      stmt.close();

      String status;
      BLOB[] blob = new BLOB[1];
      CLOB[] clob = { new CLOB("") };
      if (cmd.equals("importFrom"))
        status = arg7 != null
          ? GeoRasterAdapter.loadFromFile(rdt, "", arg5, "WORLDFILE", null, arg7, arg6, geoObj)
          : GeoRasterAdapter.loadFromFile(rdt, "", arg5, arg6, geoObj);
      else if (cmd.equals("importFromBlob"))
      {
        BLOB image = new BLOB(Files.readAllBytes(Paths.get(arg5)));
        status = arg7 != null
          ? GeoRasterAdapter.loadFromBlob(rdt, image, "WORLDFILE",
              new CLOB(new String(Files.readAllBytes(Paths.get(arg7)))), arg6, geoObj)
          : GeoRasterAdapter.loadFromBlob(rdt, image, arg6, geoObj);
      }
      else if (cmd.equals("exportTo"))
        status = arg8 != null
          ? GeoRasterAdapter.exportFromDB(arg5, "", arg6, "WORLDFILE", null, arg8, arg7, geoObj[0])
          : GeoRasterAdapter.exportFromDB(arg5, "", arg6, arg7, geoObj[0]);
      else if (cmd.equals("exportToBlob"))
        status = arg8 != null
          ? GeoRasterAdapter.exportFromDB(arg5, blob, "", clob, arg7, geoObj[0])
          : GeoRasterAdapter.exportFromDB(arg5, blob, arg7, geoObj[0]);
      else
        throw new IllegalArgumentException("Unknown command: " + cmd);

      if (status.equals("NONE") && cmd.startsWith("import"))
      {
        Object[] a = geoObj[0].getAttributes();
        update(conn, "update " + table + " set " + column +
          " = row(?, null, ?, ?, ?)::sdo_georaster" + where, new Object[] { a[0], a[2], a[3], a[4], id, rdt });
      }
      if (status.equals("NONE") && cmd.equals("exportToBlob"))
      {
        Files.write(Paths.get(arg6), blob[0].getBytes());
        if (arg8 != null)
          Files.write(Paths.get(arg8), clob[0].getString().getBytes());
      }
      return status;
    }
    finally
    {
      conn.close();
    }
  }
}
