// Stand-in for the database server's binary LOB, held in memory.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BLOB
{
  private byte[] bytes;

  public BLOB(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public InputStream getBinaryStream()
  {
    return new ByteArrayInputStream(bytes);
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  public void setBytes(byte[] bytes)
  {
    this.bytes = bytes;
  }
}
