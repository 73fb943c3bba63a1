/*
 * Writes a RenderedImage to a JPEG file as part of construction. The constructor opens fileName
 * plus ".jpg" and configures encodeParam, then hands the stream to encodeImage, which encodes and
 * closes it. encodeParam must be set up before encodeImage runs, because the encoder is created
 * from it there.
 */
package oracle.spatial.georaster;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;

public class JPEGWriter
{
  private String filename = "";
  private RenderedImage image = null;

  private ImageEncoder encoder = null;
  private JPEGEncodeParam encodeParam = null;
  
  public JPEGWriter(String fileName, RenderedImage image, float quality)
         throws IOException
  {
    this.filename = fileName;
    this.image = image;
    
    FileOutputStream fos = 
      createOutputStream(this.filename + ".jpg");

    encodeParam = new JPEGEncodeParam();
    encodeParam.setQuality(quality);

    // Component 0 keeps full resolution, while components 1 and 2 are halved horizontally only;
    // the restart interval is 64.
    encodeParam.setHorizontalSubsampling(0, 1);
    encodeParam.setHorizontalSubsampling(1, 2);
    encodeParam.setHorizontalSubsampling(2, 2);
    encodeParam.setVerticalSubsampling(0, 1);
    encodeParam.setVerticalSubsampling(1, 1);
    encodeParam.setVerticalSubsampling(2, 1);
    encodeParam.setRestartInterval(64);

    encodeImage(this.image, fos);
  }
  
  private void encodeImage(RenderedImage image, FileOutputStream fos)
          throws IOException
  {
    encoder = ImageCodec.createImageEncoder("JPEG", fos, encodeParam);       
    try
    {
      encoder.encode(image);
      // The stream is closed on success and also on IOException, which is rethrown after the
      // close.
      fos.close();
    }
    catch (IOException e)
    {
      System.out.println("IOException at encoding...");
      fos.close();
      throw e;
    }

  }  
  
  private FileOutputStream createOutputStream(String fn) 
          throws IOException
  {
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(fn);
    }
    catch (IOException e)
    {
      System.out.println("IOException.");
      throw e;
    }
    return fos;
  }
}
