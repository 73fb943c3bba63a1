// Stand-in for the imaging library's codec registry.
package com.sun.media.jai.codec;

import java.io.OutputStream;

public abstract class ImageCodec
{
  public static ImageEncoder createImageEncoder(String name, OutputStream out, JPEGEncodeParam param)
  {
    return new ImageEncoder(name, out, param);
  }
}
