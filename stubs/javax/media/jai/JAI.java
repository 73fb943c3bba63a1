// Stand-in for the imaging library's operation registry: "stream" decodes an image through
// javax.imageio, "bandcombine" multiplies every pixel by a matrix.
package javax.media.jai;

import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

public final class JAI
{
  public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1)
  {
    public boolean isCompatibleValue(Object value)
    {
      return value instanceof ImageLayout;
    }
  };

  public static RenderedOp create(String opName, ParameterBlock pb)
  {
    return create(opName, pb, null);
  }

  public static RenderedOp create(String opName, ParameterBlock pb, RenderingHints hints)
  {
    if (opName.equalsIgnoreCase("stream"))
    {
      try
      {
        // null when no decoder takes the stream
        BufferedImage image = ImageIO.read((InputStream) pb.getObjectParameter(0));
        return image == null ? null : new RenderedOp(image.getColorModel(), image.getRaster(), pb);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    if (!opName.equalsIgnoreCase("bandcombine"))
      throw new IllegalArgumentException("Unsupported operation: " + opName);

    // one matrix row per output band, a column per source band, then an optional constant
    RenderedImage source = pb.getRenderedSource(0);
    double[][] matrix = (double[][]) pb.getObjectParameter(0);
    Raster in = source.getData();
    int w = in.getWidth(), h = in.getHeight(), nIn = in.getNumBands(), nOut = matrix.length;
    ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
    SampleModel sm = layout != null && layout.getSampleModel() != null ? layout.getSampleModel()
      : new BandedSampleModel(in.getSampleModel().getDataType(), w, h, nOut);
    WritableRaster out = Raster.createWritableRaster(sm, new Point(0, 0));
    double[] src = new double[nIn], dst = new double[nOut];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
      {
        in.getPixel(in.getMinX() + x, in.getMinY() + y, src);
        for (int k = 0; k < nOut; k++)
        {
          dst[k] = matrix[k].length > nIn ? matrix[k][nIn] : 0.0;
          for (int j = 0; j < nIn; j++)
            dst[k] += matrix[k][j] * src[j];
        }
        // Results go in by an integer cast, not rounded or clamped as the library's bandcombine
        // does; with byte data 255.9 stores 255 and 300 stores 44.
        out.setPixel(x, y, dst);
      }
    int[] offsets = new int[nOut];
    for (int k = 0; k < nOut; k++)
      offsets[k] = k;
    ColorSpace cs = ColorSpace.getInstance(nOut < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
    return new RenderedOp(ImageTypeSpecifier.createInterleaved(cs, offsets, sm.getDataType(),
      nOut % 2 == 0, false).getColorModel(), out, pb);
  }
}
