/*
 * Checks the adapter's import and export jobs end to end, through the server command entry and the
 * client-side overloads, against a database on localhost. setUp writes the test images and the
 * world file once and imports object 1, which later tests share. The helper cmd builds the
 * argument list the server expects, and "NONE" is the success status. Images are built from
 * sample(), so any exported pixel can be checked against the formula at its source position. Error
 * cases compare the returned code and message text exactly.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;

import com.sun.media.jai.codec.FileSeekableStream;

import oracle.spatial.util.Util;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GeorCommands;

/**
 * The adapter's jobs through the server's commands (stubs/server) and the client-side overloads,
 * against the stand-in database. Object 1 is a 300 x 200 RGB TIFF in 64 x 64 blocks with a
 * rotated world file.
 */
public class GeoRasterAdapterTest
{
  /**
   * World file terms in the order A, D, B, E, C, F: x = A*col + B*row + C and y = D*col + E*row +
   * F, rotated because D and B are non-zero.
   */
  static final String WORLD = "10.0\n2.0\n3.0\n-10.0\n1000.0\n2000.0\n";
  static final double[] WORLD_VALUES = { 10, 2, 3, -10, 1000, 2000 };
  static String dir, tif, tfw, jpg;
  static Connection conn;

  public static int sample(int band, int x, int y)
  {
    // Each band is its own function of position, so a swapped band or a shifted pixel changes the
    // value. For example, sample(1, 250, 130) is 750 & 255 = 238.
    return band == 0 ? (x + y) & 255 : band == 1 ? (3 * x) & 255 : (5 * y) & 255;
  }

  // a 3-band image of sample() in the given format
  public static String rgbImage(String path, String format, int w, int h) throws Exception
  {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        for (int b = 0; b < 3; b++)
          img.getRaster().setSample(x, y, b, sample(b, x, y));
    ImageIO.write(img, format, new File(path));
    return path;
  }

  static String[] object(String id)
  {
    return new String[] { "GT_ADAPTER", "GEORASTER", "RDT_ADAPTER", id };
  }

  static String cmd(String command, String id, String... rest) throws Exception
  {
    // The arguments are the command, then table, column, RDT and raster id, then the command's own
    // parameters.
    String[] args = new String[5 + rest.length];
    args[0] = command;
    System.arraycopy(object(id), 0, args, 1, 4);
    System.arraycopy(rest, 0, args, 5, rest.length);
    return GeorCommands.run(args);
  }

  static Raster read(String path) throws Exception
  {
    return ImageIO.read(new File(path)).getData();
  }

  // each pixel (x, y) of r is the source's (x0 + x, y0 + y) * step, bands in the order given
  static void assertPixels(Raster r, int w, int h, int[] bands, int x0, int y0, int step)
  {
    assertEquals(w, r.getWidth());
    assertEquals(h, r.getHeight());
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        for (int k = 0; k < bands.length; k++)
          assertEquals(sample(bands[k], (x0 + x) * step, (y0 + y) * step), r.getSample(x, y, k));
  }

  static void assertWorldFile(double[] expected, String path) throws Exception
  {
    List lines = Files.readAllLines(Paths.get(path));
    assertEquals(6, lines.size());
    for (int i = 0; i < 6; i++)
      assertEquals(expected[i], Double.parseDouble((String) lines.get(i)), 1e-6);
  }

  static int queryInt(String sql) throws Exception
  {
    ResultSet rs = conn.createStatement().executeQuery(sql);
    rs.next();
    return rs.getInt(1);
  }

  @BeforeClass
  public static void setUp() throws Exception
  {
    dir = Files.createTempDirectory("adapter").toString();
    conn = Util.connect("localhost", "georaster", "5432", "georaster", "georaster", "thin", 10);
    tif = rgbImage(dir + "/rgb.tif", "tiff", 300, 200);
    jpg = rgbImage(dir + "/rgb.jpg", "jpeg", 120, 80);
    tfw = dir + "/rgb.tfw";
    Files.write(Paths.get(tfw), WORLD.getBytes());
    // Runs once for the whole class, so every test that reads object 1 depends on this import
    // succeeding.
    assertEquals("NONE", cmd("importFrom", "1", tif, "blocksize=(64,64)", tfw));
  }

  @Test
  public void exportsWholeCroppedOneLevelAndChosenLayersToPng() throws Exception
  {
    assertEquals("NONE", cmd("exportTo", "1", "PNG", dir + "/whole"));
    // The exported file gets the .png extension added to the given base name.
    assertPixels(read(dir + "/whole.png"), 300, 200, new int[] { 0, 1, 2 }, 0, 0, 1);

    // rows 10 to 59, columns 20 to 99; the world file moves to the crop origin
    assertEquals("NONE", cmd("exportTo", "1", "PNG", dir + "/crop", "cropArea=(10,20,59,99)", dir + "/crop"));
    // The crop bounds are inclusive: 50 rows and 80 columns, starting at column 20 and row 10.
    assertPixels(read(dir + "/crop.png"), 80, 50, new int[] { 0, 1, 2 }, 20, 10, 1);
    // The new origin is the old world file at column 20, row 10: x = 1000 + 10*20 + 3*10 = 1230
    // and y = 2000 + 2*20 - 10*10 = 1940; the scale and rotation terms stay the same.
    assertWorldFile(new double[] { 10, 2, 3, -10, 1000 + 10 * 20 + 3 * 10, 2000 + 2 * 20 - 10 * 10 },
      dir + "/crop.pgw");

    assertEquals("NONE", cmd("exportTo", "1", "PNG", dir + "/level1", "pLevel=1"));
    // Level 1 halves each side, and its pixel (x, y) is compared with the source's (2x, 2y).
    assertPixels(read(dir + "/level1.png"), 150, 100, new int[] { 0, 1, 2 }, 0, 0, 2);

    assertEquals("NONE", cmd("exportTo", "1", "PNG", dir + "/layers", "layerNumbers=(3,1)"));
    // Layer numbers count from 1, so layers 3 and 1 are bands 2 and 0, written in that order.
    assertPixels(read(dir + "/layers.png"), 300, 200, new int[] { 2, 0 }, 0, 0, 1);
  }

  @Test
  public void importsJpegByBlobAndByClientFileAndExportsEveryFormatAndToBlob() throws Exception
  {
    Raster jpeg = ImageIO.read(new File(jpg)).getData();
    assertEquals("NONE", cmd("importFromBlob", "2", jpg, "blocksize=(32,32)"));
    assertEquals("NONE", cmd("exportTo", "2", "TIFF", dir + "/blob"));
    // The TIFF export must equal the decoded JPEG exactly, so the stored blocks hold the decoded
    // pixels.
    assertArrayEquals(jpeg.getPixels(0, 0, 120, 80, (int[]) null),
      read(dir + "/blob.tif").getPixels(0, 0, 120, 80, (int[]) null));

    STRUCT geor = new STRUCT("SDO_GEORASTER", new Object[] { new Integer(21001), null, "RDT_ADAPTER",
      new Integer(3), "<georasterMetadata><objectInfo><ID>client</ID></objectInfo></georasterMetadata>" });
    // Loads the client file into the in-memory object; the returned struct is the one the exports
    // below read.
    geor = GeoRasterAdapter.loadFromFile("", jpg, "blocking=true", geor, conn);
    String[] formats = { "TIFF", "BMP", "JPEG" };
    for (int i = 0; i < formats.length; i++)
      GeoRasterAdapter.exportFromDB(formats[i], dir + "/client", null, geor, conn);
    assertArrayEquals(jpeg.getPixels(0, 0, 120, 80, (int[]) null),
      read(dir + "/client.tif").getPixels(0, 0, 120, 80, (int[]) null));
    assertArrayEquals(jpeg.getPixels(0, 0, 120, 80, (int[]) null),
      read(dir + "/client.bmp").getPixels(0, 0, 120, 80, (int[]) null));
    int[] again = read(dir + "/client.jpg").getPixels(0, 0, 120, 80, (int[]) null);
    int[] source = jpeg.getPixels(0, 0, 120, 80, (int[]) null);
    long diff = 0;
    for (int i = 0; i < source.length; i++)
      diff += Math.abs(again[i] - source[i]);
    // JPEG is lossy, so the re-encoded file only has to stay within a mean absolute difference
    // below 8 per sample.
    assertTrue("mean difference " + (double) diff / source.length, diff < 8L * source.length);

    // the BLOB decodes to the file export's image, and the CLOB holds the world file
    assertEquals("NONE", cmd("exportToBlob", "1", "PNG", dir + "/out.png", "", dir + "/out.pgw"));
    assertEquals("NONE", cmd("exportTo", "1", "PNG", dir + "/file"));
    assertArrayEquals(read(dir + "/file.png").getPixels(0, 0, 300, 200, (int[]) null),
      read(dir + "/out.png").getPixels(0, 0, 300, 200, (int[]) null));
    assertWorldFile(WORLD_VALUES, dir + "/out.pgw");
  }

  @Test
  public void importsOneBand16BitImageUnblockedInOneBlock() throws Exception
  {
    BufferedImage img = new BufferedImage(70, 50, BufferedImage.TYPE_USHORT_GRAY);
    for (int y = 0; y < 50; y++)
      for (int x = 0; x < 70; x++)
        img.getRaster().setSample(x, y, 0, (x * 1000 + y * 7) & 0xFFFF);
    ImageIO.write(img, "png", new File(dir + "/gray16.png"));
    assertEquals("NONE", cmd("importFrom", "4", dir + "/gray16.png"));
    // Without a blocksize, the 70 x 50 image is stored as a single block at pyramid level 0 only.
    assertEquals(1, queryInt("select count(*) from rdt_adapter where rasterid = 4"));
    assertEquals(0, queryInt("select max(pyramidlevel) from rdt_adapter where rasterid = 4"));
    assertEquals("NONE", cmd("exportTo", "4", "TIFF", dir + "/gray16"));
    assertArrayEquals(img.getData().getPixels(0, 0, 70, 50, (int[]) null),
      read(dir + "/gray16.tif").getPixels(0, 0, 70, 50, (int[]) null));
    // The test reads the cell at level 0, row 30, column 60, band 0; (60*1000 + 30*7) & 0xFFFF =
    // 60210 fits in unsigned 16 bits.
    assertEquals(60 * 1000 + 30 * 7, queryInt("select sdo_geor.getcellvalue(georaster, 0, 30, 60, 0) " +
      "from gt_adapter where (georaster).rasterid = 4"));
  }

  @Test
  public void storesBlocksWithPyramidLevelsUpToTheFirstThatFitsOneBlock() throws Exception
  {
    // 300 x 200 in 64 x 64 blocks: levels 0 (5 x 4 blocks), 1 (3 x 2), 2 (2 x 1), 3 (37 x 25, one)
    assertEquals(20 + 6 + 2 + 1, queryInt("select count(*) from rdt_adapter where rasterid = 1"));
    assertEquals(3, queryInt("select max(pyramidlevel) from rdt_adapter where rasterid = 1"));
    String cell = "select sdo_geor.getcellvalue(georaster, %d, %d, %d, %d) from gt_adapter " +
                  "where (georaster).rasterid = 1";
    // Level 0, row 130, column 250, band 1.
    assertEquals(sample(1, 250, 130), queryInt(String.format(cell, 0, 130, 250, 1)));
    // Level 2 cell (row 45, column 70) comes from source pixel (280, 180), so band 2 is (5*180) &
    // 255 = 132.
    assertEquals(sample(2, 4 * 70, 4 * 45), queryInt(String.format(cell, 2, 45, 70, 2)));

    // the first blocksize number is the rows; blocking=false stores one block
    assertEquals("NONE", cmd("importFrom", "6", tif, "blocksize=(32,128)"));
    JGeoRaster jg = JGeoRaster.load(geor("6"), conn, false);
    // With blocksize=(32,128) the rows per block are 32 and the columns 128.
    assertEquals(32, jg.getRowBlockSize(0));
    assertEquals(128, jg.getColumnBlockSize(0));
    assertEquals("NONE", cmd("importFrom", "6", tif, "blocking=false, blocksize=(32,32)"));
    // Importing to id 6 again replaces the earlier blocks, leaving a single one.
    assertEquals(1, queryInt("select count(*) from rdt_adapter where rasterid = 6"));
  }

  static STRUCT geor(String id) throws Exception
  {
    ResultSet rs = conn.createStatement().executeQuery(
      "select georaster from gt_adapter a where a.georaster.rasterid = " + id);
    rs.next();
    return (STRUCT) rs.getObject(1);
  }

  @Test
  public void serverEntriesReturnTheErrorStatus() throws Exception
  {
    // Each bad import leaves object 5 unwritten, which the last export check below relies on.
    assertEquals("-13407;", cmd("importFrom", "5", tif, "blocksizes=(64,64)"));
    assertEquals("-13408;", cmd("importFrom", "5", tif, "blocksize=(64)"));
    assertEquals("-13462;", cmd("importFrom", "5", tif, "blocksize=(60,60)"));
    assertEquals("-13484;", cmd("importFrom", "5", jpg));
    // A world file whose first two terms are both zero is rejected with its message.
    Files.write(Paths.get(dir + "/zero.tfw"), "0\n0\n0\n-10\n1000\n2000\n".getBytes());
    assertEquals("-13459;The specified World File has incorrect parameters",
      cmd("importFrom", "5", tif, "", dir + "/zero.tfw"));
    assertEquals("-13484;", cmd("exportTo", "1", "GIF", dir + "/x"));
    assertEquals("-13410;", cmd("exportTo", "1", "PNG", dir + "/x", "layerNumbers=(4)"));
    assertEquals("-13426;", cmd("exportTo", "1", "PNG", dir + "/x", "cropArea=(10,20,5,99)"));
    assertEquals("-13414;", cmd("exportTo", "1", "PNG", dir + "/x", "pLevel=-1"));
    assertEquals("-13463;No georaster object was found at rasterid = 5, RDT = RDT_ADAPTER.",
      cmd("exportTo", "5", "PNG", dir + "/x"));
  }

  @Test
  public void worldFileFromFileAndClobGivesItselfBack() throws Exception
  {
    // At row 0, column 0 the world file reads back unchanged, whether it comes from a file path or
    // a CLOB, and the type name matches in either case.
    assertArrayEquals(WORLD_VALUES, JGeoRasterSRS.create("WORLDFILE", tfw).calcSRS(0, 0), 1e-9);
    assertArrayEquals(WORLD_VALUES, JGeoRasterSRS.create("worldfile", new CLOB(WORLD)).calcSRS(0, 0), 1e-9);
    // turned by 90 degrees, from row 10 and column 20
    assertArrayEquals(new double[] { 0, -10, -10, 0, 900, 1800 },
      JGeoRasterSRS.create("WORLDFILE", new CLOB("0\n-10\n-10\n0\n1000\n2000\n")).calcSRS(10, 20), 1e-9);
    assertArrayEquals(new double[] { 10, 0, 3, -10, 1000, 2000 },
      JGeoRasterSRS.create("WORLDFILE", new CLOB("10\n0\n3\n-10\n1000\n2000\n")).calcSRS(0, 0), 1e-9);
    try
    {
      // An SRS made with no world file fails with the bare code and no message.
      new JGeoRasterSRS().calcSRS(0, 0);
      fail();
    }
    catch (GeoRasterException e)
    {
      assertEquals("-13459;", e.getMessage());
    }
  }

  @Test
  public void printsImageLayoutAndDrawsThroughJava2D() throws Exception
  {
    ParameterBlock pb = new ParameterBlock();
    pb.add(new FileSeekableStream(tif));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // printImage writes to System.out, so the output is captured and the stream restored in the
    // finally block even when printImage throws.
    System.setOut(new PrintStream(printed));
    try
    {
      GeoRasterAdapter.printImage(JAI.create("stream", pb));
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("Image row number:  200"));
    assertTrue(printed.toString().contains("number of bands: 3"));

    BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    // The returned Graphics draws straight into img, as the red pixel read back shows.
    Graphics g = GeoRasterAdapter.exportToJava2D(img);
    g.setColor(Color.RED);
    g.fillRect(0, 0, 4, 4);
    assertEquals(Color.RED.getRGB(), img.getRGB(2, 2));
  }
}
