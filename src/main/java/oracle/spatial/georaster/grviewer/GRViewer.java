package oracle.spatial.georaster.grviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.image.RenderedImage;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.grviewer.grtreetable.JTreeTable;
import oracle.sql.STRUCT;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The GeoRaster viewer: a window that shows one GeoRaster object of the database, a view window
 * of one pyramid level at a time, and its metadata. The listeners share its fields.
 */
public class GRViewer
{
  JFrame          viewer;
  JMenuBar        jmb;
  JTabbedPane     tp;
  JScrollPane     sp;
  ImagePanel      ip;
  JTextArea       jta;
  JTextArea       metadata;
  JTable          metaTable;
  JScrollPane     sp_meta;
  JTextArea       status;
  JSplitPane      split;
  JTextArea       coords;
  String          coordinates = "";

  JDialog         cellVals;
  JTable          cellValsTable;
  JScrollPane     cv_meta;
  JDialog         layers;
  JTable          layersTable;
  JScrollPane     layers_sp;
  JPanel          layers_menu;
  JDialog         dbMenu;
  JTable          dbTable;
  JScrollPane     db_sp;
  JTreeTable      dbContents;
  JColorChooser   jcc;
  GRViewerComponentAdapter grvca;

  // the connection dialog's fields
  JTextField      hostTF, dbNameTF, portTF, dbUserTF, dbPasswdTF, dbPasswdInvisible,
                  clientTypeTF, rowPrefTF;
  Font            loadSelect, loadNotSelect;

  int             rasterid;
  String          rdt;
  String          tableName;
  String          colName;

  Dimension       oldSize;

  // the fetched window (startPix to endPix) and the view origin (oriPix), in pixels of the level
  int             startPixX, startPixY, endPixX, endPixY;
  int             oriPixX, oriPixY;
  int             viewWidthPix, viewHeightPix;
  int             curDimX, curDimY;
  boolean         loading, dontResize;
  int             nViewCols, nViewRows;
  int             blockSizeX, blockSizeY;
  Line2D.Float[]  gridLinesX, gridLinesY;

  JGeoRaster      jgeor;
  STRUCT          geor;

  int             pyramidLevel;
  Connection      conn;

  public static void main(String[] args)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        try
        {
          new GRViewer().makeGRViewer(null, null, 0, "", "", 0, "");
        }
        catch (Exception e)
        {
          System.out.println("Error occurred: " + e.getMessage());
          System.exit(0);
        }
      }
    });
  }

  /**
   * Builds an empty viewer in a new window, in place of the previous one, keeping the given
   * object, connection and names.
   */
  public void makeGRViewer(STRUCT geor, Connection conn, int rasterid, String rdt,
    String tableName, int pyramidLevel, String colName)
    throws Exception
  {
    this.geor = geor;
    this.conn = conn;
    this.rasterid = rasterid;
    this.rdt = rdt;
    this.tableName = tableName;
    this.pyramidLevel = pyramidLevel;
    this.colName = colName;
    jgeor = null;
    loading = false;
    startPixX = startPixY = endPixX = endPixY = oriPixX = oriPixY = curDimX = curDimY = 0;
    viewWidthPix = 900;
    viewHeightPix = 700;
    oldSize = new Dimension(800, 600);
    gridLinesX = new Line2D.Float[0];
    gridLinesY = new Line2D.Float[0];

    if (viewer != null)
      viewer.dispose();
    viewer = new JFrame("Oracle GeoRasterViewer");
    viewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    cellVals = new JDialog(viewer, "Cell Values", false);
    jcc = new JColorChooser();
    grvca = new GRViewerComponentAdapter(this);

    String[][] menus = { { "File", "Load" }, { "Pyramid", "Zoom In", "Zoom Out" },
                         { "View", "Layers", "Cell Values", "Grid On", "Grid Off", "Grid Colors" },
                         { "Help", "About" } };
    jmb = new JMenuBar();
    GeorMenuActionListener menuListener = new GeorMenuActionListener(this, cellVals);
    for (int i = 0; i < menus.length; i++)
    {
      JMenu menu = new JMenu(menus[i][0]);
      for (int j = 1; j < menus[i].length; j++)
      {
        JMenuItem item = new JMenuItem(menus[i][j]);
        item.setActionCommand(menus[i][j]);
        item.addActionListener(menuListener);
        item.setEnabled(i != 1 && i != 2);
        menu.add(item);
      }
      jmb.add(menu);
    }
    viewer.setJMenuBar(jmb);

    ip = new ImagePanel(null, 0, 0, this);
    ip.addMouseListener(new GeorMouseListener(this));
    ip.addMouseMotionListener(new GeorMouseMotionAdapter(this));
    sp = new JScrollPane(ip, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                         ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
    sp.setPreferredSize(oldSize);
    sp.addComponentListener(grvca);
    sp_meta = new JScrollPane();
    tp = new JTabbedPane();
    tp.addTab("Image", sp);
    tp.addTab("Metadata", sp_meta);

    coords = new JTextArea(1, 60);
    coords.setEditable(false);
    status = new JTextArea(1, 60);
    status.setEditable(false);
    JPanel south = new JPanel(new GridLayout(2, 1));
    south.add(coords);
    south.add(status);
    viewer.getContentPane().add(tp, BorderLayout.CENTER);
    viewer.getContentPane().add(south, BorderLayout.SOUTH);
    viewer.pack();
    viewer.setVisible(true);
    updateStatus("Done.");
  }

  // Shows the text in the status line at once.
  public void updateStatus(String text)
  {
    status.setText(text);
    status.paintImmediately(0, 0, status.getWidth(), status.getHeight());
  }

  /**
   * Shows img, fetched from (startPixX, startPixY) of the current level, in the image panel,
   * which takes the size of the whole level, and moves the view to (oriPixX, oriPixY). A fresh
   * view brings in the new image and metadata panes.
   */
  public void updateViewer(RenderedImage img, boolean fresh)
  {
    ip.image = img;
    ip.oriPixX = startPixX;
    ip.oriPixY = startPixY;
    Dimension size = new Dimension(curDimX, curDimY);
    ip.setPreferredSize(size);
    ip.setSize(size);
    if (fresh)
    {
      tp.setComponentAt(0, sp);
      tp.setComponentAt(1, sp_meta);
    }
    sp.getViewport().setViewPosition(new Point(oriPixX, oriPixY));
    ip.setVisible(true);
    sp.setVisible(true);
    viewer.validate();
    viewer.repaint();
    loading = false;
  }

  // The view of the image on screen: level, level size, origin and window, kept by a zoom and
  // put back when the retrieval of the new level fails.
  int[] getView()
  {
    return new int[] { pyramidLevel, curDimX, curDimY, oriPixX, oriPixY,
                       startPixX, startPixY, endPixX, endPixY };
  }

  void setView(int[] v)
  {
    pyramidLevel = v[0]; curDimX = v[1]; curDimY = v[2];
    oriPixX = v[3]; oriPixY = v[4]; startPixX = v[5];
    startPixY = v[6]; endPixX = v[7]; endPixY = v[8];
  }

  /**
   * A table of the loaded object's metadata, a row (element path, value) per leaf element.
   */
  public JTable createMetaTable()
  {
    Vector rows = new Vector();
    addLeaves(jgeor.getMetadataObject().getDocument().getDocumentElement(), "", rows);
    Vector columns = new Vector();
    columns.addElement("Name");
    columns.addElement("Value");
    return new JTable(rows, columns);
  }

  private static void addLeaves(Element e, String path, Vector rows)
  {
    path += (path.length() == 0 ? "" : "/") + e.getTagName() +
            (e.hasAttribute("type") ? "[" + e.getAttribute("type") + "]" : "");
    boolean leaf = true;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
      {
        leaf = false;
        addLeaves((Element) n, path, rows);
      }
    if (leaf)
    {
      Vector row = new Vector();
      row.addElement(path);
      row.addElement(e.getTextContent());
      rows.addElement(row);
    }
  }

  static int grvCeil(double d)
  {
    return (int) Math.ceil(d);
  }
}
