// Stand-in for the database server's JDBC exception type.
package oracle.jdbc.driver;

import java.sql.SQLException;

public class OracleSQLException extends SQLException
{
  public OracleSQLException(String reason)
  {
    super(reason);
  }
}
