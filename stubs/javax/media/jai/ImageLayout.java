// Stand-in for the imaging library's image layout: only the sample model is kept.
package javax.media.jai;

import java.awt.image.SampleModel;

public class ImageLayout
{
  private SampleModel sampleModel;

  public ImageLayout setSampleModel(SampleModel sampleModel)
  {
    this.sampleModel = sampleModel;
    return this;
  }

  public SampleModel getSampleModel()
  {
    return sampleModel;
  }
}
