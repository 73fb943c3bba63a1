package oracle.spatial.georaster;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The raster part of a GeoRaster object's metadata: dimensions, cell depth, blocking, pyramid
 * and spatial reference.
 */
public class JGeoRasterMeta
{
  // "c0 cx cy" of row = c0 + cx * x + cy * y and of the column likewise; "" when not referenced
  public String rowNumerator = "";
  public String columnNumerator = "";

  Document doc;
  String cellDepth;
  int rows, columns, bands, ultRow, ultCol;
  int rowBlockSize, columnBlockSize, bandBlockSize;
  int totalRowBlocks, totalColumnBlocks, totalBandBlocks, maxLevel;
  boolean isRectified;

  /**
   * Reads the metadata document; null when it holds no rasterInfo.
   */
  static JGeoRasterMeta parse(Document doc)
  {
    Element root = doc.getDocumentElement();
    if (root.getElementsByTagName("rasterInfo").getLength() == 0)
      return null;

    JGeoRasterMeta meta = new JGeoRasterMeta();
    meta.doc = doc;
    meta.cellDepth = text(root, "cellDepth");
    NodeList dims = root.getElementsByTagName("dimensionSize");
    for (int i = 0; i < dims.getLength(); i++)
    {
      Element dim = (Element) dims.item(i);
      int size = Integer.parseInt(text(dim, "size"));
      if (dim.getAttribute("type").equals("ROW"))
        meta.rows = size;
      else if (dim.getAttribute("type").equals("COLUMN"))
        meta.columns = size;
      else
        meta.bands = size;
    }
    meta.ultRow = number(root, "row");
    meta.ultCol = number(root, "column");
    meta.rowBlockSize = number(root, "rowBlockSize");
    meta.columnBlockSize = number(root, "columnBlockSize");
    meta.bandBlockSize = number(root, "bandBlockSize");
    meta.totalRowBlocks = number(root, "totalRowBlocks");
    meta.totalColumnBlocks = number(root, "totalColumnBlocks");
    meta.totalBandBlocks = number(root, "totalBandBlocks");
    meta.maxLevel = number(root, "maxLevel");
    if ("true".equals(text(root, "isReferenced")))
    {
      meta.isRectified = "true".equals(text(root, "isRectified"));
      meta.rowNumerator = text(root, "rowNumerator").trim();
      meta.columnNumerator = text(root, "columnNumerator").trim();
    }
    return meta;
  }

  static String text(Element parent, String tag)
  {
    NodeList nodes = parent.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
  }

  private static int number(Element parent, String tag)
  {
    return Integer.parseInt(text(parent, tag).trim());
  }

  private static double[] coefficients(String numerator)
  {
    StringTokenizer st = new StringTokenizer(numerator);
    double[] c = new double[3];
    for (int i = 0; i < 3; i++)
      c[i] = Double.parseDouble(st.nextToken());
    return c;
  }

  /**
   * The spatial reference as a JGeoRasterSRS, or null when the raster is not referenced.
   */
  public JGeoRasterSRS getSRS()
  {
    if (rowNumerator.length() == 0)
      return null;

    JGeoRasterSRS srs = new JGeoRasterSRS();
    srs.isReferenced = true;
    srs.isRectified = isRectified ? 1 : 0;
    srs.modelType = "FunctionalFitting";
    setCoefficients(srs.rowNumerator, coefficients(rowNumerator));
    setCoefficients(srs.columnNumerator, coefficients(columnNumerator));
    return srs;
  }

  private static void setCoefficients(Vector numerator, double[] c)
  {
    for (int i = 0; i < 3; i++)
      numerator.setElementAt(new Double(c[i]), 4 + i);
  }

  public int getULTRow()
  {
    return ultRow;
  }

  public int getULTCol()
  {
    return ultCol;
  }

  /**
   * Ground x of the level-0 cell (col, row): the two numerators solved for x and y.
   */
  public double getX(int col, int row)
  {
    double[] r = coefficients(rowNumerator), c = coefficients(columnNumerator);
    return ((col - c[0]) * r[2] - c[2] * (row - r[0])) / (c[1] * r[2] - c[2] * r[1]);
  }

  public double getY(int col, int row)
  {
    double[] r = coefficients(rowNumerator), c = coefficients(columnNumerator);
    return (c[1] * (row - r[0]) - r[1] * (col - c[0])) / (c[1] * r[2] - c[2] * r[1]);
  }

  /**
   * The whole metadata document.
   */
  public Document getDocument()
  {
    return doc;
  }
}
