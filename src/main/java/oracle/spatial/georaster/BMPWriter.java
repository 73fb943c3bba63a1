package oracle.spatial.georaster;

import com.sun.media.jai.codec.ImageCodec;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an image as BMP to fileName + ".bmp", an existing file of that name being overwritten.
 * The whole file is written during construction.
 */
public class BMPWriter
{
  public BMPWriter(RenderedImage image, String fileName)
         throws IOException
  {
    FileOutputStream fos = new FileOutputStream(fileName + ".bmp");
    try
    {
      ImageCodec.createImageEncoder("BMP", fos, null).encode(image);
    }
    finally
    {
      fos.close();
    }
  }
}
