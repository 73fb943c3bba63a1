package oracle.spatial.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;

/**
 * Connects to the database server.
 */
public class Util
{
  /**
   * Connects through jdbc:oracle:clientType:@host:port:dbName and sets the rows fetched per
   * round trip.
   */
  public static Connection connect(String host, String dbName, String port, String user,
    String password, String clientType, int rowPrefetch)
    throws SQLException
  {
    Connection conn = DriverManager.getConnection(
      "jdbc:oracle:" + clientType + ":@" + host + ":" + port + ":" + dbName, user, password);
    ((OracleConnection) conn).setDefaultRowPrefetch(rowPrefetch);
    return conn;
  }
}
