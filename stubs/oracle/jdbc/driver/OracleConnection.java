// Stand-in for the database server's JDBC connection type (see OracleDriver).
package oracle.jdbc.driver;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
  // Rows fetched per round trip by the statements made after this call.
  void setDefaultRowPrefetch(int rows);
}
