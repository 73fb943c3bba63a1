/*
 * Handles two viewer commands: one opens a database connection from the viewer's form fields, and
 * the other loads the GeoRaster object picked in the database tree and rebuilds the display around
 * it. The listener works directly on the shared GRViewer instance, reading its fields and
 * overwriting them as a load proceeds. Before a load changes anything, saveState copies the viewer
 * fields into this listener's own fields. On any failed load, rollBack writes them back, so the
 * viewer returns to the object it showed before.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.image.RenderedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;
import oracle.spatial.util.Util;
import oracle.sql.STRUCT;

public class GeorDBActionListener implements ActionListener
{

  /**
   * Fields from here through conn mirror the GRViewer fields of the same names; they hold the
   * snapshot written by saveState and read back by rollBack.
   */
  JTabbedPane     tp;
  JScrollPane     sp;
  ImagePanel      ip;
  JFrame          viewer;
  JMenuBar        jmb;
  JTextArea       jta;
  JTextArea       metadata;
  JTable          metaTable;
  JScrollPane     sp_meta;
  JTextArea       status;
  JSplitPane      split;
  JTextArea       coords;
  String          coordinates = ""; // geo-coordinates on a mouse click event

  JDialog         cellVals;      // popup child
  JTable          cellValsTable;
  JScrollPane     cv_meta;
  JDialog         layers;
  JTable          layersTable;
  JScrollPane     layers_sp;
  JPanel          layers_menu;

  JDialog         dbMenu;
  JTable          dbTable;
  JScrollPane     db_sp;

  int             rasterid;
  String          rdt;
  String          tableName ;
  String          colName ;

  Vector          cache;
  Dimension       oldSize;

  int             startPixX, startPixY, endPixX, endPixY;
  int             oriPixX, oriPixY;
  int             viewWidthPix, viewHeightPix;
  int             curDimX, curDimY;
  boolean         loading;
  int             nViewCols, nViewRows;
  int             blockSizeX, blockSizeY;

  JGeoRaster      jgeor;               // JGeoRaster object
  STRUCT          geor;                // STRUCT object the JGeoRaster is loaded from

  int             pyramidLevel;        // current pyramid level displayed
  Connection      conn;

  GRViewer grv;
  JTable table;
  JDialog listDisplay;
  JSplitPane jsplit;

  /**
   * listDisplay is the parent of this listener's alert dialogs, and it is hidden once a connection
   * succeeds.
   */
  public GeorDBActionListener(GRViewer grv, JTable table, JDialog listDisplay, JSplitPane jsplit)
  {
    this.grv = grv;
    this.table = table;
    this.listDisplay = listDisplay;
    this.jsplit = jsplit;
  }

  /**
   * The two command branches are separate ifs, and the else belongs only to the load branch, so
   * any command other than a load, including a connection, ends by setting the status to Done.
   */
  public void actionPerformed(ActionEvent e)
  {
    String s = e.getActionCommand();

    if (s.startsWith("Connection"))
    {
      try
      {
        String sHost        = grv.hostTF.getText();
        String sDBName      = grv.dbNameTF.getText();
        String sPort        = grv.portTF.getText();
        String sUserID      = grv.dbUserTF.getText();
        String sPassword    = grv.dbPasswdInvisible.getText();
        String sClientType  = grv.clientTypeTF.getText();
        String sRowPref     = grv.rowPrefTF.getText();

        // Every field is trimmed before use, the password included, so surrounding blanks are
        // never sent to the connect call.
        sHost        = sHost.trim();
        sDBName      = sDBName.trim();
        sPort        = sPort.trim();
        sUserID      = sUserID.trim();
        sPassword    = sPassword.trim();
        sClientType  = sClientType.trim();
        sRowPref     = sRowPref.trim();

        // A non-numeric row prefetch value makes parseInt throw, which the catch below reports as
        // the generic error; the dialog is hidden only when connect returns normally.
        grv.conn = Util.connect(sHost, sDBName, sPort, sUserID, sPassword, sClientType, Integer.parseInt(sRowPref));
        listDisplay.setVisible(false);
      }
      catch (Exception ex)
      {
        String sErr = "Error occurred while retrieving GeoRaster data.";

        // A GeoRasterException message that splits on ";" into exactly two parts shows only the
        // second part, so "A;B" shows "B"; any other split keeps the generic text.
        if (ex instanceof GeoRasterException)
        {
          StringTokenizer st =
            new StringTokenizer((ex.getMessage()),";");
          if (st.countTokens() == 2)
          {
            st.nextToken();
            sErr = st.nextToken();
          }
        }
        if (grv.viewer != null)
        {
          JOptionPane.showMessageDialog (grv.viewer, sErr, "Alert",
            JOptionPane.ERROR_MESSAGE);
          try
          {
            // After the alert the viewer is rebuilt with no connection and empty names; if even
            // that fails, the message is printed and the process exits.
            grv.makeGRViewer (null, null, 0, "", "", 0, "");
          }
          catch(Exception e1)
          {
            System.out.println ("Error occurred: " + sErr);
            System.exit(0);
          }
        }
        else
        {
          System.out.println ("Error occurred: " + sErr);
        }
      }
    }

    if (s.startsWith("Load from DB"))
    {
      // Populate viewer from selected database entry; with nothing selected there is nothing to load
      if (grv.dbContents.getSelectionPath() == null)
        return;
      // Path element 1 is read as the table node, element 2 as the column node and element 3 as
      // the raster node, so only paths of length four or more are accepted.
      Object[] path = grv.dbContents.getSelectionPath().getPath();

      if (path.length < 4)
        // Only load cases where the last selected item is a rasterId
        return;

      // The snapshot is taken before the new table, column, raster id and RDT are assigned, so
      // rollBack restores the names of the object still on screen with its view state.
      saveState();

      grv.tableName = ((GeorTreeTableNode) path[1]).getName();
      grv.colName   = ((GeorTreeTableNode) path[2]).getName();
      grv.rasterid  = Integer.parseInt(((GeorTreeTableNode) path[3]).getRasterId().trim());
      grv.rdt       = ((GeorTreeTableNode) path[3]).getRDT();

      // The layers check reads the snapshot field, which saveState has just made equal to
      // grv.layers.
      grv.cellVals.setVisible(false);

      if (layers != null)
        grv.layers.setVisible(false);

      // Declared outside the try so that the outer catch can close the statement after a failed
      // query.
      PreparedStatement stmt = null;
      ResultSet         rset = null;

      try
      {
        // Let's query the database
        stmt = grv.conn.prepareStatement
                   ("select " + grv.colName + " from " + grv.tableName +
                    " a where a." +
                   grv.colName + ".rasterid = " + grv.rasterid + "and a." +
                   grv.colName + ".rasterdatatable = ?");
        stmt.setString(1, grv.rdt.toUpperCase());
        rset = stmt.executeQuery();

        // No matching row: the user is told, the earlier view state is restored and the query
        // resources are closed before returning.
        if (!rset.next())
        {
          JOptionPane.showMessageDialog(listDisplay,
            "No GeoRaster object exists at rasterid = " + grv.rasterid +
            ", RDT = " + grv.rdt,
            "Alert", JOptionPane.ERROR_MESSAGE);

          rollBack();
          rset.close();
          stmt.close();
          return;
        }

        grv.updateStatus("Retrieving from Oracle...");

        // GeorLayersActionListener refuses a new retrieve while this flag is true; each failure
        // path below sets it back to false.
        grv.loading = true;

        grv.pyramidLevel = 0;
        // pwr is 2 raised to the pyramid level; level 0 gives 1, so the dimensions below are the
        // full raster size, while level 2 would divide a 1024-pixel width down to 256.
        int pwr = (int)Math.pow(2, grv.pyramidLevel);

        try
        {
          // The result column is looked up by the upper-cased column name.
          grv.geor  = (STRUCT)rset.getObject(grv.colName.toUpperCase());
          grv.jgeor = JGeoRaster.load(grv.geor);

          grv.jgeor.checkXSchema(grv.conn);
          grv.jgeor.setViewerUse(true);

          grv.blockSizeY = grv.jgeor.getRowBlockSize(grv.pyramidLevel);
          rset.close();
          stmt.close();
        }
        catch (NullPointerException ex)
        {
          grv.loading = false;
          JOptionPane.showMessageDialog(listDisplay,
            "GeoRaster object at rasterid = " + grv.rasterid +
            ", rdt = " + grv.rdt + " is empty and cannot be displayed.",
            "Alert", JOptionPane.ERROR_MESSAGE);
          grv.updateStatus("Done.");

          rollBack();
          rset.close();
          stmt.close();
          return;
        }

        grv.blockSizeX = grv.jgeor.getColumnBlockSize(grv.pyramidLevel);
        grv.curDimX  = (int)grv.jgeor.getGeometricDimension().getWidth()/pwr;
        grv.curDimY = (int)grv.jgeor.getGeometricDimension().getHeight()/pwr;
          // The blocks needed to cover the view are capped at the raster's totals; for example a
          // 600-pixel view with 256-row blocks passes 2.34 to grvCeil before the cap is applied.
          grv.nViewRows = Math.min(GRViewer.grvCeil((double)grv.viewHeightPix/grv.blockSizeY),
          grv.jgeor.getTotalRowBlocks());
          grv.nViewCols = Math.min(GRViewer.grvCeil((double)grv.viewWidthPix/grv.blockSizeX),
          grv.jgeor.getTotalColumnBlocks());

        grv.startPixX = 0; grv.startPixY = 0;
        grv.oriPixX = 0; grv.oriPixY = 0;

        // End pixels are inclusive and never pass the raster edge: an 800-pixel view of a
        // 500-pixel-wide raster gives endPixX 499, and of a 2000-pixel raster gives 799.
        grv.endPixX = (int)Math.min(grv.viewWidthPix-1,
          grv.jgeor.getGeometricDimension().getWidth()-1);
        grv.endPixY = (int)Math.min(grv.viewHeightPix-1,
          grv.jgeor.getGeometricDimension().getHeight()-1);

        try
        {
          // Removing the cell editor and the default editor for column 0's class keeps metadata
          // cells from being edited in place.
          grv.metaTable = grv.createMetaTable();
          grv.metaTable.setCellEditor(null);
          grv.metaTable.setDefaultEditor(grv.metaTable.getModel().getColumnClass(0), null);
          grv.sp_meta = new JScrollPane(grv.metaTable);

          int hsbDim = grv.jgeor.getColumnBlockSize(grv.pyramidLevel); // horizontal scrollbar dimension
          int vsbDim = grv.jgeor.getRowBlockSize(grv.pyramidLevel);    // vertical scrollbar dimension

          int nBlocsX = grv.jgeor.getTotalColumnBlocks();
          int nBlocsY = grv.jgeor.getTotalRowBlocks();

          // Each line lies on the far edge of one block; three 256-wide column blocks give
          // vertical lines at x = 256, 512 and 768, each spanning the full height of all row
          // blocks.
          grv.gridLinesX = new Line2D.Float[nBlocsX];
          grv.gridLinesY = new Line2D.Float[nBlocsY];

          // Create the gridlines at GeoRaster-block boundaries.
          for (int i=0; i<grv.gridLinesX.length; i++)
          {
            int pix = (i+1)*hsbDim;
            grv.gridLinesX[i] =
                  new Line2D.Float(pix, 0, pix, (float)vsbDim*nBlocsY);
          }
          for (int i=0; i<grv.gridLinesY.length; i++)
          {
            int pix = (i+1)*vsbDim;
            grv.gridLinesY[i] =
                  new Line2D.Float( 0, pix, (float)hsbDim*nBlocsX, pix);
          }

          // Only the pixel window chosen above is fetched, at the current pyramid level.
          RenderedImage localImage =
            grv.jgeor.getRasterImage( grv.conn, grv.pyramidLevel,
              grv.startPixX, grv.startPixY, grv.endPixX, grv.endPixY);

          // The scroll pane starts at a fixed 800 by 600 size, and this size is recorded as
          // oldSize.
          Dimension dim = new Dimension(800, 600);
          grv.oldSize = dim;
          // ip is this listener's snapshot field, so the new scroll pane wraps the image panel
          // that was on screen before the load.
          grv.sp = new JScrollPane(ip, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS );
          grv.sp.setPreferredSize(dim);
          grv.sp.setSize(dim);

          // Arrow clicks scroll 8 pixels and page clicks scroll one GeoRaster block; each
          // scrollbar gets its own adjustment listener bound to the viewer.
          grv.sp.getHorizontalScrollBar().setUnitIncrement(8);
          grv.sp.getHorizontalScrollBar().setMaximum(ip.getWidth());
          grv.sp.getHorizontalScrollBar().setBlockIncrement(hsbDim);
          grv.sp.getHorizontalScrollBar().addAdjustmentListener(new GeorAdjustmentListener(grv));

          grv.sp.getVerticalScrollBar().setUnitIncrement(8);
          grv.sp.getVerticalScrollBar().setMaximum(ip.getHeight());
          grv.sp.getVerticalScrollBar().setBlockIncrement(vsbDim);
          grv.sp.getVerticalScrollBar().addAdjustmentListener(new GeorAdjustmentListener(grv));

          /* Add a component listener to the scroller panel */
          grv.sp.addComponentListener(grv.grvca);

          /* Set the viewer title */
          String sRasterId = ": ";

          sRasterId += "    Raster ID = " + grv.rasterid +
                 ", RDT = " + grv.rdt;

          grv.viewer.setTitle("Oracle GeoRasterViewer" + sRasterId);

          /* Update the viewer with the RenderedImage */
          grv.updateViewer(localImage, true);
        }

        catch(Exception ex)
        {
          // The default is empty, so the alert shows only its fixed first line unless a two-part
          // GeoRasterException message supplies detail.
          String sErr = "";

          if (ex instanceof GeoRasterException)
          {
            StringTokenizer st =
              new StringTokenizer((ex.getMessage()),";");
            if (st.countTokens() == 2)
            {
              st.nextToken();
              sErr = st.nextToken();
            }
          }
          JOptionPane.showMessageDialog(listDisplay,
            "Unable to display GeoRaster object.\n" + sErr,
            "Alert", JOptionPane.ERROR_MESSAGE);
          grv.loading = false;
          grv.updateStatus("Done.");
          rollBack();
          return;
        }

        /* Enable appropriate viewer menu items */

        JMenu menu = grv.jmb.getMenu(1); // pyramids submenu
        // Items are only ever enabled here, never disabled: item 0 needs a level above 0, and item
        // 1 needs a level below the maximum, so with level 0 only item 1 can be switched on.
        for (int i=0; i<menu.getItemCount(); i++)
        {
          if (grv.pyramidLevel > 0 && i == 0)
            menu.getItem(i).setEnabled(true);
          else if (grv.pyramidLevel < grv.jgeor.getMaxPyramidLevel() && i == 1)
            menu.getItem(i).setEnabled(true);
        }

        menu = grv.jmb.getMenu(2); // layers submenu
        // Every item in the layers menu is enabled once an object has been displayed.
        for (int i=0; i<menu.getItemCount(); i++)
          menu.getItem(i).setEnabled(true);

      }
      catch (Exception ex)
      {
        // Errors from closing the statement are ignored so that the query failure itself is still
        // reported and rolled back.
        try
        {
          if (stmt != null)
            stmt.close();
        }
        catch (Exception exc)
        {
        }
        JOptionPane.showMessageDialog(listDisplay,
          "Query Failed: " + ex.getMessage(),
          "Alert", JOptionPane.ERROR_MESSAGE);
        grv.loading = false;
        grv.updateStatus("Done.");
        rollBack();
        return;
      }

      // Reached only when the load succeeded.
      grv.updateStatus("Done.");
    }
    else
    {
      grv.updateStatus("Done.");
    }
  }

  /**
   * Object fields copy references only, so changes made inside those objects after the snapshot
   * are not undone by rollBack.
   */
  private void saveState()
  {
    tp              = grv.tp;
    sp              = grv.sp;
    ip              = grv.ip;
    viewer          = grv.viewer;
    jmb             = grv.jmb;
    jta             = grv.jta;
    metadata        = grv.metadata;
    metaTable       = grv.metaTable;
    sp_meta         = grv.sp_meta;
    status          = grv.status;
    split           = grv.split;
    coords          = grv.coords;
    coordinates     = grv.coordinates;

    cellVals        = grv.cellVals;
    cellValsTable   = grv.cellValsTable;
    cv_meta         = grv.cv_meta;
    layers          = grv.layers;
    layersTable     = grv.layersTable;
    layers_sp       = grv.layers_sp;
    layers_menu     = grv.layers_menu;
    dbMenu          = grv.dbMenu;
    dbTable         = grv.dbTable;
    db_sp           = grv.db_sp;

    rasterid        = grv.rasterid;
    rdt             = grv.rdt;
    tableName       = grv.tableName;
    colName         = grv.colName;

    oldSize         = grv.oldSize;

    startPixX       = grv.startPixX;
    startPixY       = grv.startPixY;
    endPixX         = grv.endPixX;
    endPixY         = grv.endPixY;
    oriPixX         = grv.oriPixX;
    oriPixY         = grv.oriPixY;
    viewWidthPix    = grv.viewWidthPix;
    viewHeightPix   = grv.viewHeightPix;
    curDimX         = grv.curDimX;
    curDimY         = grv.curDimY;
    loading         = grv.loading;
    nViewCols       = grv.nViewCols;
    nViewRows       = grv.nViewRows;
    blockSizeX      = grv.blockSizeX;
    blockSizeY      = grv.blockSizeY;

    jgeor           = grv.jgeor;
    geor            = grv.geor;
    pyramidLevel    = grv.pyramidLevel;
    conn            = grv.conn;
  }

  /**
   * Writes back every field saveState copied; within this class it is called only after saveState
   * has run in the same load.
   */
  private void rollBack()
  {
    grv.tp              = tp;
    grv.sp              = sp;
    grv.ip              = ip;
    grv.viewer          = viewer;
    grv.jmb             = jmb;
    grv.jta             = jta;
    grv.metadata        = metadata;
    grv.metaTable       = metaTable;
    grv.sp_meta         = sp_meta;
    grv.status          = status;
    grv.split           = split;
    grv.coords          = coords;
    grv.coordinates     = coordinates;

    grv.cellVals        = cellVals;
    grv.cellValsTable   = cellValsTable;
    grv.cv_meta         = cv_meta;
    grv.layers          = layers;
    grv.layersTable     = layersTable;
    grv.layers_sp       = layers_sp;
    grv.layers_menu     = layers_menu;
    grv.dbMenu          = dbMenu;
    grv.dbTable         = dbTable;
    grv.db_sp           = db_sp;

    grv.rasterid        = rasterid;
    grv.rdt             = rdt;
    grv.tableName       = tableName;
    grv.colName         = colName;

    grv.oldSize         = oldSize;

    grv.startPixX       = startPixX;
    grv.startPixY       = startPixY;
    grv.endPixX         = endPixX;
    grv.endPixY         = endPixY;
    grv.oriPixX         = oriPixX;
    grv.oriPixY         = oriPixY;
    grv.viewWidthPix    = viewWidthPix;
    grv.viewHeightPix   = viewHeightPix;
    grv.curDimX         = curDimX        ;
    grv.curDimY         = curDimY        ;
    grv.loading         = loading        ;
    grv.nViewCols       = nViewCols      ;
    grv.nViewRows       = nViewRows      ;
    grv.blockSizeX      = blockSizeX     ;
    grv.blockSizeY      = blockSizeY     ;

    grv.jgeor           = jgeor;
    grv.geor            = geor ;
    grv.pyramidLevel    = pyramidLevel;
    grv.conn            = conn;
  }

}
