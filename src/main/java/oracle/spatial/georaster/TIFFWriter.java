package oracle.spatial.georaster;

import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an image as TIFF to fileName + ".tif", an existing file of that name being overwritten.
 * The whole file is written during construction.
 */
public class TIFFWriter
{
  public TIFFWriter(RenderedImage image, String fileName)
         throws IOException
  {
    FileOutputStream fos = new FileOutputStream(fileName + ".tif");
    try
    {
      ImageCodec.createImageEncoder("TIFF", fos, null).encode(image);
    }
    finally
    {
      fos.close();
    }
  }
}
