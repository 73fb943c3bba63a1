// Stand-in for the imaging library's JPEG encoding settings (see ImageEncoder).
package com.sun.media.jai.codec;

public class JPEGEncodeParam
{
  float quality = 0.75f;
  int[] hSubsampling = { 1, 2, 2 };
  int[] vSubsampling = { 1, 2, 2 };
  int restartInterval = 0;

  public void setQuality(float quality)
  {
    this.quality = quality;
  }

  // factor 2 halves the component's resolution in that direction
  public void setHorizontalSubsampling(int component, int factor)
  {
    hSubsampling[component] = factor;
  }

  public void setVerticalSubsampling(int component, int factor)
  {
    vSubsampling[component] = factor;
  }

  public void setRestartInterval(int restartInterval)
  {
    this.restartInterval = restartInterval;
  }
}
