// Stand-in for the UI toolkit's image helper: loads an image resource found beside a class.
package oracle.bali.ewt.graphics;

import java.awt.Image;
import java.awt.Toolkit;

public class ImageUtils
{
  public static Image getImageResource(Class cls, String name)
  {
    return Toolkit.getDefaultToolkit().getImage(cls.getResource(name));
  }
}
