/*
 * Drives the GeoRaster viewer as a user would, by clicking menus and buttons and calling its
 * listeners directly, then reads its fields to check the result. importObjects stores five objects
 * once for all tests, and each test gets a new viewer that is disposed afterwards. Work on Swing
 * components goes through edt and onEdt, while clicks that may open a modal dialog are queued with
 * invokeLater. waitFor polls on the event thread until the viewer's loading flag or title shows
 * that a background fetch has ended. Shown pixels are checked against sample() at the source
 * position for the current pyramid level.
 */
package oracle.spatial.georaster.grviewer;

import static oracle.spatial.georaster.GeoRasterAdapterTest.rgbImage;
import static oracle.spatial.georaster.GeoRasterAdapterTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.color.ColorSpace;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.imageio.ImageTypeSpecifier;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;
import oracle.spatial.georaster.grviewer.grtreetable.JTreeTable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.GeorCommands;

/**
 * The viewer's jobs, driving the listeners as the program joins them, under Xvfb. Objects in
 * GV_TABLE: 1, a 1000 x 800 RGB image in 128 x 128 blocks with a world file; 2, a 1-band image;
 * 3, an object that holds no raster; 4, a 3-band image of doubles; 5, a 1-band unsigned 16-bit image.
 */
public class GRViewerTest
{
  GRViewer grv;

  /**
   * Like Runnable, but it may throw checked exceptions, so helpers can run code that throws on the
   * event thread.
   */
  interface Task
  {
    void run() throws Exception;
  }

  @BeforeClass
  public static void importObjects() throws Exception
  {
    String dir = Files.createTempDirectory("viewer").toString();
    Files.write(Paths.get(dir + "/big.tfw"), "10\n0\n0\n-10\n1000\n2000\n".getBytes());
    String[] obj = { "GV_TABLE", "GEORASTER", "GV_RDT" };
    // Object 1 is 1000 x 800 in 128 x 128 blocks; its world file has 10 units per pixel and no
    // rotation.
    assertEquals("NONE", GeorCommands.run(new String[] { "importFrom", obj[0], obj[1], obj[2], "1",
      rgbImage(dir + "/big.tif", "tiff", 1000, 800), "blocksize=(128,128)", dir + "/big.tfw" }));
    BufferedImage gray = new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_GRAY);
    // Only row 7 is set, with value x in column x, so column 150 of that row holds 150.
    for (int x = 0; x < 200; x++)
      gray.getRaster().setSample(x, 7, 0, x);
    javax.imageio.ImageIO.write(gray, "png", new java.io.File(dir + "/gray.png"));
    assertEquals("NONE", GeorCommands.run(new String[] { "importFrom", obj[0], obj[1], obj[2], "2",
      dir + "/gray.png" }));
    // This import is expected to fail on the unknown parameter; the empty-object test loads id 3
    // and expects an alert.
    assertEquals("-13407;", GeorCommands.run(new String[] { "importFrom", obj[0], obj[1], obj[2], "3",
      dir + "/gray.png", "unknown=1" }));
    BufferedImage doubles = ImageTypeSpecifier.createInterleaved(ColorSpace.getInstance(ColorSpace.CS_sRGB),
      new int[] { 0, 1, 2 }, DataBuffer.TYPE_DOUBLE, false, false).createBufferedImage(40, 30);
    for (int b = 0; b < 3; b++)
      doubles.getRaster().setSample(25, 12, b, b + 0.25);
    javax.imageio.ImageIO.write(doubles, "tiff", new java.io.File(dir + "/doubles.tif"));
    assertEquals("NONE", GeorCommands.run(new String[] { "importFrom", obj[0], obj[1], obj[2], "4",
      dir + "/doubles.tif" }));
    BufferedImage g16 = new BufferedImage(70, 50, BufferedImage.TYPE_USHORT_GRAY);
    // 45473 is above 32767, so a signed 16-bit read would give a negative cell value.
    g16.getRaster().setSample(30, 15, 0, 45473);
    javax.imageio.ImageIO.write(g16, "tiff", new java.io.File(dir + "/g16.tif"));
    assertEquals("NONE", GeorCommands.run(new String[] { "importFrom", obj[0], obj[1], obj[2], "5",
      dir + "/g16.tif" }));
  }

  static void edt(final Task task) throws Exception
  {
    final Exception[] failure = new Exception[1];
    // invokeAndWait runs the task on the event thread and blocks until it ends; an Exception is
    // kept and rethrown in the calling thread, while an Error such as a failed assert comes back
    // wrapped by invokeAndWait.
    SwingUtilities.invokeAndWait(() -> {
      try
      {
        task.run();
      }
      catch (Exception e)
      {
        failure[0] = e;
      }
    });
    if (failure[0] != null)
      throw failure[0];
  }

  static <T> T onEdt(Callable<T> c) throws Exception
  {
    final Object[] result = new Object[1];
    // The array carries the value out of the lambda, which cannot assign a local variable.
    edt(() -> result[0] = c.call());
    return (T) result[0];
  }

  static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // Polls up to 200 times, 50 ms apart, for about 10 seconds, then asserts once more so that a
    // timeout fails the test.
    for (int i = 0; i < 200 && !onEdt(condition).booleanValue(); i++)
      Thread.sleep(50);
    assertTrue(onEdt(condition).booleanValue());
  }

  // clicks later, as a modal dialog opened by the click holds the event thread
  static void click(AbstractButton b)
  {
    SwingUtilities.invokeLater(() -> b.doClick());
  }

  static Dialog dialog(String title) throws Exception
  {
    final Dialog[] found = new Dialog[1];
    waitFor(() -> {
      // Matches on a title prefix; if several showing dialogs match, the last one in getWindows
      // order is returned.
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith(title))
          found[0] = (Dialog) w;
      return found[0] != null;
    });
    return found[0];
  }

  static <T extends Component> T find(Container c, Class<T> type, String text)
  {
    for (Component child : c.getComponents())
    {
      // Depth-first search: a component matches by name, button text or label text, and a null
      // text takes the first component of the type.
      if (type.isInstance(child) && (text == null || text.equals(child.getName())
          || (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
          || (child instanceof JLabel && text.equals(((JLabel) child).getText()))))
        return type.cast(child);
      if (child instanceof Container && find((Container) child, type, text) != null)
        return find((Container) child, type, text);
    }
    return null;
  }

  static JMenuItem menuItem(JMenuBar jmb, String text)
  {
    // Looks only at the items directly under each top-level menu.
    for (int i = 0; i < jmb.getMenuCount(); i++)
      for (int j = 0; j < jmb.getMenu(i).getItemCount(); j++)
        if (jmb.getMenu(i).getItem(j).getText().equals(text))
          return jmb.getMenu(i).getItem(j);
    return null;
  }

  JMenuItem menu(String text) throws Exception
  {
    return onEdt(() -> menuItem(grv.jmb, text));
  }

  // a menu command that fetches from the database, done when loading ends
  void fetch(String text) throws Exception
  {
    click(menu(text));
    // The pause lets the queued click start the load before polling, so a loading flag that is
    // still false from before does not end the wait at once.
    Thread.sleep(100);
    waitFor(() -> !grv.loading);
  }

  @Before
  public void start() throws Exception
  {
    grv = new GRViewer();
    // Each test starts from a new viewer window with no connection.
    edt(() -> grv.makeGRViewer(null, null, 0, "", "", 0, ""));
  }

  @After
  public void close() throws Exception
  {
    edt(() -> {
      // Disposing every window, dialogs included, keeps dialog() in the next test from finding a
      // leftover window with the same title.
      for (Window w : Window.getWindows())
        w.dispose();
    });
  }

  // File > Load, the connection dialog filled in as typed, OK
  void connect(String password, String rowPrefetch) throws Exception
  {
    click(menu("Load"));
    Dialog info = dialog("Enter Connection Info:");
    edt(() -> {
      grv.hostTF.setText("localhost");
      grv.dbNameTF.setText("georaster");
      grv.portTF.setText("5432");
      grv.dbUserTF.setText("georaster");
      // Each character goes to every key listener of the password field as a KEY_TYPED event; the
      // field's text itself is not set.
      for (char ch : password.toCharArray())
        for (KeyListener l : grv.dbPasswdTF.getKeyListeners())
          l.keyTyped(new KeyEvent(grv.dbPasswdTF, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
      grv.clientTypeTF.setText("thin");
      grv.rowPrefTF.setText(rowPrefetch);
    });
    click(find(info, JButton.class, "OK"));
  }

  // selects the object in the list window and presses ok
  Dialog select(String rasterId) throws Exception
  {
    Dialog list = dialog("Select a GeoRaster Object");
    edt(() -> {
      JTreeTable tt = grv.dbContents;
      // A row matches when column 2 holds the id and the node under the root is GV_TABLE, so the
      // same id in another table is not chosen; each match replaces the selection.
      for (int r = 0; r < tt.getRowCount(); r++)
        if (rasterId.equals(tt.getValueAt(r, 2)) && "GV_TABLE".equals(((GeorTreeTableNode)
            tt.getTree().getPathForRow(r).getPathComponent(1)).getName()))
          tt.setRowSelectionInterval(r, r);
    });
    click(find(list, JButton.class, "ok"));
    return list;
  }

  void load(String rasterId) throws Exception
  {
    // The first load also opens a connection; later ones reuse it through the Load menu.
    if (grv.conn == null)
      connect("georaster", "10");
    else
      click(menu("Load"));
    select(rasterId);
    waitFor(() -> grv.viewer.getTitle().endsWith("Raster ID = " + rasterId + ", RDT = GV_RDT") && !grv.loading);
  }

  // the shown image's pixels are the raster's at the current level, bands in the order given
  void assertShown(int[] bands, int[] points) throws Exception
  {
    Raster r = onEdt(() -> grv.ip.image.getData());
    // Each pyramid level halves the image, so a shown pixel maps to source coordinates times
    // 2^level: at level 1, shown (200, 100) with start 0 is source (400, 200).
    int step = 1 << grv.pyramidLevel;
    for (int i = 0; i < points.length; i += 2)
      for (int k = 0; k < 3; k++)
        assertEquals(sample(bands[k], (grv.startPixX + points[i]) * step, (grv.startPixY + points[i + 1]) * step),
          r.getSample(points[i], points[i + 1], k));
  }

  void closeAlert(String text) throws Exception
  {
    Dialog alert = dialog("Alert");
    if (text != null)
      assertTrue(find(alert, JLabel.class, null).getText().contains(text));
    click(find(alert, JButton.class, "OK"));
  }

  @Test
  public void mainOpensTheViewerWindow() throws Exception
  {
    // main builds its own viewer, so the check looks for a showing frame other than this test's
    // viewer.
    GRViewer.main(new String[0]);
    waitFor(() -> {
      for (Frame f : Frame.getFrames())
        if (f.isShowing() && f != grv.viewer && f.getTitle().equals("Oracle GeoRasterViewer"))
          return ((javax.swing.JFrame) f).getJMenuBar().getMenuCount() == 4
            && menuItem(((javax.swing.JFrame) f).getJMenuBar(), "Load").isEnabled()
            && !menuItem(((javax.swing.JFrame) f).getJMenuBar(), "Zoom Out").isEnabled();
      return false;
    });
  }

  @Test
  public void connectsListsObjectsAndLoadsOne() throws Exception
  {
    connect("georaster", "10");
    Dialog list = dialog("Select a GeoRaster Object");
    String names = onEdt(() -> {
      String s = "";
      for (int r = 0; r < grv.dbContents.getRowCount(); r++)
        s += grv.dbContents.getValueAt(r, 2) + "=" + grv.dbContents.getValueAt(r, 4) + " ";
      return s;
    });
    assertTrue(names, names.contains("1=big ") && names.contains("2=gray "));
    select("1");
    waitFor(() -> grv.viewer.getTitle().endsWith("Raster ID = 1, RDT = GV_RDT"));
    assertSame(grv.loadSelect, find(list, JLabel.class, "GeoRaster Object").getFont());
    assertSame(grv.loadNotSelect, find(list, JLabel.class, "GeoRaster Column").getFont());
    assertShown(new int[] { 0, 1, 2 }, new int[] { 0, 0, 500, 300, 899, 699 });
    assertSame(grv.sp_meta, grv.tp.getComponentAt(1));
    assertSame(grv.metaTable, grv.sp_meta.getViewport().getView());
    assertEquals("big", grv.metaTable.getValueAt(1, 1));
    // At level 0 there is nothing finer, so Zoom In stays disabled.
    assertTrue(menu("Zoom Out").isEnabled() && menu("Layers").isEnabled() && !menu("Zoom In").isEnabled());

    load("2");
    Raster gray = onEdt(() -> grv.ip.image.getData());
    // The 1-band image is shown with three bands, each holding the same cell value.
    assertEquals(3, gray.getNumBands());
    for (int k = 0; k < 3; k++)
      assertEquals(150, gray.getSample(150, 7, k));
  }

  @Test
  public void connectionErrorsShowAnAlertAndTheViewerStaysUsable() throws Exception
  {
    Object first = grv.viewer;
    connect("wrong", "10");
    closeAlert(null);
    // An alert replaces the viewer window with a new one; the test waits for it to show and finds
    // no connection kept.
    waitFor(() -> grv.viewer != first && grv.viewer.isShowing());
    assertNull(grv.conn);
    Object second = grv.viewer;
    // An empty row prefetch also ends in an alert, after which a normal load still works.
    connect("georaster", "");
    closeAlert(null);
    waitFor(() -> grv.viewer != second && grv.viewer.isShowing());
    load("1");
  }

  @Test
  public void emptyObjectGivesAnAlertAndKeepsTheShownObject() throws Exception
  {
    load("1");
    Object image = grv.ip.image;
    click(menu("Load"));
    select("3");
    closeAlert("is empty and cannot be displayed");
    waitFor(() -> !grv.loading);
    // The failed load keeps the earlier object's id, table, RDT and image.
    assertEquals(1, grv.rasterid);
    assertEquals("GV_TABLE", grv.tableName);
    assertEquals("GV_RDT", grv.rdt);
    assertSame(image, grv.ip.image);
  }

  @Test
  public void scrollingToTheFarRightAndBottomFetchesTheEdges() throws Exception
  {
    load("1");
    edt(() -> grv.sp.getHorizontalScrollBar().setValue(grv.sp.getHorizontalScrollBar().getMaximum()));
    // Scrolling to the maximum moves the fetched window to the right edge, where endPixX equals
    // the current width.
    waitFor(() -> !grv.loading && grv.endPixX == grv.curDimX);
    edt(() -> grv.sp.getVerticalScrollBar().setValue(grv.sp.getVerticalScrollBar().getMaximum()));
    waitFor(() -> !grv.loading && grv.endPixY == grv.curDimY);
    // Source pixel (999, 799), the last one, sits at its offset from the window start.
    assertShown(new int[] { 0, 1, 2 }, new int[] { 999 - grv.startPixX, 799 - grv.startPixY });
  }

  @Test
  public void resizingTheWindowFetchesTheNewView() throws Exception
  {
    load("1");
    edt(() -> {
      grv.viewer.setSize(500, 400);
      grv.viewer.validate();
    });
    // The resize is done when the view width is the scroll pane width plus 100 and oldSize matches
    // the new pane size.
    waitFor(() -> !grv.loading && grv.viewWidthPix == grv.sp.getWidth() + 100
      && grv.oldSize.equals(grv.sp.getSize()));
    // The fetched image spans endPixX - startPixX + 1 columns, since both ends are included.
    assertEquals(grv.endPixX - grv.startPixX + 1, grv.ip.image.getWidth());
    assertShown(new int[] { 0, 1, 2 }, new int[] { 10, 10 });
  }

  void mouse(int button, int mask) throws Exception
  {
    edt(() -> {
      // Every mouse listener of the image panel gets one click at (40, 30).
      for (MouseListener l : grv.ip.getMouseListeners())
        l.mouseClicked(new MouseEvent(grv.ip, MouseEvent.MOUSE_CLICKED, 0, mask, 40, 30, 1, false, button));
    });
    waitFor(() -> !grv.loading);
  }

  @Test
  public void zoomsThroughPyramidLevelsByMenuAndMouse() throws Exception
  {
    load("1");
    fetch("Zoom Out");
    assertEquals(1, grv.pyramidLevel);
    // Level 1 halves the 1000-column width to 500.
    assertEquals(500, grv.curDimX);
    assertTrue(menu("Zoom In").isEnabled() && menu("Zoom Out").isEnabled());
    // The first horizontal grid line starts and ends at the same y.
    assertEquals(grv.gridLinesY[0].getY1(), grv.gridLinesY[0].getY2(), 0);
    assertShown(new int[] { 0, 1, 2 }, new int[] { 3, 5, 200, 100 });
    // A right click zooms out one level, from 1 to 2.
    mouse(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
    fetch("Zoom Out");
    assertEquals(3, grv.pyramidLevel);
    // Level 3 is 125 x 100, which fits one 128 x 128 block, so there is no coarser level and Zoom
    // Out is disabled.
    assertFalse(menu("Zoom Out").isEnabled());
    assertShown(new int[] { 0, 1, 2 }, new int[] { 10, 20 });
    // A left click zooms in one level, from 3 to 2.
    mouse(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
    assertEquals(2, grv.pyramidLevel);
    fetch("Zoom In");
    fetch("Zoom In");
    assertEquals(0, grv.pyramidLevel);
    assertFalse(menu("Zoom In").isEnabled());
  }

  int painted(int x, int y) throws Exception
  {
    return onEdt(() -> {
      BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
      // Paints the image panel into a 300 x 300 offscreen image so that single pixels can be read
      // back.
      grv.ip.paint(img.getGraphics());
      return img.getRGB(x, y);
    });
  }

  @Test
  public void drawsTheBlockGridInTheChosenColour() throws Exception
  {
    load("1");
    fetch("Grid On");
    click(menu("Grid Colors"));
    Dialog chooser = dialog("Choose a Color:");
    edt(() -> grv.jcc.setColor(Color.RED));
    click(find(chooser, JButton.class, "OK"));
    waitFor(() -> Color.RED.equals(grv.ip.gridColor));
    // At level 0 with start 0, x = 128 and y = 128 are the first block boundaries, so these pixels
    // lie on the grid lines.
    assertEquals(Color.RED.getRGB(), painted(128, 5));
    assertEquals(Color.RED.getRGB(), painted(5, 128));
    fetch("Grid Off");
    // With the grid off, the same pixel shows the image's colour from sample() at (128, 5).
    assertEquals(new Color(sample(0, 128, 5), sample(1, 128, 5), sample(2, 128, 5)).getRGB(), painted(128, 5));
  }

  @Test
  public void layerMappingSwapsTheChannels() throws Exception
  {
    load("1");
    click(menu("Layers"));
    Dialog layers = dialog("Layer Mapping");
    edt(() -> {
      // Putting band 2 on red and band 0 on blue swaps the outer channels, which gives bands {2,
      // 1, 0} below.
      find(layers, JList.class, "RED").setSelectedIndex(2);
      find(layers, JList.class, "GREEN").setSelectedIndex(1);
      find(layers, JList.class, "BLUE").setSelectedIndex(0);
    });
    click(find(layers, JButton.class, "OK"));
    Thread.sleep(100);
    waitFor(() -> !grv.loading);
    assertShown(new int[] { 2, 1, 0 }, new int[] { 7, 9, 300, 200 });

    // while a load runs, OK tells so and keeps the viewer
    Object viewer = grv.viewer;
    // Setting the flag by hand makes the viewer act as if a fetch were already running.
    grv.loading = true;
    click(find(layers, JButton.class, "OK"));
    closeAlert("Cannot initiate new load request");
    assertSame(viewer, grv.viewer);
  }

  void hover(int x, int y) throws Exception
  {
    // Only the first motion listener gets the move.
    edt(() -> grv.ip.getMouseMotionListeners()[0].mouseMoved(
      new MouseEvent(grv.ip, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
  }

  @Test
  public void showsCellValuesAndCoordinatesUnderTheMouse() throws Exception
  {
    load("1");
    fetch("Cell Values");
    hover(250, 130);
    for (int b = 0; b < 3; b++)
      assertEquals(String.valueOf(sample(b, 250, 130)), grv.cellValsTable.getValueAt(b + 1, 1));
    String coords = grv.coords.getText();
    assertTrue(coords, coords.contains("[col = 250, row = 130]"));
    // Pulls the two numbers out of "[x = ..., y = ...]".
    String[] xy = coords.replaceAll(".*\\[x = (.*), y = (.*)\\]", "$1 $2").split(" ");
    // The world file gives x = 1000 + 10*250 = 3500 and y = 2000 - 10*130 = 700 at column 250, row
    // 130.
    assertEquals(1000 + 10 * 250, Double.parseDouble(xy[0]), 1e-6);
    assertEquals(2000 - 10 * 130, Double.parseDouble(xy[1]), 1e-6);

    load("4");
    fetch("Cell Values");
    hover(25, 12);
    for (int b = 0; b < 3; b++)
      assertEquals(String.valueOf(b + 0.25), grv.cellValsTable.getValueAt(b + 1, 1));
    assertTrue(grv.coords.getText().contains("[col = 25, row = 12]"));

    // an unsigned 16-bit cell above 32767
    load("5");
    fetch("Cell Values");
    hover(30, 15);
    // The table shows the cell as unsigned, not as a negative short.
    assertEquals("45473", grv.cellValsTable.getValueAt(1, 1));
  }

  @Test
  public void aboutShowsTheProgramDialog() throws Exception
  {
    click(menu("About"));
    Dialog about = dialog("About");
    click(find(about, JButton.class, "OK"));
    // The test ends only once OK has closed the dialog.
    waitFor(() -> !about.isShowing());
  }
}
