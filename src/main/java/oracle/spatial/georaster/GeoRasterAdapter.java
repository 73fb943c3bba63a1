package oracle.spatial.georaster;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSQLException;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * <code>GeoRasterAdapter</code> is a helper class for the interface layers
 * (such as a PL/SQL interface) built on top of it.  A primary role of this
 * class is to provide the PL/SQL interface a means to deal with raw Java 
 * exceptions, and to ease the implementation of the import/export functionalities.
 */
public class GeoRasterAdapter 
{
  // This flag needs to be set to true by components running inside of the database.
  // The handling of exceptions is different depending on where the component
  // is running (Client-Side/Server-Side).
  static boolean serverside = false;

  // Valid keywords for import
  final static String [][] importKeywords = {
    { "blocking",     "false",   "true" },
    { "blocksize",    "(num,num)", "(num,num,num)" }
  };

  // Valid keywords for export
  final static String [][] exportKeywords = {
    { "pLevel",       "num"  },
    { "cropArea",     "(num,num,num,num)"   },
    { "layerNumbers", "(num-num,num-num)" }
  };

  // ------------------------- Exception handling start -------------------------

  // PL/SQL cannot deal with raw Java exceptions very well.  It is important to
  // correctly deal with all possible errors and provide necessary information
  // to the user (with corresponding GeoRaster error message).  This method
  // handles the Exceptions to generate error messages which PL/SQL can use.

  private static String handleImportException(Exception ex)
  {
    String errorMsg = "", className = ex.getClass().getName();

    // GeoRasterException messages already carry their code ("-NNNNN;...") and are passed through
    // as they are. Any other exception is prefixed with -13464, so the PL/SQL side always receives
    // a code. A null message becomes "".
    if (className.trim().endsWith("GeoRasterException"))
    {
      errorMsg = ex.getMessage();

      if (errorMsg == null)
        errorMsg = "";
    }
    else
    {
      errorMsg = ex.getMessage();
      if (errorMsg == null)
        errorMsg = "";

      errorMsg = "-13464;" + errorMsg;
    }

    return errorMsg;
  }

  // ----------------------------- Import Methods -------------------------------

  /**
   * Imports the image held in a BLOB into the given GeoRaster object.
   *
   * @param rdtName    not used
   * @param images     a BLOB where the image binary is loaded
   * @param styPara    a string of storage parameters
   * @param geoObj     an initialized GeoRaster object; element 0 is replaced
   *                   by the loaded object
   * @return Returns   "NONE" on success, otherwise an error string
   */
  public static String loadFromBlob(
    String rdtName, 
    BLOB images, 
    String styPara, 
    STRUCT[] geoObj)
    throws OracleSQLException
  {
    // We assume that the command will be run successfully
    String returnStatus = "NONE";

    // Both checks throw an OracleSQLException to the caller instead of returning a status string.
    // geoObj itself must be non-null, or reading geoObj[0] throws.
    if((geoObj[0] == null) || (images == null))
    {
      throw new OracleSQLException("ORA-13482: GeoRaster object is not initialized for the image");
    }
    else
    {
      Connection conn = null;

      try
      {
        // "jdbc:default:connection:" is the server-side connection of the session running this
        // Java code inside the database.
        conn = DriverManager.getConnection("jdbc:default:connection:");

        // serverside is a static flag shared by all calls into this class. It switches the helpers
        // from printing and exiting to throwing GeoRasterException, and it is reset to false in
        // both catch and finally.
        serverside = true;
        geoObj[0] = loadFromBlob(rdtName, images, null, null, styPara, geoObj[0], conn);
      }
      catch (Exception e)
      {
        serverside = false;
        returnStatus = handleImportException(e);
      }
      finally
      {
        // If closing fails, its own code replaces any status set earlier.
        try
        {
          serverside = false;
          conn.close();
        }
        catch (Exception e)
        {
          returnStatus = handleImportException(e);
        }
      }
    }

    return returnStatus;
  }

  /**
   * Same functionality as loadFromBlob(String, BLOB, String, STRUCT[]), except
   * that it allows the user to override the coordinate system information (SRS)
   * provided in the source image.
   *
   * @param rdtName    not used
   * @param images     a BLOB where the image binary is loaded
   * @param srsName    the name of the coordinate system contained in srsClob
   * @param srsClob    a CLOB holding the coordinate system definition, or null
   * @param styPara    a string of storage parameters
   * @param geoObj     an initialized GeoRaster object; element 0 is replaced
   *                   by the loaded object
   * @return Returns   "NONE" on success, otherwise an error string
   */
  public static String loadFromBlob(
    String rdtName, 
    BLOB images, 
    String srsName, 
    CLOB srsClob, 
    String styPara, 
    STRUCT[] geoObj)
    throws OracleSQLException
  {
    // We assume that the command will be run successfully
    String returnStatus = "NONE";

    if((geoObj[0] == null) || (images == null))
    {
      throw new OracleSQLException("ORA-13482: GeoRaster object is not initialized for the image");
    }
    else
    {
      Connection conn = null;

      try
      {
        conn = DriverManager.getConnection("jdbc:default:connection:");

        serverside = true;
        geoObj[0] = loadFromBlob(rdtName, images, srsName, srsClob, styPara, geoObj[0], conn);
      }
      catch (Exception e)
      {
        serverside = false;
        returnStatus = handleImportException(e);
      }
      finally
      {
        try
        {
          serverside = false;
          conn.close();
        }
        catch (Exception e)
        {
          returnStatus = handleImportException(e);
        }
      }
    }

    return returnStatus;
  }

  private static STRUCT loadFromBlob(
    String rdtName, 
    BLOB images, 
    String srsName, 
    CLOB srsClob,
    String styPara, 
    STRUCT geoObj,
    Connection conn ) 
    throws Exception
  {
    InputStream inStream = null;
    SeekableStream s = null;
    JGeoRasterSRS jgsSRS = null;

    try
    {
      DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
      df.applyPattern("0.#################E0");
      df.setMaximumFractionDigits(15);

      // generate a JGeoRasterSRS object for set operations
      if (srsClob != null)
        jgsSRS = JGeoRasterSRS.create(srsName, srsClob);
      
      if (geoObj == null)
        throw new GeoRasterException("-13482;");

      // Load the GeoRaster object
      JGeoRaster jgGeoRaster = JGeoRaster.load(geoObj, conn, true);
      inStream = images.getBinaryStream();
      // The second argument asks for a stream that can seek backwards, which the seek(0) after the
      // peek depends on.
      s = SeekableStream.wrapInputStream(inStream, true);

      // A stream starting with the 0xFFD8 marker (JPEG) is converted to RGB
      // before it is stored.
      boolean needed_to_transcode = false;

      // readInt takes the first four bytes in big-endian order. When the first byte is 0xFF the
      // int is negative, so Integer.toBinaryString returns all 32 bits with no leading zeros
      // dropped. The 16-character prefix then lines up exactly with the first two bytes: a stream
      // starting FF D8 gives "1111111111011000" followed by the bits of bytes three and four.
      int firstGlance = s.readInt();
      // Rewind after the peek so the JAI decoder in doImport reads the image from its first byte.
      s.seek(0);

      if (Integer.toBinaryString(firstGlance).startsWith("1111111111011000"))
        needed_to_transcode = true;

      geoObj = doImport(
        s, 
        jgGeoRaster, 
        styPara,
        jgsSRS,
        geoObj, 
        conn, 
        needed_to_transcode);

      s.close();
      inStream.close();

      jgGeoRaster = null;
    }
    catch (OutOfMemoryError e)
    {
      // An OutOfMemoryError during decoding or storing becomes -13483; other exceptions propagate
      // to the caller unchanged.
      throw new GeoRasterException("-13483;");
    }
    finally
    {
      if (s != null) s.close();
      if (inStream != null) inStream.close();
      inStream = null;
      s = null;
      jgsSRS = null;
    }

    return geoObj;
  }

  /**
   * Imports an image from a stream and stores it in a GeoRaster object.
   *
   * @param inStream    a SeekableStream pointing to the input image
   * @param jgGeoRaster the GeoRaster object to store the image in
   * @param styPara     a string containing the storage parameters (stored directly
   *                    into a GeoRaster object). The string should be in the
   *                    following format: blocking=true;blocksize=(blocksize_x, blocksize_y).
   * @param jgsSRS      a JGeoRasterSRS object containing SRS information to override
   *                    what is in the image file.  For more on this object,
   *                    please see the JGeoRasterSRS class documentation.
   * @param geoObj      a STRUCT object which will be populated and returned to the caller
   * @param conn        a connection to the database
   * @param transcoded  true when the image must be converted to RGB before
   *                    it is stored
   */
  public static STRUCT doImport(
    SeekableStream inStream, 
    JGeoRaster jgGeoRaster, 
    String styPara,
    JGeoRasterSRS jgsSRS,
    STRUCT geoObj,
    Connection conn,
    boolean transcoded)
    throws GeoRasterException, Exception
  {
    // Create the renderable image as a result of reading the input image
    RenderedOp jaiOutput = null;
    ParameterBlock jpb = new ParameterBlock();
    jpb.add(inStream);
    // The JAI "stream" operation chooses a decoder from the stream contents, so inStream must be
    // positioned at its first byte.
    jaiOutput = JAI.create("stream", jpb);

    if (jaiOutput == null)
      throw new GeoRasterException("-13484;");
    
    // process storage parameters passed in by the calling method
    jgGeoRaster = parseStorageParam(styPara, jgGeoRaster);

    // The storage parameters have just been applied, so the block settings take effect in store.
    // Only the transcoded image passes through toRGB; otherwise the decoded image is stored as
    // read.
    if (transcoded)
    {
      // convert JAI uncompressed image to RGB model
      jaiOutput = toRGB(jaiOutput);
      geoObj = jgGeoRaster.store(conn, jaiOutput, jgsSRS);
      jaiOutput = null;
    }
    else
    {
      geoObj = jgGeoRaster.store(conn, jaiOutput, jgsSRS);
    }

    jaiOutput = null;
    jgGeoRaster = null;

    return geoObj;
  }

  /**
   * Converts non-RGB type renderable image data to RGB type
   *
   * @param srcImg input RenderedImage to convert
   */
  public static RenderedOp toRGB(RenderedImage srcImg)
  {
    // A bandcombine matrix has one row per output band and one column per source band plus a
    // constant column. This 3x4 identity therefore copies a three-band source unchanged with a
    // zero offset.
    double[][] matrix = {{1.0, 0.0, 0.0, 0.0},
                         {0.0, 1.0, 0.0, 0.0},
                         {0.0, 0.0, 1.0, 0.0}};

    int [] bandOffset = {0, 1, 2};
    // The casts require the source sample model to be a ComponentSampleModel. The output keeps its
    // pixel and scanline strides and places the bands at offsets 0, 1 and 2.
    int pixelStride = ((ComponentSampleModel) srcImg.getSampleModel()).getPixelStride();
    int scanLineStride = ((ComponentSampleModel) srcImg.getSampleModel()).getScanlineStride();

    ComponentSampleModel sampleModel = new ComponentSampleModel(
      srcImg.getSampleModel().getDataType(),
      srcImg.getSampleModel().getWidth(), 
      srcImg.getSampleModel().getHeight(),
      pixelStride,
      scanLineStride, 
      bandOffset);

    ImageLayout layout = new ImageLayout();
    layout.setSampleModel(sampleModel);
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(srcImg);
    pb.add(matrix);

    // The layout hint makes bandcombine produce the sample model built above rather than one of
    // its own choosing.
    RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);

    return JAI.create("bandcombine", pb, hints);
  }

  /**
   * Parses storage parameters from import and sets respective properties in
   * the GeoRaster object.
   *
   * @param styPara string containing the storage parameters
   * @param jgGeoRaster the reference to a GeoRaster object where the 
   *                      config information is set
   * @return Returns modified jgGeoRaster object
   */
  public static JGeoRaster parseStorageParam(String styPara, JGeoRaster jgGeoRaster)
    throws Exception
  {
    ByteArrayInputStream byteIns = null;
    int blockSizeX = -1, blockSizeY = -1, blockSizeBand = -1;
    boolean mustBlock = false, blockMax = true;

    if (styPara != null)
    {
      styPara = styPara.trim();
      if (styPara != null && styPara.compareTo("") != 0) {
        // Tokenize styPara by 'space' or 'comma' as long as not in a parenthesis
        // If the input styPara has spaces or commas, we will replace them with 
        // semicolons so that Properties.load() can handle the string.

        boolean outside_paren = true;
        char nxtChar;
        int pos=0;

        while (pos<styPara.length()) {
          nxtChar = styPara.charAt(pos);
          // Make sure we are not inside a parenthesis
          // If so, do NOT turn commas/space into semicolon
          if (nxtChar == '(') outside_paren = false;
          if (nxtChar == ')') outside_paren = true;

          if ( outside_paren && (nxtChar == ',' || nxtChar == ' ') )
          {
            // Replacing one character with one character keeps the length, so pos stays valid as
            // the loop advances. Example: "blocking=true, blocksize=(512,512)" becomes
            // "blocking=true;;blocksize=(512,512)", and the comma inside the parentheses is kept.
            styPara = styPara.substring(0,pos) + ";" + styPara.substring(pos+1);
          }
          pos++;
        }

        // Each ';' becomes a line break so Properties.load() sees one key=value pair per line. The
        // empty line left by ", " is skipped.
        styPara = styPara.replace(';', '\n');
        // Lower-casing keys and values lets them be compared directly with the lower-case entries
        // of importKeywords.
        styPara = styPara.toLowerCase();

        Properties prop = new Properties();
        byteIns = new ByteArrayInputStream(styPara.getBytes());
        prop.load(byteIns);
        try {
          boolean foundkey = true;
          for (Iterator it=prop.keySet().iterator(); it.hasNext();) {
            String key = ((String)it.next()).trim(); 

            boolean exists = false;
            // Any key not in the first column of importKeywords rejects the whole string with
            // -13407, before any value is examined.
            for (int i=0; i<importKeywords.length; i++)  {
              if (key.toLowerCase().compareTo(importKeywords[i][0]) == 0) {
                exists = true;
                break;
              }
            }

            if (!exists) {
              foundkey = false;
              break;
            }
          }

          if (!foundkey) {
            throw(new GeoRasterException ("-13407;"));
          }

          if (!prop.isEmpty()) {
            String val = prop.getProperty("blocking");
            if (val != null) {
              val = val.trim();

              boolean found = false;
              // Only "false" and "true" (the rest of row 0 of importKeywords) are accepted for
              // blocking; any other value gives -13408.
              for (int i=1; i<importKeywords[0].length; i++) 
              {
                if (val.toLowerCase().compareTo(importKeywords[0][i]) == 0) 
                {
                  found = true;
                  break;
                }
              }

              if (!found) 
                throw(new GeoRasterException("-13408;"));

              // blocking=true requests blocking with the size taken from blocksize or the 256x256
              // default. blocking=false clears blockMax and leaves mustBlock false, so any
              // blocksize is then ignored.
              if (val.toUpperCase().startsWith("T")) 
              {
                blockMax = false;
                mustBlock = true;
              }
              else if (val.toUpperCase().startsWith("F"))
              {
                mustBlock = false;
                blockMax = false;
              }
            }

            // blockMax is still true only when no blocking key was given. In that case, as with
            // blocking=true, a blocksize value is honoured.
            if (mustBlock || blockMax) {
              try {
                val = prop.getProperty("blocksize");
                if (val != null) {
                  val = val.trim();
                  // if blocksize is set, 'mustBlock' must be true
                  mustBlock = true; blockMax = false;

                  // Parentheses and commas are both delimiters, so "(512,256)" yields the tokens
                  // "512" and "256". Fewer than two or more than three tokens give -13408.
                  StringTokenizer blocksize = new StringTokenizer(val, "(,)");

                  if (blocksize.countTokens() < 2) 
                    throw (new GeoRasterException("-13408;"));

                  // At least the first two tokens need to be in (n,n) format
                  // But the third token may not be specified the
                  // defaulting value -1 will be used

                  String val_x = blocksize.nextToken().trim();
                  String val_y = blocksize.nextToken().trim();

                  String val_band = null;
                  if (blocksize.hasMoreTokens()) 
                  {
                    val_band = blocksize.nextToken().trim();

                    // No more than three values are allowed
                    if (blocksize.hasMoreTokens())
                    {
                      throw (new GeoRasterException("-13408;"));
                    }
                  }

                  // These must be integers 
                  blockSizeX = Integer.parseInt(val_y);
                  // The second number has been assigned to blockSizeX, and the first goes to
                  // blockSizeY below: "(512,256)" gives blockSizeY=512 and blockSizeX=256.
                  if (blockSizeX <= 0)
                    throw (new GeoRasterException("-13408;"));

                  blockSizeY = Integer.parseInt(val_x);
                  if (blockSizeY <= 0)
                    throw (new GeoRasterException("-13408;"));

                  if (val_band != null) 
                  {
                    // An optional third number sets the band block size. Without it, blockSizeBand
                    // stays -1.
                    blockSizeBand = Integer.parseInt(val_band);
                    if (blockSizeBand <= 0)
                      throw (new GeoRasterException("-13408;"));
                  }
                }
              }
              catch (java.lang.NumberFormatException nfe)
              {
                // A non-numeric size ends up here. Inside the database it becomes -13408; on the
                // client the process prints a message and exits with status 0.
                if (serverside) 
                {
                  throw (new GeoRasterException("-13408;"));
                }
                else
                {
                  System.out.println("Invalid blocking specification.");
                  System.exit(0);
                }
              }
            }

            // Verify that blockSizeX and blockSizeY are a power of 2
            if (mustBlock) 
            {
              // blocking=true without blocksize leaves both sizes at -1 and falls back to 256x256.
              if (blockSizeX == -1 && blockSizeY == -1)
              {// Blocksize has not been set.  Use default.
                mustBlock = true;
                blockSizeX = 256;
                blockSizeY = 256;
              }
              else if (blockSizeX == -1 || blockSizeY == -1)
              {// Blocksize has been set, but not correctly in every dim.
                throw(new GeoRasterException("-13408;"));
              }
              else if (!isPowerOfTwo(blockSizeX) || !isPowerOfTwo(blockSizeY)) 
              {// Blocksize has been correctly set, but is not a power of 2
                // Sizes must be powers of two. The server side reports -13462, while the client
                // side prints a message and exits.
                if (serverside) 
                {
                  throw(new GeoRasterException("-13462;"));
                }
                else
                {
                  System.out.println("Invalid blocking specification.\n" + 
                    "Block size must always be a power of 2.");
                  System.exit(0);
                }
              }
            }

            // With neither blocking nor blocksize given, mustBlock is set and every size is -1;
            // these values are passed to the GeoRaster object as they are.
            if (blockMax)
            {// Neither blocking nor blocksize given: set all blocksizes to -1.
              mustBlock = true; blockSizeX = -1; blockSizeY = -1; blockSizeBand = -1;
            }

            // The setters run only when at least one property was given. A null, empty or blank
            // styPara returns jgGeoRaster unchanged.
            jgGeoRaster.setBlockSizeX(blockSizeX);
            jgGeoRaster.setBlockSizeY(blockSizeY);
            jgGeoRaster.setBlockSizeB(blockSizeBand);
            jgGeoRaster.setMustBlock(mustBlock);
          }
        }
        finally {
          byteIns.close(); byteIns = null;
        }
      }
    }

    return jgGeoRaster;
  }

  // Method to test if x is a power of 2 or not.  This is used when trying to
  // ensure that the user has set blocksize parameters properly.
  private static boolean isPowerOfTwo(int x)
  {
    // Truncating log2 gives the exponent of the largest power of two not above x. For 256, e=8 and
    // 2^8=256, so the result is true. For 384, log2 is about 8.58, so e=8 and 256 differs from
    // 384, giving false. Callers pass only positive values.
    int e = (int) (Math.log(x) / Math.log(2));

    double rounded = Math.pow(2, e);
    int roundedInt = (int) rounded;

    if (roundedInt == x)
      return true;
    else 
      return false;
  }

  /**
   * Imports an image file into the given GeoRaster object.
   *
   * @param rdtName    not used
   * @param blob       not used
   * @param inFileName name of the image file to import
   * @param styPara    a String of storage parameters, see
   *                   the Spatial User's Guide and Reference for more details
   * @param geoObj     initialized GeoRaster object which will be populated
   *                   with the imported image
   * @return Returns   "NONE" on success, otherwise an error string
   */  
  public static String loadFromFile(
    String rdtName, 
    String blob, 
    String inFileName, 
    String styPara, 
    STRUCT[] geoObj)
    throws OracleSQLException
  {
    // We assume that the command will be run successfully
    String returnStatus = "NONE";

    if (geoObj[0] == null)
    {
      throw new OracleSQLException("ORA-13482: GeoRaster object is not initialized for the image");
    }
    else
    {
      Connection conn = null;

      try
      {
        conn = DriverManager.getConnection("jdbc:default:connection:");

        serverside = true;
        geoObj[0] = loadFromFile(rdtName, inFileName, null, null, styPara, geoObj[0], conn);
      }
      catch (Exception e) 
      {
        serverside = false;
        returnStatus = handleImportException(e);
      }
      finally
      {
        try
        {
          serverside = false;
          conn.close();
        }
        catch (Exception e)
        {
          returnStatus = handleImportException(e);
        }
      }
    }

    return returnStatus;
  }

  /**
   * Same functionality as loadFromFile(String, String, String, String, STRUCT[])
   * except that it allows the user to override the coordinate system information
   * from the source image.
   *
   * @param rdtName     not used
   * @param blob        not used
   * @param inFileName  name of the image file to import
   * @param srsName     A string containing the name of the coordinate system which the SRS
   *                      Clob contains coordinate system definitions for
   * @param srsAttrs    not used
   * @param srsClob     string containing coordinate system information to override what is
   *                      in the image being imported
   * @param styPara     A string of storage parameters, see
   *                      the Spatial User's Guide and Reference for more details
   * @param geoObj      initialized GeoRaster object which will be populated with
   *                      the imported image
   * @return Returns    "NONE" on success, otherwise an error string
   */  
  public static String loadFromFile(
    String rdtName, 
    String blob, 
    String inFileName, 
    String srsName,
    String srsAttrs,
    String srsClob,
    String styPara,
    STRUCT[] geoObj)
    throws OracleSQLException
  {
    // We assume that the command will be run successfully
    String returnStatus = "NONE";

    if (geoObj[0] == null)
    {
      throw new OracleSQLException("ORA-13482: GeoRaster object is not initialized for the image");
    }
    else
    {
      Connection conn = null;

      try
      {
        // Create the dynamic connection
        serverside = true;
        conn = DriverManager.getConnection("jdbc:default:connection:");

        geoObj[0] = loadFromFile(rdtName, inFileName, srsName, srsClob, styPara, geoObj[0], conn);
        serverside = false;
      }
      catch (Exception e) 
      {
        serverside = false;
        returnStatus = handleImportException(e);
      }
      finally
      {
        try
        {
          serverside = false;
          conn.close();
        }
        catch (Exception e)
        {
          returnStatus = handleImportException(e);
        }
      }
    }

    return returnStatus;
  }

  /**
   * Imports an image file into the given GeoRaster object using the given
   * database connection.
   *
   * @param rdtName    not used
   * @param inFileName a name of the image file to import
   * @param styPara    storage parameters, see
   *                   the Spatial User's Guide and Reference for more details
   * @param geoObj     initialized GeoRaster object which will be populated
   *                   with the imported image
   * @param conn       database connection
   */  
  public static STRUCT loadFromFile(
    String rdtName, 
    String inFileName,
    String styPara,
    STRUCT geoObj, 
    Connection conn) 
    throws SQLException, IOException, Exception
  {
    return(loadFromFile(rdtName, inFileName, null, null, styPara, geoObj, conn));
  }

  /*
   * Imports an image file into the given GeoRaster object using the given
   * database connection.
   *
   * @param rdtName    not used
   * @param inFileName a name of the image file to import
   * @param srsName    a string containing the name of the coordinate system for the image
   *                     contained in srsClob
   * @param srsClob    a string containing coordinate system definition, or null
   * @param styPara    storage parameters, see
   *                   the Spatial User's Guide and Reference for more details
   * @param geoObj     initialized GeoRaster object which will be populated with
   *                   the imported image
   * @param conn       database connection
   */
  public static STRUCT loadFromFile(
    String rdtName, 
    String inFileName,
    String srsName,
    String srsClob,
    String styPara,
    STRUCT geoObj, 
    Connection conn) 
    throws SQLException, IOException, Exception
  {
    JGeoRasterSRS jgsSRS = null;
    SeekableStream s = null;

    try
    {
      DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
      df.applyPattern("0.#################E0");
      df.setMaximumFractionDigits(15);

      // generate a JGeoRasterSRS object for set operations
      if (srsClob != null) 
        jgsSRS = JGeoRasterSRS.create(srsName, srsClob);

      if (geoObj == null) 
        throw new GeoRasterException("-13482;");

      // Load the GeoRaster object
      JGeoRaster jgGeoRaster = JGeoRaster.load(geoObj, conn, true);

      File inputFile = new File(inFileName);
      if (!inputFile.canRead()) 
      {
        throw new GeoRasterException("-13464; File not found or cannot be read.");
      }

      s = new FileSeekableStream(inFileName);

      // A file starting with the 0xFFD8 marker (JPEG) is converted to RGB
      // before it is stored; this is not supported inside the database.
      boolean needed_to_transcode = false;

      // This is the same four-byte peek as the BLOB path. FileSeekableStream seeks directly, so
      // the rewind below restores the start of the file.
      int firstGlance = s.readInt();
      s.seek(0);

      if (Integer.toBinaryString(firstGlance).startsWith("1111111111011000"))
      {
        // Inside the database a JPEG file is rejected with -13484 instead of being transcoded,
        // while the BLOB path transcodes it.
        if (serverside) throw(new GeoRasterException("-13484;"));
        else {
          needed_to_transcode = true;
        }
      }

      geoObj = doImport(
        s, 
        jgGeoRaster, 
        styPara,
        jgsSRS,
        geoObj, 
        conn, 
        needed_to_transcode);

      s.close();
    }
    catch (OutOfMemoryError e) 
    {
      // OutOfMemoryError is caught before the generic handlers. The GeoRasterException thrown here
      // leaves the method directly, since sibling catch clauses of the same try never see an
      // exception raised inside another catch clause.
      if (serverside) 
      {
        throw(new GeoRasterException("-13483;"));
      }
      else
      {
        System.out.println("Insufficient memory for the specified GeoRaster data.");
        System.exit(0);
      }
    }
    catch (Exception e) 
    {
      // Inside the database the exception is rethrown unchanged so the public wrapper can turn it
      // into a status string. On the client the process prints a message and exits with status 0.
      if (serverside) 
      {
        throw e;
      }
      else
      {
        if (e.getClass().getName().trim().endsWith("GeoRasterException"))
        {
          String errStr = e.getMessage();
          // Drops the last character of the message; for "-13482;" this prints "ORA-13482".
          errStr = errStr.substring(0, errStr.length() - 1);
          System.out.println("Error occurred. Please refer to oracle error code ORA" 
            + errStr);
          System.exit(0);
        }
        else
        {
          System.out.println(e.getClass().getName() + ": " + e.getMessage());
          System.exit(0);
        }
      }
    }
    catch(java.lang.Error e)
    {
      // Errors other than OutOfMemoryError end up here. The server side maps them to -13464
      // carrying the error's message.
      if(serverside)
      {
        throw(new GeoRasterException("-13464;" + e.getMessage()));
      }
      else
      {
        System.out.println(e.getClass().getName() + ": " + e.getMessage());
        System.exit(0);
      }

    }
    finally
    {
      if (s != null) s.close();
      s = null;
      jgsSRS = null;
    }

    return geoObj;
  }

  // --------------------------- End Import Methods ---------------------------

  // --------------------------- Export Methods Below ---------------------------

  private static String handleExportException(Exception ex)
  {
    String errorMsg = "", className = ex.getClass().getName();

    // This follows the same rule as handleImportException, except that other exceptions are
    // prefixed with -13463.
    if (className.trim().endsWith("GeoRasterException"))
    {
      errorMsg = ex.getMessage();

      if (errorMsg == null)
        errorMsg = "";
    }
    else
    {
      errorMsg = ex.getMessage();
      if (errorMsg == null)
        errorMsg = "";

      errorMsg = "-13463;" + errorMsg;
    }

    return errorMsg;
  }

  /**
   * Gets image using subset string after image is extracted from RDBMS.
   *
   * @param subset A string specifying export properties
   * @param jgGeoRaster A raster object generated from the stored GeoRaster object
   * @param conn A database connection
   * @return RenderedImage A JAI Renderable image
   */
  public static RenderedImage getImageWithSubset(String subset, JGeoRaster jgGeoRaster, Connection conn)
    throws Exception
  {
    // A null or empty subset returns the whole image at level 0. The check runs before trim, so a
    // blank string takes the parsing path, which yields the same whole image.
    if (subset != null && subset.compareTo("") != 0)
    {
      subset = subset.trim();

      ByteArrayInputStream byteIns = null;
      // Iterate and tokenize by 'space' & 'comma' as long as not in a parenthesis
      // If the input subset has spaces or commas, we will replace them with 
      // semicolons so that Properties.load() can handle the string.

      boolean outside_paren = true;
      char nxtChar;
      int pos=0;

      while (pos<subset.length()) {
        nxtChar = subset.charAt(pos);
        // Make sure we are not inside a parenthesis
        // If so, do NOT turn commas/space into semicolon
        if (nxtChar == '(') outside_paren = false;
        if (nxtChar == ')') outside_paren = true;

        if (outside_paren && (nxtChar == ',' || nxtChar == ' '))
        {
          subset = subset.substring(0,pos) + ";" + subset.substring(pos+1);
        }
        pos++;
      }

      subset = subset.replace(';', '\n');
      subset = subset.toLowerCase();
      Properties prop = new Properties();
      byteIns = new ByteArrayInputStream(subset.getBytes());

      prop.load(byteIns);
      try {
        boolean foundkey = true;
        for (Iterator it=prop.keySet().iterator(); it.hasNext();) {
          String key = ((String)it.next()).trim(); 

          boolean exists = false;
          for (int i=0; i<exportKeywords.length; i++) 
          {
            // The table entries are lower-cased here because the subset was lower-cased, so
            // "pLevel" in the table matches "plevel". The lookups below use lower-case names for
            // the same reason.
            if (key.toLowerCase().compareTo(exportKeywords[i][0].toLowerCase()) == 0) 
            {
              exists = true;
              break;
            }
          }

          if (!exists)
          {
            foundkey = false;
            break;
          }
        }

        if (!foundkey) 
          throw(new GeoRasterException("-13407;"));

        // pLevel defaults to 0, and a negative level gives -13414.
        String pLevel_s = prop.getProperty("plevel", String.valueOf(0));
        int pLevel = Integer.parseInt( pLevel_s.trim() );

        if (pLevel < 0)
          throw(new GeoRasterException("-13414;"));

        String cropArea_s = prop.getProperty("croparea", null);
        int startX, startY, height, width;

        if (cropArea_s != null)
        {
          cropArea_s = cropArea_s.trim();
          // Tokens are read in the order startY, startX, height, width. "(10,20,100,200)" gives
          // startY=10, startX=20, height=100 and width=200. A non-numeric value gives -13426.
          StringTokenizer cropArea = new StringTokenizer(cropArea_s, "(,)");
          String token = cropArea.nextToken().trim();

          try {
            startY = Integer.parseInt(token);
            token = cropArea.nextToken().trim();
            startX = Integer.parseInt(token);
            token = cropArea.nextToken().trim();
            height = Integer.parseInt(token);
            token = cropArea.nextToken().trim();
            width = Integer.parseInt(token);
          } catch (NumberFormatException nfe)
          {
            throw(new GeoRasterException("-13426;"));
          }
        }
        else
        {
          // Without cropArea the whole geometric extent is used, starting at pixel (0,0).
          startX = 0; 
          startY = 0; 
          width = (int) jgGeoRaster.getGeometricDimension().getWidth();
          height = (int) jgGeoRaster.getGeometricDimension().getHeight();
        }

        // A start at or beyond the width or height gives -13426.
        if (startX >= width || startY >= height)
          throw(new GeoRasterException("-13426;"));
          
        String layerNum_s = prop.getProperty("layernumbers", "");
        layerNum_s = layerNum_s.trim();

        // Record the starting point specified in the subset.
        int[] SOI_Array;
        // The start pixel is stored on jgGeoRaster so the world file written later by exportFromDB
        // is computed for the cropped origin.
        jgGeoRaster.setExptStartPixX(startX);
        jgGeoRaster.setExptStartPixY(startY); 

        RenderedImage extractedImage = jgGeoRaster.getRasterImage(
          conn, pLevel, 
          startX, startY, 
          width, height);

        // Without layerNumbers, the extracted image is returned with all its bands.
        if (layerNum_s.length() == 0)
        {
          return extractedImage;
        }

        // Parse the selected layer numbers (1-based), single numbers or ranges like 1-3.
        StringTokenizer st = new StringTokenizer(layerNum_s, "(,)");
        // This holds the 0-based source band of each selected layer in request order. "(1-2,4)" on
        // a four-band raster gives {0,1,3} and numSelLayers=3.
        SOI_Array = new int[jgGeoRaster.getNumBands()];
        int numSelLayers = 0; 

        while (st.hasMoreTokens()) {
          String token = st.nextToken().trim();
          StringTokenizer range = new StringTokenizer(token, "-");

          // A token without '-' is a single layer. "a-b" is an inclusive range whose start must
          // not exceed its end. More than one '-' gives -13410.
          if (range.countTokens() == 1)
          {
            try {
              int selLayer = Integer.parseInt(token);
              // Layer numbers are 1-based in the subset string; anything outside 1..getNumBands()
              // gives -13410.
              selLayer -= 1;
              if (selLayer >= jgGeoRaster.getNumBands() || selLayer < 0 ||
                  numSelLayers >= jgGeoRaster.getNumBands())
              {
                throw(new GeoRasterException("-13410;"));
              }
              SOI_Array[numSelLayers++] = selLayer;
            } catch(NumberFormatException nfe)
            {
              throw(new GeoRasterException("-13410;"));
            }
          }
          else if(range.countTokens() > 2)
          {
            throw(new GeoRasterException("-13410;"));
          }
          else
          {
            token = range.nextToken().trim();
            String token2 = range.nextToken().trim();

            try 
            {
              int beginNum = Integer.parseInt(token) - 1;
              int finNum = Integer.parseInt(token2) - 1;

              if (beginNum >= jgGeoRaster.getNumBands() || finNum >= jgGeoRaster.getNumBands() || beginNum < 0 || finNum < 0)
              {
                throw(new GeoRasterException("-13410;"));
              }
              else if (beginNum > finNum || finNum - beginNum >= jgGeoRaster.getNumBands() - numSelLayers)
              {
                throw(new GeoRasterException("-13410;"));
              }

              for (int k=beginNum; k<=finNum; k++)
              {
                SOI_Array[numSelLayers++] = k;
              }
            } catch(NumberFormatException nfe)
            {
              throw(new GeoRasterException("-13410;"));
            }
          }
        }

        // Build the band-combine matrix: one row per selected band with 1.0 in
        // the column of its source band; the last column is the constant offset.
        double [][] matrix = new double [numSelLayers][jgGeoRaster.getNumBands()+1];

        int[] bandOffset = new int[numSelLayers];
        int c=0;
        // Row k selects source band SOI_Array[k], because c advances together with k. For {0,1,3}
        // on four bands the rows are [1,0,0,0,0], [0,1,0,0,0] and [0,0,0,1,0], and bandOffset
        // becomes {0,1,2}.
        int row=numSelLayers-1;

        for (int k=0; k<numSelLayers; k++)
        {
          int j;
          for (j=0; j<jgGeoRaster.getNumBands(); j++)
          {
            if (j == SOI_Array[c])
            {
              bandOffset[k] = c % numSelLayers;
              matrix[k][j] = 1.0;
            }
            else
            {
              matrix[k][j] = 0.0;
            }
          }
          
          // The last column is the constant offset, kept at 0.0
          matrix[k][j] = 0.0;
          if (c>=jgGeoRaster.getNumBands()) {
            bandOffset[k] = row; row--;
          }
          c++;
        }
        
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(extractedImage);
        pb.add(matrix);

        ImageLayout layout = new ImageLayout();

        // The output keeps the source's pixel and scanline strides and uses the new band offsets.
        // The source sample model must be a ComponentSampleModel or the cast fails.
        layout.setSampleModel(new ComponentSampleModel(
          extractedImage.getSampleModel().getDataType(),
          extractedImage.getSampleModel().getWidth(), 
          extractedImage.getSampleModel().getHeight(),
          ((ComponentSampleModel) extractedImage.getSampleModel()).getPixelStride(),
          ((ComponentSampleModel) extractedImage.getSampleModel()).getScanlineStride(), 
          bandOffset));

        RenderingHints hints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, layout);
        RenderedOp convertedImage = JAI.create("bandcombine", pb, hints);

        return convertedImage;
      }
      finally
      {
        byteIns.close(); byteIns = null;
      }
    }
    else
    {
      // With no subset, the whole geometric extent is read at level 0.
      return jgGeoRaster.getRasterImage(conn, 0, 0, 0,
        (int) jgGeoRaster.getGeometricDimension().getWidth(),
        (int) jgGeoRaster.getGeometricDimension().getHeight());
    }
  }

  /**
   * Exports an image from the GeoRaster object stored in the database into
   * a BLOB, and optionally its world file text into a CLOB.
   *
   * @param format  name of the output image format
   * @param blob    BLOB object which will hold the exported image
   * @param wldfDir the world file is written only if this is not null
   * @param clob    CLOB object which will hold the world file text
   * @param subset  string specifying the image subset
   * @param geoObj  GeoRaster object from which the image is to be extracted
   * @return Returns "NONE" on success, otherwise an error string
   */  
  public static String exportFromDB(
    String format,
    BLOB[] blob, 
    String wldfDir,
    CLOB[] clob, 
    String subset,
    STRUCT geoObj)
  {
    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
    df.applyPattern("0.#################E0");
    df.setMaximumFractionDigits(15);

    // initialize vars
    JGeoRaster jgGeoRaster = null;
    String returnStatus = "NONE";
    JGeoRasterSRS jgsSRS = null;

    Connection conn = null;

    try
    {
      try
      {
        conn = DriverManager.getConnection("jdbc:default:connection:");
        serverside = true;

        // Get a JGeoRaster object
        jgGeoRaster = JGeoRaster.load(geoObj, conn, false);

        try
        { // Extract the requested image subset
          RenderedImage retRenderable = getImageWithSubset(subset, jgGeoRaster, conn);

          // If user needs a World File
          if (wldfDir != null && clob != null)
          {
            // A world file is produced only when both wldfDir and clob are non-null. A raster
            // without SRS information gives -13463.
            jgsSRS = jgGeoRaster.getMetadataObject().getSRS();

            if (jgsSRS == null)
              throw new GeoRasterException("-13463;No world file data found for export.");

            // create world file clob here
            double[] wldFile = jgsSRS.calcSRS(
              jgGeoRaster.getExptStartPixY(), 
              jgGeoRaster.getExptStartPixX());
            // create the contents, one parameter per line
            String wldData = "";
            // Six values are written one per line with no trailing newline. They are computed for
            // the start pixel recorded by getImageWithSubset, with Y passed first.
            wldData += calcFormat(wldFile[0], df) + "\n";
            wldData += calcFormat(wldFile[1], df) + "\n";
            wldData += calcFormat(wldFile[2], df) + "\n";
            wldData += calcFormat(wldFile[3], df) + "\n";
            wldData += calcFormat(wldFile[4], df) + "\n";
            wldData += calcFormat(wldFile[5], df);

            // write the world file text into the clob
            clob[0].putString(1, wldData);
          }

          // The cast requires the connection to be an OracleConnection.
          blob[0] = exportToBlob(retRenderable, ((OracleConnection)conn), blob[0], format);
        }
        catch (OutOfMemoryError e) 
        {
          // This GeoRasterException is not seen by the enclosing Error handler. It reaches the
          // outermost Exception handler, which turns it into the returned status string.
          throw(new GeoRasterException("-13483;"));
        }
      }
      catch(java.lang.Error e)
      {
        // Any other Error, including an OutOfMemoryError raised outside the innermost try, becomes
        // -13463 with the error's message.
        throw(new GeoRasterException("-13463;" + e.getMessage()));
      }
    }
    catch (Exception e)
    {
      serverside = false;
      returnStatus = handleExportException(e);
    }
    finally
    {
      try
      {
        serverside = false;
        conn.close();
      }
      catch (Exception e)
      {
        returnStatus = handleExportException(e);
      }
    }

    return returnStatus;
  }

  // Formats the number with df when its plain string form has more than
  // 15 characters after the first and it is below 10^14; otherwise
  // Double.toString() is used.
  public static String calcFormat(double number, DecimalFormat df)
  {
    boolean shouldFormat = false;

    // Example: 0.1234567890123456 has an 18-character string, so it is written in scientific
    // notation with at most 15 fraction digits. 123.5 has 5 characters and goes through
    // Double.toString. The 10^14 bound is tested on the signed number, so negative values always
    // pass it.
    String str = String.valueOf(Math.abs(number));

    if ((str.length() - 1) > 15)
    {
      if (number < Math.pow(10,14)) shouldFormat = true;
    }

    if (shouldFormat) return df.format(number);
    else return Double.toString(number);
  }

  public static String exportFromDB(
    String format, 
    BLOB[] blob, 
    String subset,
    STRUCT geoObj) 
    throws Exception
  {
    // This overload writes no world file.
    return exportFromDB(format, blob, null, null, subset, geoObj);
  }

  /**
   * Exports a subset of the GeoRaster object in the database to an image 
   * file outside the database.  The image format must be TIFF, JPEG, BMP 
   * or PNG.  Errors are returned as an error string.
   *
   * @param format      name of the format desired for the image
   * @param blob        not used
   * @param outFileName name of the destination file
   * @param wldfMod     must be "WORLDFILE" for a world file to be written
   * @param wldfName    not used
   * @param wldfDir     path and basename of the world file
   * @param subset      string specifying export parameters, see the spatial User's Guide and Reference
   * @param geoObj      GeoRaster object from which the image will be extracted
   * @return Returns    "NONE" on success, otherwise an error string
   */
  public static String exportFromDB(
    String format, 
    String blob,
    String outFileName, 
    String wldfMod,
    String wldfName,
    String wldfDir,
    String subset,
    STRUCT geoObj)
    throws Exception
  {
    String returnStatus = "NONE";
    Connection conn = null;

    try
    {
      // Create the dynamic connection
      conn = DriverManager.getConnection("jdbc:default:connection:");
      serverside = true;
      exportFromDB(format, outFileName, wldfMod, wldfDir, subset, geoObj, conn);
    }
    catch (Exception e) 
    {
      serverside = false;
      returnStatus = handleExportException(e);
    }
    finally
    {
      try
      {
        serverside = false;
        conn.close();
      }
      catch (Exception e)
      {
        returnStatus = handleExportException(e);
      }
    }

    return returnStatus;
  }

  /**
   * Exports a subset of the GeoRaster object in the database to an image 
   * file outside the database, without a world file.
   *
   * @param format      name of the format desired for the image
   * @param blob        not used
   * @param outFileName name of the destination file
   * @param subset      string specifying export parameters
   * @param geoObj      GeoRaster object from which the image will be extracted
   * @return Returns    "NONE" on success, otherwise an error string
   */
  public static String exportFromDB(
    String format, 
    String blob,
    String outFileName, 
    String subset,
    STRUCT geoObj)
    throws Exception
  {
    String returnStatus = "NONE";
    Connection conn = null;

    try
    {
      // Create the dynamic connection
      conn = DriverManager.getConnection("jdbc:default:connection:");
      serverside = true;
      exportFromDB(format, outFileName, null, null, subset, geoObj, conn);
    }
    catch (Exception e) 
    {
      serverside = false;
      returnStatus = handleExportException(e);
    }
    finally
    {
      try
      {
        serverside = false;
        conn.close();
      }
      catch (Exception e)
      {
        returnStatus = handleExportException(e);
      }
    }

    return returnStatus;
  }

  /**
   * Exports a subset of the GeoRaster object in the database to an image
   * file, using the given database connection.
   *
   * @param format        name of the format desired for the image
   * @param outFileName   name of the destination file
   * @param wldfMod       must be "WORLDFILE" for a world file to be written
   * @param wldfDir       path and basename of the world file
   * @param subset        string specifying export parameters, see the 
   *                      spatial User's Guide and Reference
   * @param geoObj        GeoRaster object from which the image will be extracted
   * @param conn          database connection
   */
  public static void exportFromDB(
    String format,    
    String outFileName,
    String wldfMod, 
    String wldfDir,
    String subset,
    STRUCT geoObj,
    Connection conn)
    throws SQLException, IOException, GeoRasterException, Exception
  {
    // initialize vars
    JGeoRasterSRS jgsSRS = null;

    try
    {
      try
      {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.applyPattern("0.#################E0");
        df.setMaximumFractionDigits(15);

        // Get a JGeoRaster object
        JGeoRaster jgGeoRaster = JGeoRaster.load(geoObj, conn, false);

        // This is checked before extraction so that a missing raster reports its raster id and
        // table in the -13463 message.
        if (jgGeoRaster.getMetadataObject() == null)
          throw(new GeoRasterException("-13463;" +
            "No georaster object was found at rasterid = " +
            jgGeoRaster.getRasterId() + ", RDT = " +
            jgGeoRaster.getRasterDataTable() + "."));

        // Extract the requested image subset
        RenderedImage image = getImageWithSubset(subset, jgGeoRaster, conn);

        // If user needs a World File
        if (wldfMod != null && wldfDir != null)
        {
          // Only "WORLDFILE" (in any case) requests a world file. Any other non-null wldfMod gives
          // -13484 before the image is written.
          if (wldfMod.toUpperCase().compareTo("WORLDFILE") == 0)
          {
            // world file extension: first and last letter of the format plus 'w'
            String fmt = format.toLowerCase();
            // The extension is '.' plus the first and last letters of the format plus 'w': "TIFF"
            // gives ".tfw", "JPEG" gives ".jgw" and "PNG" gives ".pgw". wldfDir holds the path and
            // base name, and the extension is appended to it.
            fmt = "." + fmt.substring(0,1) + fmt.substring(fmt.length()-1) + "w";

            jgsSRS = jgGeoRaster.getMetadataObject().getSRS();

            if (jgsSRS == null)
              throw new GeoRasterException("-13463;No world file data found for export.");

            double[] wldFile = jgsSRS.calcSRS(
              jgGeoRaster.getExptStartPixY(), 
              jgGeoRaster.getExptStartPixX());
 
            BufferedWriter pw;

            wldfDir += fmt;
            File f1 = new File(wldfDir);
            // FileWriter creates the file or overwrites an existing one.
            pw = new BufferedWriter(new FileWriter(f1));
            // create the contents
            pw.write(calcFormat(wldFile[0], df)); pw.newLine();
            pw.write(calcFormat(wldFile[1], df)); pw.newLine();
            pw.write(calcFormat(wldFile[2], df)); pw.newLine();
            pw.write(calcFormat(wldFile[3], df)); pw.newLine();
            pw.write(calcFormat(wldFile[4], df)); pw.newLine();
            pw.write(calcFormat(wldFile[5], df));
            // write the world file to disk
            pw.flush();
            pw.close();
            pw = null;
          }
          else
          {
            throw new GeoRasterException("-13484;");
          }
        }

        // The world file is written before the image, so a failure in exportToFile leaves the
        // world file on disk.
        exportToFile(format, image, outFileName);
      }
      catch (OutOfMemoryError e) 
      {
        // This follows the same handling as the import path: -13483 inside the database, otherwise
        // a message and exit with status 0.
        if (serverside) 
        {
          throw(new GeoRasterException("-13483;"));
        }
        else
        {
          System.out.println("Insufficient memory for the specified GeoRaster data.");
          System.exit(0);
        }
      }
    }
    catch (Exception e)
    {
      // Inside the database the exception is rethrown unchanged for the public wrapper to turn
      // into a status string; on the client the process prints a message and exits with status 0.
      if (serverside) 
      {
        throw(e); // Throw exception back to caller
      }
      else
      {
        if (e.getClass().getName().trim().endsWith("GeoRasterException"))
        {
          String errStr = e.getMessage();
          errStr = errStr.substring(0, errStr.length() - 1);
          System.out.println("Error occurred. Please refer to oracle error code ORA" 
            + errStr);
          System.exit(0);
        }
        else
        {
          System.out.println(e.getClass().getName() + ": " + e.getMessage());
          System.exit(0);
        }
      }
    }
    catch(java.lang.Error e)
    {
      if(serverside)
      {
        throw(new GeoRasterException("-13463;" + e.getMessage()));
      }
      else
      {
        System.out.println(e.getClass().getName() + ": " + e.getMessage());
        System.exit(0);
      }

    }
    finally
    {
      jgsSRS = null;
    }
  }

  /**
   * Exports a subset of the GeoRaster object in the database to an image
   * file, without a world file.
   *
   * @param format      name of the format desired for the image
   * @param outFileName name of the destination file
   * @param subset      String specifying export parameters, see the spatial 
   *                    User's Guide and Reference
   * @param geoObj      GeoRaster object from which the image will be extracted
   * @param conn        database connection
   */
  public static void exportFromDB(
    String format,
    String outFileName,
    String subset, 
    STRUCT geoObj,
    Connection conn)
    throws SQLException, IOException, GeoRasterException, Exception
  {
    exportFromDB(format, outFileName, null, null, subset, geoObj, conn);
  }

  /**
   * Returns a Graphics context for drawing into the given image.
   *
   * @param theImage the image to draw into
   */
  public static Graphics exportToJava2D(Image theImage)
  {
    // To paint graphics in the image buffer, call Graphics.drawRect()
    // and Graphics.drawString()
    // The Graphics comes from Image.getGraphics(), which only off-screen images support. Drawing
    // through it changes theImage itself.
    return theImage.getGraphics();
  }

  /**
   * Encodes an image into a blob
   *
   * @param image  Image object to be encoded into the blob
   * @param conn   database connection
   * @param output BLOB object which will hold the encoded image
   * @param format The image type
   */
  public static BLOB exportToBlob(
    RenderedImage image,
    OracleConnection conn,
    BLOB output, 
    String format) 
    throws IOException, SQLException, GeoRasterException
  {
    return BLOBWriter.encodeImage(image, conn, output, format);
  }

  /**
   * Writes an image to an external file.  Supported formats are TIFF, JPEG,
   * BMP and PNG.
   *
   * @param format       type of image to export
   * @param jaiOutput    renderedImage containing data from the geoObj STRUCT
   * @param fileName     the location in which the image should be saved
   */
  public static void exportToFile(
    String format, 
    RenderedImage jaiOutput, 
    String fileName)
    throws IOException, GeoRasterException
  {
    // Formats match by prefix after upper-casing, so "tiff" selects TIFF. GIF and WBMP are
    // rejected with -13484, just like unknown names.
    format = format.toUpperCase();

    if (format.startsWith("TIFF"))
    {
      // Only the writer's constructor is invoked; the instance is not kept.
      new TIFFWriter(jaiOutput, fileName);
    }
    else if (format.startsWith("JPEG"))
    {
      new JPEGWriter(fileName, jaiOutput, 1.0f);
    }
    else if (format.startsWith("GIF"))
    {
      // not supported
      throw (new GeoRasterException("-13484;"));
    }
    else if (format.startsWith("BMP"))
    {
      new BMPWriter(jaiOutput, fileName);
    }
    else if (format.startsWith("WBMP"))
    {
      // not supported
      throw (new GeoRasterException("-13484;"));
    }
    else if (format.startsWith("PNG"))
    {
      new PNGWriter(jaiOutput, fileName);
    }
    else
    {
      throw(new GeoRasterException("-13484;"));
    }
  }

  // Utility function to print out Raster information.  Necessary during 
  // attempts to debug JAI issues
  public static void printImage(RenderedOp image_jai)
  {
    System.out.println("  ParameterBlock: " + 
      image_jai.getParameterBlock().toString());

    System.out.println("\nImage Metadata are as follows: ");

    if (image_jai.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE)
      System.out.println("  cell data is buffered as type BYTE");
    else
      System.out.println("  cell data is NOT buffered into type BYTE");

    System.out.println("  Image row number:  " + image_jai.getHeight());
    System.out.println("  Image col number:  " + image_jai.getWidth());
    System.out.println("  MinX:  " + image_jai.getMinX());
    System.out.println("  MinY:  " + image_jai.getMinY());
    System.out.println("  MaxX:  " + image_jai.getMaxX());
    System.out.println("  MaxY:  " + image_jai.getMaxY());

    final int numXTiles = image_jai.getNumXTiles();
    final int numYTiles = image_jai.getNumYTiles();

    System.out.println("  X Tile Num:  " + numXTiles);
    System.out.println("  Y Tile Num:  " + numYTiles);
    System.out.println("  Tile width:  " + image_jai.getTileWidth());
    System.out.println("  Tile height:  " + image_jai.getTileHeight());

    final SampleModel sampleModel = image_jai.getSampleModel();
    final ColorModel colorModel = image_jai.getColorModel();

    // print the image sample and color model
    int numBand = image_jai.getNumBands();

    System.out.println("  Image SampleModel: " + sampleModel.toString());
    System.out.println("          DataType: " + sampleModel.getDataType());
    System.out.println("          Height: " + sampleModel.getHeight());
    System.out.println("          Width: " + sampleModel.getWidth());
    System.out.println("          NumBand: " + sampleModel.getNumBands());
    System.out.println("  ColorModel: " + colorModel.toString());
    System.out.println("  number of bands: " + numBand);

    //print information of a tile 
    System.out.println("\nTest of a tile:");

    // Only tile (0,0) is inspected. The samples below read pixel (1,5), so that tile must be at
    // least 2 pixels wide and 6 high.
    Raster tile = image_jai.getTile(0, 0);

    System.out.println("  Raster Info:" + tile.toString());
    System.out.println("  Tile SampleModel: " + tile.getSampleModel().toString());
    System.out.println("          DataType: " + tile.getSampleModel().getDataType());
    System.out.println("          Height: " + tile.getSampleModel().getHeight());
    System.out.println("          Width: " + tile.getSampleModel().getWidth());
    System.out.println("          NumBand: " + tile.getSampleModel().getNumBands());
    System.out.println("  X translate: " + tile.getSampleModelTranslateX());
    System.out.println("  Y translate: " + tile.getSampleModelTranslateY());
    System.out.println("  MinX:  " + tile.getMinX());
    System.out.println("  MinY:  " + tile.getMinY());
    System.out.println("  Bounding Rect:  " + tile.getBounds());

    // Images with three or more bands print samples from bands 0 to 2, single-band images print
    // band 0, and two-band images print no samples.
    if (numBand >= 3) 
    {
      System.out.println(tile.getSample(1, 5, 0));
      System.out.println(tile.getSample(1, 5, 1));
      System.out.println(tile.getSample(1, 5, 2));
    }

    if (numBand == 1)
      System.out.println(tile.getSample(1, 5, 0));

    tile = null;
  }
  // ------------------------------ End Export ------------------------------
}
