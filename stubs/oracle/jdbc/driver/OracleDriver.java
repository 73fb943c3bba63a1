// Stand-in for the database server's JDBC driver. It takes jdbc:oracle:<client>:@host:port:db
// and the server-side session URL jdbc:default:connection: (the database named by the system
// properties georaster.host, .port, .db, .user and .password, defaulting to this machine) and
// hands on to PostgreSQL. The connection it returns is an OracleConnection; SQL text is taken as
// the server takes it (a.col.attr is (a.col).attr, "1and" is "1 and"), and sdo_georaster
// values come back as oracle.sql.STRUCT.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.sql.STRUCT;
import org.postgresql.util.PGobject;

public class OracleDriver implements Driver
{
  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url.startsWith("jdbc:oracle:") || url.startsWith("jdbc:default:connection");
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String host, port, db, user = info.getProperty("user"), password = info.getProperty("password");
    if (url.startsWith("jdbc:default:connection"))
    {
      host = System.getProperty("georaster.host", "localhost");
      port = System.getProperty("georaster.port", "5432");
      db = System.getProperty("georaster.db", "georaster");
      user = System.getProperty("georaster.user", "georaster");
      password = System.getProperty("georaster.password", "georaster");
    }
    else
    {
      // Only the host:port:db form is taken; the server driver's @//host:port/service and TNS
      // descriptor forms end in SQLException here.
      String[] parts = url.substring(url.indexOf(":@") + 2).split(":");
      if (url.indexOf(":@") < 0 || parts.length != 3)
        throw new SQLException("Invalid connection URL: " + url);
      host = parts[0]; port = parts[1]; db = parts[2];
    }
    Properties pg = new Properties();
    if (user != null) pg.setProperty("user", user);
    if (password != null) pg.setProperty("password", password);
    Connection conn = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + db, pg);
    return (Connection) wrap(conn, OracleConnection.class, new int[1]);
  }

  // The server's SQL text in PostgreSQL's form.
  static String translate(String sql)
  {
    // The rewrite is textual, so it also changes quoted literals: 'x.y.z' becomes '(x.y).z'.
    return sql.replaceAll("\\b([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\b", "($1.$2).$3")
              .replaceAll("(?i)\\b(\\d+)(and|or)\\b", "$1 $2");
  }

  // Parses PostgreSQL's text form of a composite value: (a,,"b ""c""",d).
  static Vector parseRow(String s)
  {
    Vector fields = new Vector();
    StringBuffer cur = new StringBuffer();
    boolean quoted = false, inQuotes = false;
    for (int i = 1; i < s.length() - 1; i++)
    {
      char ch = s.charAt(i);
      if (ch == '"' && inQuotes && s.charAt(i + 1) == '"')
        cur.append(s.charAt(++i));
      else if (ch == '"')
      {
        inQuotes = !inQuotes;
        quoted = true;
      }
      else if (ch == '\\' && inQuotes)
        cur.append(s.charAt(++i));
      else if (ch == ',' && !inQuotes)
      {
        fields.addElement(cur.length() == 0 && !quoted ? null : cur.toString());
        cur.setLength(0);
        quoted = false;
      }
      else
        cur.append(ch);
    }
    fields.addElement(cur.length() == 0 && !quoted ? null : cur.toString());
    return fields;
  }

  static Object toStruct(PGobject o)
  {
    Vector f = parseRow(o.getValue());
    Object[] attrs = new Object[5];
    for (int i = 0; i < 5; i++)
      attrs[i] = f.elementAt(i);
    // spatialextent and metadata stay text and the two numbers become Integer, where the server's
    // driver gives objects and BigDecimal.
    if (attrs[0] != null) attrs[0] = Integer.valueOf((String) attrs[0]);
    if (attrs[3] != null) attrs[3] = Integer.valueOf((String) attrs[3]);
    return new STRUCT("SDO_GEORASTER", attrs);
  }

  // Wraps a PostgreSQL connection, statement or result set; prefetch is shared by a connection
  // and its statements.
  static Object wrap(final Object target, Class type, final int[] prefetch)
  {
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] { type },
      new InvocationHandler()
      {
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
          String name = m.getName();
          if (name.equals("setDefaultRowPrefetch"))
          {
            prefetch[0] = ((Integer) args[0]).intValue();
            return null;
          }
          if (args != null && args.length > 0 && args[0] instanceof String
              && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")))
            args[0] = translate((String) args[0]);
          Object result;
          try
          {
            // Methods only CallableStatement has, such as registerOutParameter, then fail in
            // Method.invoke with IllegalArgumentException, as the target is a plain prepared
            // statement.
            if (name.equals("prepareCall"))
              result = ((Connection) target).prepareStatement((String) args[0]);
            // the server's getShort keeps the low 16 bits of the number, as a cast to short does
            else if (name.equals("getShort") && target instanceof ResultSet)
              result = Short.valueOf((short) ((Long) ResultSet.class.getMethod("getLong", m.getParameterTypes())
                .invoke(target, args)).longValue());
            else
              result = m.invoke(target, args);
          }
          catch (InvocationTargetException e)
          {
            throw e.getCause();
          }
          if (result instanceof Statement)
          {
            if (prefetch[0] > 0)
              ((Statement) result).setFetchSize(prefetch[0]);
            return wrap(result, name.equals("prepareCall") ? CallableStatement.class : m.getReturnType(), prefetch);
          }
          if (result instanceof ResultSet)
            return wrap(result, ResultSet.class, prefetch);
          // Other composite values stay PGobject, where the server's driver gives a STRUCT for
          // every object type.
          if (result instanceof PGobject && "sdo_georaster".equals(((PGobject) result).getType()))
            return toStruct((PGobject) result);
          return result;
        }
      });
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
