/*
 * Builds a raster-to-ground georeference from a six-line world file, read from a Reader, a file or
 * a database CLOB, and turns it back into six affine parameters. The create methods parse the
 * lines and pass them to convertWorldFile. convertWorldFile inverts the world-file equations into
 * the constant, x and y coefficients at indexes 4 to 6 of columnNumerator and rowNumerator, and
 * marks the object referenced. calcSRS first calls isAffineTrans, which rejects any state that is
 * not a referenced, invertible affine model, then inverts those coefficients again. Errors are
 * raised as GeoRasterException messages that begin with a numeric code.
 */
package oracle.spatial.georaster;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Vector;

import oracle.spatial.util.Logger;
import oracle.sql.CLOB;

public class JGeoRasterSRS
{
  private static Logger log =
    Logger.getLogger("oracle.spatial.georaster.JGeoRasterSRS");
  /**
   * Set true only by convertWorldFile; calcSRS fails through isAffineTrans while it is false.
   */
  boolean isReferenced = false;  
  /**
   * Set to 1 by convertWorldFile only when the world file has no rotation terms and opposite-sign
   * pixel sizes of equal magnitude.
   */
  int isRectified = 0;  
  int isOrthoRectified = 0;  
  String description;            
  int SRID = 0;  
  int verticalSRID = 0;  
  String modelDimensionDescription;  
  boolean  hasResolutions = false;  
  double xResolution;
  double yResolution;
  double zResolution;
  double tolerance;
  String modelCoordinateLocation = "CENTER";  
  String modelType;  
  /**
   * isAffineTrans requires these offsets to stay 0 and the scales below to stay 1, because calcSRS
   * ignores them; nothing in this class changes them.
   */
  double rowOff = 0, columnOff = 0, xOff = 0, yOff = 0, zOff = 0 ; 
  double rowScale = 1, columnScale = 1, xScale = 1, yScale = 1, zScale = 1; 
  double rowRMS = 0, columnRMS = 0, totalRMS = 0 ;
  /**
   * Each numerator holds four Integers followed by three Doubles; calcSRS reads index 4 as the
   * constant, 5 as the x coefficient and 6 as the y coefficient.
   */
  Vector rowNumerator = new Vector();
  /**
   * Denominators keep the Double 1.0 at index 4, which isAffineTrans checks so each ratio reduces
   * to its numerator.
   */
  Vector rowDenominator;
  Vector columnNumerator;
  Vector columnDenominator;
  
  /**
   * Starts both numerators with all-zero coefficients, so a fresh object fails isAffineTrans until
   * convertWorldFile fills indexes 4 to 6 and sets isReferenced.
   */
  public JGeoRasterSRS()
  {
    rowNumerator.addElement (new Integer(1));
    rowNumerator.addElement (new Integer(2));
    rowNumerator.addElement (new Integer(1));
    rowNumerator.addElement (new Integer(3));
    rowNumerator.addElement (new Double(0.0));
    rowNumerator.addElement (new Double(0.0));
    rowNumerator.addElement (new Double(0.0));

    rowDenominator = new Vector();
    rowDenominator.addElement (new Integer(1));
    rowDenominator.addElement (new Integer(0));
    rowDenominator.addElement (new Integer(0));
    rowDenominator.addElement (new Integer(1));
    rowDenominator.addElement (new Double(1.0));

    columnNumerator = new Vector();
    columnNumerator.addElement (new Integer(1));
    columnNumerator.addElement (new Integer(2));
    columnNumerator.addElement (new Integer(1));
    columnNumerator.addElement (new Integer(3));
    columnNumerator.addElement (new Double(0.0));
    columnNumerator.addElement (new Double(0.0));
    columnNumerator.addElement (new Double(0.0));

    columnDenominator = new Vector();
    columnDenominator.addElement (new Integer(1));
    columnDenominator.addElement (new Integer(0));
    columnDenominator.addElement (new Integer(0));
    columnDenominator.addElement (new Integer(1));
    columnDenominator.addElement (new Double(1.0));
  } 
  
  /**
    * Check whether the SRS information is present and legal
   */
  public void isAffineTrans()
    throws GeoRasterException
  {
    if (!(rowOff == 0 && columnOff == 0 && xOff == 0 && yOff == 0 && zOff == 0 &&
        rowScale == 1 && columnScale == 1 && xScale == 1 && yScale == 1 &&
        zScale == 1))
       throw new GeoRasterException("-13459;");
       
    if (!isReferenced) 
      throw new GeoRasterException("-13459;");
    
    // The elementAt casts assume Doubles at index 4; any other constant term is rejected.
    if ( ((Double)rowDenominator.elementAt(4)).doubleValue() != 1 ||
         ((Double)columnDenominator.elementAt(4)).doubleValue() != 1) 
      throw new GeoRasterException("-13459;");
     
    if (rowNumerator.size() != 7 ||  columnNumerator.size() != 7) 
      throw new GeoRasterException("-13459;");
    
    // rowX*colY - rowY*colX is the determinant of the linear part; when it is zero the mapping has
    // no inverse for calcSRS to compute.
    if (((Double)rowNumerator.elementAt(5)).doubleValue() * 
        ((Double)columnNumerator.elementAt(6)).doubleValue()
        - ((Double)rowNumerator.elementAt(6)).doubleValue() *
        ((Double)columnNumerator.elementAt(5)).doubleValue() 
        == 0.0) 
      throw new GeoRasterException("-13459;");
  }
  
  /**
   * Creates the JGeoRasterSRS from the java.io.Reader 
   */
  public static JGeoRasterSRS create(Reader reader) throws Exception
  {
    JGeoRasterSRS jsrs = new JGeoRasterSRS();
    BufferedReader bufReader;
    
    try
    {        
      bufReader = new BufferedReader(reader);
       
      // The six lines are taken in order as xsize, xdiff1, ydiff1, ysize, xcoord0 and ycoord0. A
      // missing line makes trim throw NullPointerException, and a non-number throws
      // NumberFormatException; the catch below handles both.
      double xsize   = new Double(bufReader.readLine().trim()).doubleValue();
      double xdiff1  = new Double(bufReader.readLine().trim()).doubleValue();
      double ydiff1  = new Double(bufReader.readLine().trim()).doubleValue();
      double ysize   = new Double(bufReader.readLine().trim()).doubleValue();
      double xcoord0 = new Double(bufReader.readLine().trim()).doubleValue();
      double ycoord0 = new Double(bufReader.readLine().trim()).doubleValue();
    
      // The arguments are reordered to match convertWorldFile's parameter list.
      jsrs.convertWorldFile(xsize, ydiff1, xcoord0, xdiff1, ysize, ycoord0);
    }
    catch(Exception e)
    {
      // Any parse or conversion failure closes the caller's reader and rethrows the original
      // exception.
      System.out.println("IOException: the specified world file is incorrect");
      reader.close();
      throw e;
    }
    // This also closes the wrapped reader; the catch above closes it when parsing failed.
    bufReader.close();
    return jsrs;
  } 
     
  public static JGeoRasterSRS create(String header, CLOB clob) 
         throws SQLException, Exception
  {
    JGeoRasterSRS jsrs = null;
    
    // Matching is case-insensitive and prefix-only; any other header prints a message and returns
    // null instead of throwing.
    if (header.toUpperCase().startsWith("WORLDFILE"))
    {
      jsrs = create(clob.getCharacterStream());
    }
    else
    {
      System.out.println("IOException: the geo-header format is not supported");
    }
    return jsrs;
  }
  
  /**
   * Calculates affine transformation parameters from the SRS coefficients
   */

  public double[] calcSRS(int nRasterRows, int nRasterCols) 
         throws GeoRasterException
  {
    // Throws before any arithmetic when the model is not a referenced, invertible affine fit.
    isAffineTrans();

    double[] affineTrans = new double[6];
    
    try
    {
      // The column and row counts are subtracted from the constant terms, which shifts the
      // returned offsets; with zero counts the result is the exact inverse.
      double colConst = ((Double)columnNumerator.elementAt(4)).doubleValue() -
                  nRasterCols;
      double colX = ((Double)columnNumerator.elementAt(5)).doubleValue();
      double colY = ((Double)columnNumerator.elementAt(6)).doubleValue();

      double rowConst = ((Double)rowNumerator.elementAt(4)).doubleValue() -
                  nRasterRows;
      double rowX = ((Double)rowNumerator.elementAt(5)).doubleValue();
      double rowY = ((Double)rowNumerator.elementAt(6)).doubleValue();
      
      double byVal, bxVal, ayVal, axVal, offset0, offset1;
      
      // Example: world file 10, 0, 0, -10, 500, 1000 gives column = -50 + 0.1x and row = 100 -
      // 0.1y. With zero counts, byVal = -0.1/0.01 = -10, bxVal = 0, ayVal = 0, axVal = 1/0.1 = 10,
      // offset0 = (-50*-0.1*100)/1 = 500 and offset1 = -100/-0.1 = 1000.
      if (rowX * colY != colX * rowY)
        byVal = -colX / (rowX * colY - colX * rowY);
      else 
        byVal = 0.0D;
      
      // Because isAffineTrans guarantees a nonzero determinant, each else branch below divides by
      // a coefficient that the determinant forces to be nonzero on that path.
      if (colY != 0.0D) 
        bxVal = (1.0D - rowY * byVal) / colY;
      else
        bxVal = -rowX * byVal / colX;

      if (rowX != 0.0D) 
        ayVal = (1.0D - rowY * byVal) / rowX;
      else
        ayVal = -colY * byVal / colX;

      if (colX != 0.0D && byVal != 0.0D) 
        axVal = 1.0D / colX + ayVal * bxVal / byVal;
      else
        axVal = -rowY * ayVal / colY;

      offset0 = (colConst * rowY * (-axVal * byVal + ayVal * bxVal) - ayVal * rowConst) / 
            (rowY * byVal + ayVal * rowX);
      
      if (rowY != 0.0D)
        offset1 = -(rowX * offset0 + rowConst) / rowY;
      else
        offset1 = -(colX * offset0 + colConst) / colY;

      // The values come out in the same order as the world-file lines, so with zero counts x =
      // [0]*column + [2]*row + [4] and y = [1]*column + [3]*row + [5].
      affineTrans[0] = axVal; 
      affineTrans[1] = bxVal; 
      affineTrans[2] = ayVal;
      affineTrans[3] = byVal; 
      affineTrans[4] = offset0; 
      affineTrans[5] = offset1;
    }
    catch(Exception e)
    {
      // A NullPointerException raised in the arithmetic is reported as -13464, no referencing
      // information.
      if (e.getClass().getName().startsWith("java.lang.NullPointerException"))
        throw new GeoRasterException("-13464;The GeoRaster object has no referencing information to export.") ;
    }
    return affineTrans;
  } 
    
  /**
    * Creates the JGeoRasterSRS from the fileName 
    */
  public static JGeoRasterSRS create(String header, String fileName) 
         throws Exception
  {
    JGeoRasterSRS jsrs = null;
    
    // The same header rule applies as in the CLOB overload; a FileNotFoundException from opening
    // the file propagates to the caller.
    if (header.toUpperCase().startsWith("WORLDFILE"))
    {
      FileReader reader = new FileReader(fileName);
      jsrs = create(reader);
      reader.close();
    }
    else
    {
      System.out.println("IOException: the geo-header format is not supported");
    }
    return jsrs;
  }
    
  private void convertWorldFile( double xsize, double ydiff1, double xcoord0, double xdiff1, double ysize, double ycoord0)
    throws GeoRasterException
  {
    double det;
    
    // det is the determinant of the pixel-size and rotation terms; when it is zero the mapping
    // cannot be inverted, so the state is dumped and -13459 is thrown.
    if ((det = xsize * ysize - ydiff1 * xdiff1) == 0.0D)
    {
      print();
      System.out.println("The specified World File has incorrect parameters");
      throw new GeoRasterException("-13459;The specified World File has incorrect parameters");
    }

    // These six values invert x = xsize*column + ydiff1*row + xcoord0 and y = xdiff1*column +
    // ysize*row + ycoord0 into column and row as functions of x and y.
    columnNumerator.setElementAt(new Double((-(xcoord0 * ysize - ydiff1 * ycoord0)) / det), 4);
    columnNumerator.setElementAt(new Double(ysize / det), 5);
    columnNumerator.setElementAt(new Double((-ydiff1) / det), 6);
    rowNumerator.setElementAt(new Double((xcoord0 * xdiff1 - xsize * ycoord0) / det), 4);
    rowNumerator.setElementAt(new Double((-xdiff1) / det), 5);
    rowNumerator.setElementAt(new Double(xsize / det), 6);
    modelType = "FunctionalFitting";
    isReferenced = true;

    // For example, sizes 10 and -10 with zero rotation pass; otherwise the method returns with
    // isRectified 0 and no resolutions set.
    if ( ydiff1 != 0.0D || xdiff1 != 0.0D || xsize != -ysize)
      return;
    isRectified = 1;

    // The magnitude of the pixel size is used for both axes.
    if (xsize >= 0.0D)
    {
      xResolution = xsize;
      yResolution = xsize;
    }
    else
    {
      xResolution = -xsize;
      yResolution = -xsize;
    }
  }

  /**
   * Dumps every field to standard output; called only when convertWorldFile rejects its input.
   */
  private void print()
  {
    System.out.println("\n===================  the SRS object  ====================== ");
    System.out.println("SRS isRefernced = "             + isReferenced);
    System.out.println("SRS isRectified = "             + isRectified);
    System.out.println("SRS isOrthoRectified = "        + isOrthoRectified);
    System.out.println("SRS description = "             + description);
    System.out.println("SRS SRID = "                    + SRID);
    System.out.println("SRS verticalSRID = "            + verticalSRID);
    System.out.println("SRS modelDimensionDescription = "+ modelDimensionDescription);
    System.out.println("SRS xResolution = "             + xResolution);
    System.out.println("SRS yResolution = "             + yResolution);
    System.out.println("SRS zResolution = "             + zResolution);
    System.out.println("SRS tolerance = "               + tolerance);
    System.out.println("SRS modelCoordinateLocation = " + modelCoordinateLocation);
    System.out.println("SRS modelType = "               + modelType);
    System.out.println("SRS rowOff = "                  + rowOff);
    System.out.println("SRS columnOff = "               + columnOff);
    System.out.println("SRS xOff = "                    + xOff);
    System.out.println("SRS yOff = "                    + yOff);
    System.out.println("SRS rowScale = "                + rowScale);
    System.out.println("SRS columnScale = "             + columnScale);
    System.out.println("SRS xScale = "                  + xScale);
    System.out.println("SRS yScale = "                  + yScale);
    System.out.println("SRS zScale = "                  + zScale);
    System.out.println("SRS rowRMS = "                  + rowRMS);
    System.out.println("SRS columnRMS = "               + columnRMS);
    System.out.println("SRS totalRMS = "                + totalRMS);
    System.out.println("SRS rowNumerator = "            + rowNumerator.toString());
    System.out.println("SRS rowDenominator = "          + rowDenominator.toString());
    System.out.println("SRS columnNumerator = "         + columnNumerator.toString());
    System.out.println("SRS columnDenominator = "       + columnDenominator.toString());
    System.out.println("==============end of the SRS object ========================");

  } 
}
