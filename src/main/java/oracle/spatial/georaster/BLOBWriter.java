package oracle.spatial.georaster;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.BLOB;

/**
 * Encodes an image into a BLOB, in the formats and with the settings of an export to a file.
 */
public class BLOBWriter
{
  /**
   * Returns blob holding the encoded image, or a new BLOB when blob is null.
   */
  public static BLOB encodeImage(RenderedImage image, OracleConnection conn, BLOB blob, String format)
    throws IOException, GeoRasterException
  {
    File dir = Files.createTempDirectory("georaster").toFile();
    try
    {
      GeoRasterAdapter.exportToFile(format, image, new File(dir, "image").getPath());
      byte[] bytes = Files.readAllBytes(dir.listFiles()[0].toPath());
      if (blob == null)
        blob = new BLOB(bytes);
      else
        blob.setBytes(bytes);
      return blob;
    }
    finally
    {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++)
        files[i].delete();
      dir.delete();
    }
  }
}
