package oracle.spatial.georaster;

import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an image as PNG to fileName + ".png", an existing file of that name being overwritten.
 * The whole file is written during construction.
 */
public class PNGWriter
{
  public PNGWriter(RenderedImage image, String fileName)
         throws IOException
  {
    FileOutputStream fos = new FileOutputStream(fileName + ".png");
    try
    {
      ImageCodec.createImageEncoder("PNG", fos, null).encode(image);
    }
    finally
    {
      fos.close();
    }
  }
}
