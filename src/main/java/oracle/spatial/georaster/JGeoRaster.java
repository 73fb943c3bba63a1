/*
 * Reads a GeoRaster STRUCT and keeps its attribute array, its metadata XML parsed into a DOM
 * (attribute 4), and a JGeoRasterMeta read from that DOM. store writes an image into the raster
 * data table as fixed-size blocks for each pyramid level, rebuilds rasterInfo and
 * spatialReferenceInfo in the DOM, re-parses meta, and returns a new STRUCT holding the rewritten
 * XML. getRasterImage uses meta's sizes and blocking to read back only the blocks that overlap a
 * window. The blocking setters affect store only; setViewerUse and the default band setters affect
 * getRasterImage only. Attribute 2 is the RDT name and attribute 3 is the raster id.
 */
package oracle.spatial.georaster;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.imageio.ImageTypeSpecifier;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;

import oracle.sql.STRUCT;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A GeoRaster object: its attributes and metadata, and its cells, kept in blocks in its raster
 * data table (RDT). A block holds its cells band after band, row after row, big-endian, and has
 * the full block size at every pyramid level.
 */
public class JGeoRaster
{
  // cell depths by java.awt.image.DataBuffer type
  private final static String[] cellDepths =
    { "8BIT_U", "16BIT_U", "16BIT_S", "32BIT_S", "32BIT_REAL", "64BIT_REAL" };
  /**
   * Parallel to cellDepths and cellBytes: one index, the depth index, selects the cell depth name,
   * the DataBuffer type and the bytes per cell.
   */
  private final static int[] dataTypes =
    { DataBuffer.TYPE_BYTE, DataBuffer.TYPE_USHORT, DataBuffer.TYPE_SHORT, DataBuffer.TYPE_INT,
      DataBuffer.TYPE_FLOAT, DataBuffer.TYPE_DOUBLE };
  private final static int[] cellBytes = { 1, 2, 2, 4, 4, 8 };

  /**
   * typeName and attributes are reused by store to build the returned STRUCT; meta is null while
   * doc has no rasterInfo.
   */
  private String typeName;
  private Object[] attributes;
  private Document doc;
  private JGeoRasterMeta meta;

  // set by the import's storage parameters; -1 is the whole dimension
  private int blockSizeX = -1, blockSizeY = -1, blockSizeB = -1;
  /**
   * Only when true do the blockSize fields apply in store; otherwise each block spans the whole of
   * each dimension.
   */
  private boolean mustBlock = false;

  private int exptStartPixX, exptStartPixY;
  /**
   * When true, getRasterImage returns three bands chosen by the default red, green and blue
   * numbers instead of every band.
   */
  private boolean viewerUse = false;
  private int defaultRed = 1, defaultGreen = 2, defaultBlue = 3;

  public static JGeoRaster load(STRUCT geor) throws Exception
  {
    return load(geor, null, false);
  }

  /**
   * Reads the object's attributes and metadata. An import target may hold no raster yet, as may
   * any object: getMetadataObject() is null for it.
   */
  public static JGeoRaster load(STRUCT geor, Connection conn, boolean importTarget)
    throws Exception
  {
    JGeoRaster jg = new JGeoRaster();
    jg.typeName = geor.getSQLTypeName();
    // The clone is a separate array, so store's assignment to attributes[4] does not touch the
    // array that getAttributes returned.
    jg.attributes = (Object[]) geor.getAttributes().clone();
    jg.doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
      new InputSource(new StringReader((String) jg.attributes[4])));
    jg.meta = JGeoRasterMeta.parse(jg.doc);
    return jg;
  }

  /**
   * Validates the metadata against the schema of the elements this project reads and writes.
   */
  public void checkXSchema(Connection conn) throws Exception
  {
    try
    {
      SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
        .newSchema(JGeoRaster.class.getResource("georasterMetadata.xsd"))
        .newValidator().validate(new DOMSource(doc));
    }
    catch (SAXException e)
    {
      // Any schema violation is rethrown with the error code -13454 in front.
      throw new GeoRasterException("-13454;Invalid GeoRaster metadata: " + e.getMessage());
    }
  }

  /**
   * Maps a DataBuffer type to the depth index, e.g. TYPE_USHORT gives 1: "16BIT_U", 2 bytes per
   * cell; a type not in the table throws -13484.
   */
  private static int depthIndex(int dataType) throws GeoRasterException
  {
    for (int i = 0; i < dataTypes.length; i++)
      if (dataTypes[i] == dataType)
        return i;
    throw new GeoRasterException("-13484;");
  }

  /**
   * Creates the element in the parent's document, or in parent itself when it is the Document,
   * sets its text only when text is non-null, and appends it as the last child.
   */
  private static Element add(Node parent, String name, Object text)
  {
    Element e = ((parent instanceof Document) ? (Document) parent : parent.getOwnerDocument())
      .createElement(name);
    if (text != null)
      e.setTextContent(String.valueOf(text));
    parent.appendChild(e);
    return e;
  }

  /**
   * Joins elements 4 to 6 with spaces, the same positions JGeoRasterMeta.setCoefficients fills and
   * the three tokens its coefficients reads back.
   */
  private static String coefficients(Vector numerator)
  {
    return numerator.elementAt(4) + " " + numerator.elementAt(5) + " " + numerator.elementAt(6);
  }

  /**
   * Replaces the raster's blocks in its RDT with the image's, level 0 and then every pyramid
   * level up to the first that fits in one block, and returns the object with the new metadata.
   */
  public STRUCT store(Connection conn, RenderedImage image, JGeoRasterSRS srs) throws Exception
  {
    Raster data = image.getData();
    int rows = image.getHeight(), cols = image.getWidth(), bands = data.getNumBands();
    int type = data.getSampleModel().getDataType();
    int depth = depthIndex(type);
    // For example, with 1000 rows, rbs is 256 only when mustBlock is true and blockSizeY is 256;
    // otherwise it is 1000, so a single block covers every row.
    int rbs = (!mustBlock || blockSizeY == -1) ? rows : blockSizeY;
    int cbs = (!mustBlock || blockSizeX == -1) ? cols : blockSizeX;
    int bbs = (!mustBlock || blockSizeB == -1) ? bands : blockSizeB;

    // Removes every block of this raster id first, so no blocks of the old raster's levels remain.
    PreparedStatement stmt = conn.prepareStatement(
      "delete from " + getRasterDataTable() + " where rasterid = ?");
    stmt.setInt(1, getRasterId());
    stmt.executeUpdate();
    stmt.close();

    stmt = conn.prepareStatement("insert into " + getRasterDataTable() +
      " (rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, rasterblock)" +
      " values (?, ?, ?, ?, ?, ?)");
    int level = 0, levelRows = rows, levelCols = cols;
    while (true)
    {
      for (int bb = 0; bb * bbs < bands; bb++)
        for (int rb = 0; rb * rbs < levelRows; rb++)
          for (int cb = 0; cb * cbs < levelCols; cb++)
          {
            // Every block has the full size, edge blocks included; the cells beyond the level's
            // bands, rows or columns are written as zeros. ByteBuffer is big-endian by default.
            ByteBuffer block = ByteBuffer.allocate(bbs * rbs * cbs * cellBytes[depth]);
            for (int b = bb * bbs; b < bb * bbs + bbs; b++)
              for (int r = rb * rbs; r < rb * rbs + rbs; r++)
                for (int c = cb * cbs; c < cb * cbs + cbs; c++)
                {
                  // Cell (c, r) of level L takes level-0 cell (c << L, r << L), e.g. column 3 of
                  // level 2 reads source column 12: the cells are subsampled, not averaged.
                  double v = (b < bands && r < levelRows && c < levelCols)
                    ? data.getSampleDouble(data.getMinX() + (c << level),
                                           data.getMinY() + (r << level), b) : 0;
                  // USHORT and SHORT both go through putShort; (short)(int) keeps the low 16 bits,
                  // so 65535 is stored as 0xFFFF and getRasterImage's & 0xFFFF reads it back as
                  // 65535.
                  if (type == DataBuffer.TYPE_BYTE) block.put((byte) v);
                  else if (type == DataBuffer.TYPE_FLOAT) block.putFloat((float) v);
                  else if (type == DataBuffer.TYPE_DOUBLE) block.putDouble(v);
                  else if (type == DataBuffer.TYPE_INT) block.putInt((int) v);
                  else block.putShort((short) (int) v);
                }
            stmt.setInt(1, getRasterId());
            stmt.setInt(2, level);
            stmt.setInt(3, bb);
            stmt.setInt(4, rb);
            stmt.setInt(5, cb);
            stmt.setBytes(6, block.array());
            stmt.addBatch();
          }
      // One batch per level, sent before the stopping check.
      stmt.executeBatch();
      // Stops at the first level that fits in one row block and one column block, e.g. 1000 x 1000
      // with 256-cell blocks: 1000, 500, then 250, so maxLevel is 2; without blocking, level 0
      // already fits.
      if (levelRows <= rbs && levelCols <= cbs)
        break;
      level++;
      // Level sizes come from level 0 by shifting, e.g. 1000 >> 3 = 125, and match
      // getRasterImage's clamping.
      levelRows = rows >> level;
      levelCols = cols >> level;
    }
    stmt.close();

    Element root = doc.getDocumentElement();
    // next is read before removeChild, which detaches n, so the walk does not lose its place.
    for (Node n = root.getFirstChild(), next; n != null; n = next)
    {
      next = n.getNextSibling();
      if (n.getNodeName().equals("rasterInfo") || n.getNodeName().equals("spatialReferenceInfo"))
        root.removeChild(n);
    }
    // The rebuilt elements are appended as the last children of the root, after whatever else the
    // document holds.
    Element rasterInfo = add(root, "rasterInfo", null);
    add(rasterInfo, "cellDepth", cellDepths[depth]);
    String[] dimTypes = { "ROW", "COLUMN", "BAND" };
    int[] sizes = { rows, cols, bands };
    for (int i = 0; i < 3; i++)
    {
      Element dim = add(rasterInfo, "dimensionSize", null);
      dim.setAttribute("type", dimTypes[i]);
      add(dim, "size", new Integer(sizes[i]));
    }
    Element ult = add(rasterInfo, "ULTCoordinate", null);
    add(ult, "row", "0");
    add(ult, "column", "0");
    Element blocking = add(rasterInfo, "blocking", null);
    add(blocking, "rowBlockSize", new Integer(rbs));
    add(blocking, "columnBlockSize", new Integer(cbs));
    add(blocking, "bandBlockSize", new Integer(bbs));
    // Ceiling division, e.g. 1000 rows in 256-row blocks gives 4.
    add(blocking, "totalRowBlocks", new Integer((rows + rbs - 1) / rbs));
    add(blocking, "totalColumnBlocks", new Integer((cols + cbs - 1) / cbs));
    add(blocking, "totalBandBlocks", new Integer((bands + bbs - 1) / bbs));
    // BSQ matches the band-major layout of each block.
    add(rasterInfo, "interleaving", "BSQ");
    // maxLevel records the last level the loop wrote.
    add(add(rasterInfo, "pyramid", null), "maxLevel", new Integer(level));
    if (srs != null)
    {
      Element sri = add(root, "spatialReferenceInfo", null);
      add(sri, "isReferenced", String.valueOf(srs.isReferenced));
      add(sri, "isRectified", String.valueOf(srs.isRectified == 1));
      add(sri, "rowNumerator", coefficients(srs.rowNumerator));
      add(sri, "columnNumerator", coefficients(srs.columnNumerator));
    }
    // Re-parsed so that meta describes the rewritten document.
    meta = JGeoRasterMeta.parse(doc);

    // Written without an XML declaration into attribute 4; the returned STRUCT carries a clone of
    // the updated attributes.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(xml));
    attributes[4] = xml.toString();
    return new STRUCT(typeName, (Object[]) attributes.clone());
  }

  /**
   * The cells of level pLevel from (startCol, startRow) to (endCol, endRow), both inclusive, the
   * end clamped to the level's last column and row. Only the blocks that cover the window are
   * read. The image holds every band, or after setViewerUse(true) the default red, green and
   * blue bands.
   */
  public RenderedImage getRasterImage(Connection conn, int pLevel, int startCol, int startRow,
    int endCol, int endRow)
    throws Exception
  {
    if (pLevel < 0 || pLevel > meta.maxLevel)
      throw new GeoRasterException("-13414;");
    // Clamps to the level's size, e.g. level 2 of 1000 columns has 250 columns, so endCol becomes
    // at most 249.
    endCol = Math.min(endCol, (meta.columns >> pLevel) - 1);
    endRow = Math.min(endRow, (meta.rows >> pLevel) - 1);
    int width = endCol - startCol + 1, height = endRow - startRow + 1;
    // A negative start, or a window left empty by the clamp, fails with -13426.
    if (startCol < 0 || startRow < 0 || width <= 0 || height <= 0)
      throw new GeoRasterException("-13426;");

    int[] bands;
    // Converts the 1-based defaults to 0-based indexes capped at the last band; with one band, all
    // three read band 0.
    if (viewerUse)
      bands = new int[] { Math.min(defaultRed, meta.bands) - 1,
                          Math.min(defaultGreen, meta.bands) - 1,
                          Math.min(defaultBlue, meta.bands) - 1 };
    else
    {
      bands = new int[meta.bands];
      for (int k = 0; k < bands.length; k++)
        bands[k] = k;
    }
    // Finds the depth index by matching meta's cellDepth name.
    int depth = 0;
    while (!cellDepths[depth].equals(meta.cellDepth))
      depth++;
    int type = dataTypes[depth];
    int[] offsets = new int[bands.length];
    for (int k = 0; k < offsets.length; k++)
      offsets[k] = k;
    // Gray below three bands, sRGB otherwise; an even band count adds alpha, so 2 is gray plus
    // alpha and 4 is RGBA.
    ColorSpace cs = ColorSpace.getInstance(bands.length < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
    BufferedImage image = ImageTypeSpecifier.createInterleaved(cs, offsets, type,
      bands.length % 2 == 0, false).createBufferedImage(width, height);
    WritableRaster out = image.getRaster();

    int rbs = meta.rowBlockSize, cbs = meta.columnBlockSize, bbs = meta.bandBlockSize;
    PreparedStatement stmt = conn.prepareStatement(
      "select bandblocknumber, rowblocknumber, columnblocknumber, rasterblock from " +
      getRasterDataTable() + " where rasterid = ? and pyramidlevel = ? and " +
      "rowblocknumber between ? and ? and columnblocknumber between ? and ?");
    stmt.setInt(1, getRasterId());
    stmt.setInt(2, pLevel);
    // Block number ranges by integer division, e.g. rows 300 to 700 with 256-row blocks select row
    // blocks 1 to 2; band blocks are filtered per output band below.
    stmt.setInt(3, startRow / rbs);
    stmt.setInt(4, endRow / rbs);
    stmt.setInt(5, startCol / cbs);
    stmt.setInt(6, endCol / cbs);
    ResultSet rs = stmt.executeQuery();
    while (rs.next())
    {
      int bb = rs.getInt(1), rb = rs.getInt(2), cb = rs.getInt(3);
      ByteBuffer block = ByteBuffer.wrap(rs.getBytes(4));
      for (int k = 0; k < bands.length; k++)
      {
        // A band index can repeat in viewer mode, so each output band k tests whether this block
        // holds its source band.
        if (bands[k] / bbs != bb)
          continue;
        for (int r = Math.max(startRow, rb * rbs); r <= Math.min(endRow, rb * rbs + rbs - 1); r++)
          for (int c = Math.max(startCol, cb * cbs); c <= Math.min(endCol, cb * cbs + cbs - 1); c++)
          {
            // Offset is (band in block, row in block, column in block) in row-major order times
            // the cell size, e.g. bbs 1, 256 x 256 blocks, 2-byte cells, r 300, c 10: ((0 * 256 +
            // 44) * 256 + 10) * 2 = 22548.
            int off = (((bands[k] % bbs) * rbs + r % rbs) * cbs + c % cbs) * cellBytes[depth];
            double v;
            // BYTE and USHORT are masked to read as unsigned.
            if (type == DataBuffer.TYPE_BYTE) v = block.get(off) & 0xFF;
            else if (type == DataBuffer.TYPE_USHORT) v = block.getShort(off) & 0xFFFF;
            else if (type == DataBuffer.TYPE_SHORT) v = block.getShort(off);
            else if (type == DataBuffer.TYPE_INT) v = block.getInt(off);
            else if (type == DataBuffer.TYPE_FLOAT) v = block.getFloat(off);
            else v = block.getDouble(off);
            // Written relative to the window origin, into output band k.
            out.setSample(c - startCol, r - startRow, k, v);
          }
      }
    }
    rs.close();
    stmt.close();
    return image;
  }

  public Dimension getGeometricDimension()
  {
    return new Dimension(meta.columns, meta.rows);
  }

  public int getNumBands()
  {
    return meta.bands;
  }

  // block sizes are the same at every pyramid level
  public int getRowBlockSize(int pLevel)
  {
    return meta.rowBlockSize;
  }

  public int getColumnBlockSize(int pLevel)
  {
    return meta.columnBlockSize;
  }

  public int getTotalRowBlocks()
  {
    return meta.totalRowBlocks;
  }

  public int getTotalColumnBlocks()
  {
    return meta.totalColumnBlocks;
  }

  public int getMaxPyramidLevel()
  {
    return meta.maxLevel;
  }

  /**
   * Attribute 3 holds the raster id and attribute 2 holds the RDT name; both are used in every RDT
   * statement.
   */
  public int getRasterId()
  {
    return ((Number) attributes[3]).intValue();
  }

  public String getRasterDataTable()
  {
    return (String) attributes[2];
  }

  // null while the object holds no raster
  public JGeoRasterMeta getMetadataObject()
  {
    return meta;
  }

  /**
   * The block size fields are read only by store, and only while mustBlock is true.
   */
  public void setBlockSizeX(int blockSizeX)
  {
    this.blockSizeX = blockSizeX;
  }

  public void setBlockSizeY(int blockSizeY)
  {
    this.blockSizeY = blockSizeY;
  }

  public void setBlockSizeB(int blockSizeB)
  {
    this.blockSizeB = blockSizeB;
  }

  public void setMustBlock(boolean mustBlock)
  {
    this.mustBlock = mustBlock;
  }

  /**
   * The export start pixels are only kept and returned here.
   */
  public void setExptStartPixX(int exptStartPixX)
  {
    this.exptStartPixX = exptStartPixX;
  }

  public void setExptStartPixY(int exptStartPixY)
  {
    this.exptStartPixY = exptStartPixY;
  }

  public int getExptStartPixX()
  {
    return exptStartPixX;
  }

  public int getExptStartPixY()
  {
    return exptStartPixY;
  }

  public void setViewerUse(boolean viewerUse)
  {
    this.viewerUse = viewerUse;
  }

  // 1-based band numbers
  public void setDefaultRed(int band)
  {
    defaultRed = band;
  }

  public void setDefaultGreen(int band)
  {
    defaultGreen = band;
  }

  public void setDefaultBlue(int band)
  {
    defaultBlue = band;
  }
}
