// Stand-in for the imaging library's image encoder: encodes through javax.imageio; JPEG takes
// the quality, the sampling factors and the restart interval of its JPEGEncodeParam.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NodeList;

/**
 * Encoding goes through the first javax.imageio writer for the format name, so a name with no
 * writer throws NoSuchElementException at the writer lookup.
 */
public class ImageEncoder
{
  private static final String JPEG_FORMAT = "javax_imageio_jpeg_image_1.0";
  private String name;
  private OutputStream out;
  private JPEGEncodeParam param;

  ImageEncoder(String name, OutputStream out, JPEGEncodeParam param)
  {
    this.name = name;
    this.out = out;
    this.param = param;
  }

  public void encode(RenderedImage image) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName(name).next();
    ImageWriteParam wp = writer.getDefaultWriteParam();
    IIOMetadata meta = null;
    if (param != null)
    {
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionQuality(param.quality);
      meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), wp);
      // The param is applied as JPEG metadata whatever the format name, so with a writer whose
      // metadata lacks the JPEG format this throws instead of the param being ignored.
      IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(JPEG_FORMAT);
      // sampling factors are relative to the finest component: subsampling 1, 2, 2 gives 2, 1, 1
      NodeList comps = root.getElementsByTagName("componentSpec");
      for (int i = 0; i < comps.getLength() && i < param.hSubsampling.length; i++)
      {
        IIOMetadataNode comp = (IIOMetadataNode) comps.item(i);
        comp.setAttribute("HsamplingFactor", String.valueOf(max(param.hSubsampling) / param.hSubsampling[i]));
        comp.setAttribute("VsamplingFactor", String.valueOf(max(param.vSubsampling) / param.vSubsampling[i]));
      }
      if (param.restartInterval > 0)
      {
        IIOMetadataNode dri = new IIOMetadataNode("dri");
        dri.setAttribute("interval", String.valueOf(param.restartInterval));
        IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
        markers.insertBefore(dri, root.getElementsByTagName("sos").item(0));
      }
      meta.setFromTree(JPEG_FORMAT, root);
    }
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    writer.setOutput(ios);
    writer.write(null, new IIOImage(image, null, meta), wp);
    ios.flush();
    writer.dispose();
  }

  private static int max(int[] values)
  {
    int m = 1;
    for (int i = 0; i < values.length; i++)
      m = Math.max(m, values[i]);
    return m;
  }
}
