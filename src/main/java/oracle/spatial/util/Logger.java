/*
 * Wraps a java.util.logging logger fetched by name; each getLogger call makes a new wrapper.
 */
package oracle.spatial.util;

/**
 * A named logger.
 */
public class Logger
{
  private java.util.logging.Logger log;

  private Logger(String name)
  {
    log = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getLogger(String name)
  {
    return new Logger(name);
  }
}
