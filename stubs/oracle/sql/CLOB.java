// Stand-in for the database server's character LOB, held in memory.
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;

public class CLOB
{
  private StringBuffer text;

  public CLOB(String text)
  {
    this.text = new StringBuffer(text);
  }

  public Reader getCharacterStream()
  {
    return new StringReader(text.toString());
  }

  // Writes str at the 1-based position pos, over what is there and past the end.
  public int putString(long pos, String str)
  {
    int start = (int) pos - 1;
    text.setLength(Math.max(text.length(), start));
    text.replace(start, Math.min(text.length(), start + str.length()), str);
    return str.length();
  }

  public String getString()
  {
    return text.toString();
  }
}
