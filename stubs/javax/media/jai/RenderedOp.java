// Stand-in for the imaging library's operation result: a decoded image with the parameters of
// the operation that made it.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

public class RenderedOp extends BufferedImage
{
  private ParameterBlock parameterBlock;

  RenderedOp(ColorModel cm, WritableRaster raster, ParameterBlock parameterBlock)
  {
    super(cm, raster, false, null);
    this.parameterBlock = parameterBlock;
  }

  public ParameterBlock getParameterBlock()
  {
    return parameterBlock;
  }

  public int getNumBands()
  {
    return getSampleModel().getNumBands();
  }

  public int getMaxX()
  {
    return getMinX() + getWidth();
  }

  public int getMaxY()
  {
    return getMinY() + getHeight();
  }
}
