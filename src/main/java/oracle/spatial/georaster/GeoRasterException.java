package oracle.spatial.georaster;

/**
 * A raster error. The message is "-NNNNN;text": the error code, then the text that the viewer
 * shows.
 */
public class GeoRasterException extends Exception
{
  public GeoRasterException(String message)
  {
    super(message);
  }
}
