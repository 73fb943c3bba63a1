/*
 * Handles the GeoRaster viewer's menu commands by testing the prefix of each action command in a
 * fixed order. Every branch reads and writes public state on the shared GRViewer: the grid flags
 * and colour on its image panel, the database connection, the pyramid level and the pixel window.
 * Load first collects connection details in a modal form when no connection exists, then queries
 * the GeoRaster catalog and opens a tree table whose OK button hands off to GeorDBActionListener.
 * Layers and Cell Values open dialogs wired to their own listeners. Any other command reaches the
 * fetch path, which recomputes the pixel window for the new level, reads that region and rebuilds
 * the view, restoring the old view if the read fails.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.RenderedImage;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeCellRenderer;

import java.awt.event.KeyAdapter;

import oracle.bali.ewt.graphics.ImageUtils;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableModel;
import oracle.spatial.georaster.grviewer.grtreetable.GeorTreeTableNode;
import oracle.spatial.georaster.grviewer.grtreetable.JTreeTable;

/**
 * Holds nothing beyond its two constructor arguments, so every effect of a command goes through
 * fields and methods of grv.
 */
public class GeorMenuActionListener implements ActionListener {
  /**
   * Viewer whose public fields are the state shared by every branch, including the loading flag
   * tested first.
   */
  GRViewer grv;
  JDialog cellvals;

  public GeorMenuActionListener(GRViewer grv, JDialog cellvals) {
    this.grv = grv;
    this.cellvals = cellvals;
  }

  /**
   * Because each test uses startsWith, a command only has to begin with its key phrase, and the
   * first match wins. Grid, colour, About, Load, Layers and Cell Values return early. Anything
   * else falls through to the fetch path, and the pyramid level changes only for the two zoom
   * prefixes.
   */
  public void actionPerformed(ActionEvent ae) {
    try {
      // While a fetch is running (loading is set further down), menu commands are dropped rather
      // than queued.
      if (grv.loading) {
        return;
      }

      String actionCommand = ae.getActionCommand();
      // The scroll bar values are the top-left pixel of the visible area at the current level.
      // They are stored as the view origin before dispatch because the zoom arithmetic rescales
      // them.
      int hScrollIndex = grv.sp.getHorizontalScrollBar().getValue();
      int vScrollIndex = grv.sp.getVerticalScrollBar().getValue();

      grv.oriPixX = hScrollIndex;
      grv.oriPixY = vScrollIndex;

      //if the Grid On option is chosen
      if (actionCommand.startsWith("Grid On")) {
        // The grid branches only set panel flags and repaint, then return before the fetch path,
        // so no raster data is read again.
        grv.ip.gridOn = true;
        grv.ip.firstTime = true;

        //repaint JPanel to show grids on the image
        grv.viewer.repaint();
        return;
      }

      ///if the Grid Off option is chosen
      if (actionCommand.startsWith("Grid Off")) {
        grv.ip.gridOn = false;

        //repaint JPanel to turn grids off
        grv.viewer.repaint();
        return;
      }

      //if grid color option is chosen
      if (actionCommand.startsWith("Grid Colors")) {
        // grv.jcc is one chooser reused on every call, so the dialog opens on the last colour
        // picked.
        ActionListener acceptGridColor = new AbstractAction() {
          /**
             * This method deals with the 'OK' button, it accepts the
             * color chosen from the color dialog.
             */
          public void actionPerformed(ActionEvent ae) {
            // The colour reaches the panel only through OK; Cancel leaves gridColor as it was.
            grv.ip.gridColor = grv.jcc.getColor();

            //set color object
            grv.jcc.setColor(grv.ip.gridColor);

            //if grid is on, repaint the JPanel to reflect the new color that the grid uses
            if (grv.ip.gridOn) {
              grv.viewer.repaint();
            }
          } //actionPerformed
        };

        ActionListener cancelGridColor = new AbstractAction() {
          /**
          * This method deals with the cancel button's action,
          * which does nothing but closes the dialog box.
          */
          public void actionPerformed(ActionEvent ae) {
          }
        }; //AbstractAction

        //pull out the colordialog box, which uses two actionlisteners defined above
        JDialog gridDialog = JColorChooser.createDialog(grv.viewer,
                             "Choose a Color:", true, grv.jcc,
                             acceptGridColor, cancelGridColor);
        // The dialog was created modal, so this call blocks until OK or Cancel closes it.
        gridDialog.setVisible(true);

        return;
      } //Grid Colors

      //About window
      if (actionCommand.startsWith("About")) {
        JOptionPane.showMessageDialog(grv.viewer,
                                      "Oracle Spatial GeoRasterViewer, version 10.1.\n" +
                                      "Copyright (c) 2003, Oracle Corporation.  All rights reserved.",
                                      "About: Oracle Spatial GeoRasterViewer",
                                      JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      if (actionCommand.startsWith("Load")) {
        try {
          // With no connection yet, a modal form collects host, database, port, user, password,
          // client type and prefetch into text fields stored on grv. The OK button's
          // GeorDBActionListener reaches those fields through grv.
          if (grv.conn == null) {
            //the following are for entering database informations
            //such as hostname, port, instance, etc to update the
            //user input to the data members used in connecting to DB
            final JDialog dbInfo = new JDialog(grv.viewer,
                                               "Enter Connection Info:", true);
            dbInfo.setSize(300, 300);
            JLabel hostL, dbNameL, portL, clientTypeL, rowPrefL, dbUserL,
                   dbPasswdL;

            GridBagLayout gbLayout;
            gbLayout = new GridBagLayout();

            GridBagConstraints gbConstraints;
            gbConstraints = new GridBagConstraints();
            dbInfo.getContentPane().setLayout(gbLayout);
            gbConstraints.fill = GridBagConstraints.BOTH;
            gbConstraints.weightx = 1.0;
            // Each label spans two cells, and each field takes REMAINDER, which ends the GridBag
            // row. This keeps every label on the same row as its field.
            gbConstraints.gridwidth = 2;

            hostL = new JLabel("Hostname or IP Address");
            hostL.setName("host");
            gbLayout.setConstraints(hostL, gbConstraints);
            dbInfo.getContentPane().add(hostL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            grv.hostTF = new JTextField(10);
            grv.hostTF.setName("hostTF");
            gbLayout.setConstraints(grv.hostTF, gbConstraints);
            dbInfo.getContentPane().add(grv.hostTF);

            gbConstraints.gridwidth = 2;
            gbConstraints.weightx = 1.0;
            dbNameL = new JLabel("Database Name");
            gbLayout.setConstraints(dbNameL, gbConstraints);
            dbInfo.getContentPane().add(dbNameL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            grv.dbNameTF = new JTextField(10);
            grv.dbNameTF.setName("dbNameTF");
            gbLayout.setConstraints(grv.dbNameTF, gbConstraints);
            dbInfo.getContentPane().add(grv.dbNameTF);

            gbConstraints.gridwidth = 2;
            portL = new JLabel("Port #");
            gbLayout.setConstraints(portL, gbConstraints);
            dbInfo.getContentPane().add(portL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            grv.portTF = new JTextField(10);
            grv.portTF.setName("portTF");
            gbLayout.setConstraints(grv.portTF, gbConstraints);
            dbInfo.getContentPane().add(grv.portTF);

            gbConstraints.gridwidth = 2;
            dbUserL = new JLabel("Username");
            gbLayout.setConstraints(dbUserL, gbConstraints);
            dbInfo.getContentPane().add(dbUserL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            grv.dbUserTF = new JTextField(10);
            grv.dbUserTF.setName("dbUserTF");
            gbLayout.setConstraints(grv.dbUserTF, gbConstraints);
            dbInfo.getContentPane().add(grv.dbUserTF);

            gbConstraints.gridwidth = 2;
            dbPasswdL = new JLabel("Password");
            gbLayout.setConstraints(dbPasswdL, gbConstraints);
            dbInfo.getContentPane().add(dbPasswdL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;

            //hidden textfield
            grv.dbPasswdInvisible = new JTextField(10);

            //visible field that only shows '*' for each typed character
            grv.dbPasswdTF = new JTextField(10);
            // The real text is kept in dbPasswdInvisible, which is never added to the dialog,
            // while the visible field only shows asterisks. keyTyped runs before Swing inserts the
            // character, so rewriting the event's char changes what the visible field displays.
            grv.dbPasswdTF.addKeyListener(new KeyAdapter() {
              public void keyTyped(KeyEvent ke) {
                String temp = grv.dbPasswdInvisible.getText();

                // Backspace drops the last stored character if there is one and leaves the event
                // alone, so the visible field also loses one asterisk. Any other typed character
                // is appended: with "ab" stored, typing x stores "abx" and the field shows "***".
                if (ke.getKeyChar() == '\b') {
                  if (temp.length() > 0) {
                    temp = temp.substring(0, temp.length() - 1);
                  }
                  grv.dbPasswdInvisible.setText(temp);
                } else {
                  temp = temp + Character.toString(ke.getKeyChar());
                  grv.dbPasswdInvisible.setText(temp);
                  ke.setKeyChar('*');
                }
              } //keyTyped
            });

            grv.dbPasswdTF.setName("dbPasswdTF");
            gbLayout.setConstraints(grv.dbPasswdTF, gbConstraints);
            dbInfo.getContentPane().add(grv.dbPasswdTF);

            gbConstraints.gridwidth = 2;
            clientTypeL = new JLabel("Client Type (e.g. thin, oci8, etc)");
            gbLayout.setConstraints(clientTypeL, gbConstraints);
            dbInfo.getContentPane().add(clientTypeL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            grv.clientTypeTF = new JTextField(10);
            grv.clientTypeTF.setName("clientTypeTF");
            gbLayout.setConstraints(grv.clientTypeTF, gbConstraints);
            dbInfo.getContentPane().add(grv.clientTypeTF);

            gbConstraints.gridwidth = 2;
            rowPrefL = new JLabel("Row Prefetch");
            gbLayout.setConstraints(rowPrefL, gbConstraints);
            dbInfo.getContentPane().add(rowPrefL);

            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            grv.rowPrefTF = new JTextField(10);
            grv.rowPrefTF.setName("rowPrefTF");
            gbLayout.setConstraints(grv.rowPrefTF, gbConstraints);
            dbInfo.getContentPane().add(grv.rowPrefTF);

            //OK button
            gbConstraints.weightx = 0.0;
            // gridwidth is still REMAINDER from the row above, so the button sits alone on the
            // last row.
            JButton ok = new JButton("OK");
            ok.setActionCommand("Connection");
            // The "Connection" command tells the shared DB listener to connect using the fields on
            // grv.
            ok.addActionListener(new GeorDBActionListener(grv, null, dbInfo,
                                                          null));

            gbLayout.setConstraints(ok, gbConstraints);
            dbInfo.getContentPane().add(ok);

            dbInfo.pack();
            // The dialog is modal, so this blocks until it closes. The check below then runs in
            // the same call, so a connection made from the form goes straight on to the object
            // list.
            dbInfo.setVisible(true);
          }

          // This is not an else: it tests grv.conn again after the modal form, and when no
          // connection resulted the Load action ends without a list.
          if (grv.conn != null) {
            //connected: list the GeoRaster objects to choose from
            if (grv.loadSelect == null) {
              // Both fonts are created on the first Load and reused afterwards; the selection
              // listener uses them to mark levels.
              grv.loadSelect = new Font("Helvetica", Font.BOLD, 14);
            }

            if (grv.loadNotSelect == null) {
              grv.loadNotSelect = new Font("Helvetica", Font.PLAIN, 10);
            }

            final JDialog dbContentListWin = new JDialog(grv.viewer,
                                                         "Select a GeoRaster Object",
                                                         false);
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;

            dbContentListWin.getContentPane().setLayout(new BorderLayout());

            //first, collect the GeoRaster objects visible to the user
            ResultSet _rs;
            PreparedStatement _stmt;
            CallableStatement _stmt3;
            // Each catalog row describes one GeoRaster object: its table, column, raster id and
            // raster data table.
            _stmt = grv.conn.prepareStatement(
            "select table_name, column_name, raster_id, rdt_table_name from all_sdo_geor_sysdata");
            _rs = _stmt.executeQuery();

            Hashtable ts = new Hashtable(); //for both GeoRaster Tables (k) and GeoRaster Columns (v)
            // Rows are grouped as table, then column, then a Vector of {raster_id, data table,
            // id}. Repeated table/column pairs append to the same Vector, so a column lists every
            // one of its objects.
            while (_rs.next()) {
              String t = _rs.getString(1);
              String c = _rs.getString(2);
              String r = _rs.getString(3);
              String rt = _rs.getString(4);

              /* retrieving georaster object name */
              String name = "";

              // Table and column are identifiers, so they are spliced into the SQL text. Only the
              // raster data table name is bound, in upper case. Exactly one row is expected: the
              // result of next() is not checked, so an empty result makes getString raise
              // SQLException, and the catch below ends the Load action with an alert and no window.
              String georQuery =
               "select sdo_geor.getId(" + c + ")" + " from " + t + " a where " +
               "a." + c + ".rasterid = " + r + " and " +
               "a." + c + ".rasterdatatable = ?";

              _stmt3 = grv.conn.prepareCall(georQuery);
              _stmt3.setString(1, rt.toUpperCase());

              ResultSet _rs3 = _stmt3.executeQuery();
              _rs3.next();
              name = _rs3.getString(1);

              _stmt3.close();

              Hashtable h_rts2 = (Hashtable)ts.get(t); //for GeoRaster Tables
              String objInfo2[] = new String[3]; //contents of this array = 1) raster_id, 2) rasterdatatable and 3) georObjName

              // A null id becomes an empty string so the object node still gets a text value.
              if (name == null) {
                name = "";
              }

              objInfo2[2] = name;
              objInfo2[0] = r;
              objInfo2[1] = rt;

              if (h_rts2 == null) { //if (k) group doesn't exist
                Hashtable h_rts = new Hashtable();
                Vector vecs = new Vector();
                vecs.addElement(objInfo2);
                h_rts.put(c, vecs);
                ts.put(t, h_rts);
              } else { //k group exists
                Vector vec = (Vector)h_rts2.get(c);

                if (vec == null) {
                  vec = new Vector();
                }

                vec.addElement(objInfo2);
                h_rts2.put(c, vec);
                // Putting back the same Hashtable changes nothing, because the new entry is
                // already reachable through h_rts2.
                ts.put(t, h_rts2);
              }
            }
            // The outer statement is closed only after every row is read, because each id query
            // runs while its result set is still open.
            _stmt.close();

            //----second, use JTree and JTable to browse and select the table
            /**
               * Using the georaster table(k)/georaster column(v),
               * create a JTree (JTreeTable) object to be displayed
               */

            Enumeration e = ts.keys();
            String key;
            // The tree has four levels: user, table, column and object. Table and column nodes
            // carry empty data fields. Object nodes have an empty name and carry the raster id,
            // data table and id.
            GeorTreeTableNode GRroot = new GeorTreeTableNode(grv.conn.
                                      getMetaData().getUserName(), "User", "",
                                      "", ""); //use the connected user name as the root node

            // Hashtable enumeration order is unspecified, so tables and columns appear in no
            // guaranteed order.
            while (e.hasMoreElements()) {
              key = (String)e.nextElement(); //key = georaster table (k)
              GeorTreeTableNode GeorTabNode = new GeorTreeTableNode(key,
                  "GeoRaster Table", "", "", "");
              GRroot.add(GeorTabNode);

              Hashtable h = (Hashtable)ts.get(key);
              Enumeration e1 = h.keys();

              while (e1.hasMoreElements()) {
                // key is reused here for the column name. The table node and its map were taken
                // before this reassignment, and the outer loop reads a fresh key from e on each
                // pass.
                key = (String)e1.nextElement(); //k = GeoRaster column, v = vector of object infos

                GeorTreeTableNode GeorColNode = new GeorTreeTableNode(key,
                    "GeoRaster Column", "", "", "");
                GeorTabNode.add(GeorColNode);

                Vector v = (Vector)h.get(key); // each element = raster_id, rasterdatatable, sdo_geor.getId

                /**
                   * for each column, get all raster_id and sdo_geor.getId
                   */
                for (int j = 0; j < v.size(); j++) {
                  String[] dta = (String[])v.elementAt(j);
                  GeorTreeTableNode GeorObjNode = new GeorTreeTableNode("",
                      "GeoRaster Object", dta[0], dta[1], dta[2]);
                  GeorColNode.add(GeorObjNode);
                }
              }
            }

            // Create a model with the root node as the 'tree'.
            GeorTreeTableModel tableModel = new GeorTreeTableModel(GRroot);
            JTreeTable treeTable = new JTreeTable(tableModel);

            // Display tree with camera.gif icon.
            DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
            // camera.gif is resolved against this class.
            Image leafImage =
              ImageUtils.getImageResource(GeorMenuActionListener.class, "camera.gif");
            renderer.setLeafIcon(new ImageIcon(leafImage));
            treeTable.getTree().setCellRenderer(renderer);
            treeTable.setRowHeight(treeTable.getRowHeight() + 5);
            JScrollPane treeScrollPane = new JScrollPane(treeTable);

            // BorderLayout sets the centre component's bounds when it lays out, so the window size
            // set below decides what is visible.
            treeScrollPane.setSize(1000, 480);
            dbContentListWin.getContentPane().add(treeScrollPane, "Center");

            // The level labels above the list: the selected row's level is shown in loadSelect.
            JLabel[] levelLabels = { new JLabel("GeoRaster Table"),
                                     new JLabel("GeoRaster Column"),
                                     new JLabel("GeoRaster Object") };
            JPanel levelPanel = new JPanel(gbl);
            gbc.weightx = 1.0;
            // All three level labels start in the unselected font; the tree selection listener
            // changes them as rows are picked.
            for (int i = 0; i < levelLabels.length; i++) {
              levelLabels[i].setFont(grv.loadNotSelect);
              gbl.setConstraints(levelLabels[i], gbc);
              levelPanel.add(levelLabels[i]);
            }
            dbContentListWin.getContentPane().add(levelPanel, "North");
            // The listener gets the labels and the window, so it can restyle the labels on
            // selection.
            treeTable.getTree().addTreeSelectionListener(
              new GeorTreeSelectionListener(grv, levelLabels, dbContentListWin));
            // The tree table is kept on grv, since the OK listener below is given only grv and the
            // window.
            grv.dbContents = treeTable;

            //put OK button below the JTree window
            JButton loadOK;
            GeorDBActionListener georDBListener = new GeorDBActionListener(grv,
                                                      null, dbContentListWin,
                                                      null);

            loadOK = new JButton("ok");
            // "Load from DB" selects the loading action in GeorDBActionListener, which reads the
            // selection from the tree table stored on grv.
            loadOK.setActionCommand("Load from DB");
            loadOK.addActionListener(georDBListener);
            dbContentListWin.getContentPane().add(loadOK, "South");

            dbContentListWin.setSize(1000, 500);
            // The window is non-modal, so this returns at once: the Load branch ends while the
            // list stays open.
            dbContentListWin.setVisible(true);
          }
        } catch (SQLException sqle) {
          // Any SQL failure, whether in the catalog query, an id query or the metadata call, ends
          // Load here with the driver's message, and the outer handler is never reached.
          JOptionPane.showMessageDialog(grv.viewer, "Query Failed: " + sqle.getMessage(),
                                        "Alert", JOptionPane.ERROR_MESSAGE);
        }

        return;
      } // "Load"

      //layer (band) mapping window
      if (actionCommand.startsWith("Layers")) {
        // Band entries are 1-based labels: with 4 bands, each list shows "1" to "4".
        String[] numbands = new String[grv.jgeor.getNumBands()];

        for (int i = 0; i < grv.jgeor.getNumBands(); i++) {
          numbands[i] = Integer.toString(i + 1); //band numbers shown starting at 1
        }

        final JDialog layerSelW = new JDialog(grv.viewer);
        layerSelW.setTitle("Layer Mapping");
        layerSelW.setSize(300, 300);

        /**
           * Layers Mapping window: RGB band selection
           */
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        layerSelW.getContentPane().setLayout(gb);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;

        // Red and Green take one cell each; Blue takes REMAINDER and closes the header row.
        JLabel r1 = new JLabel("Red");
        gb.setConstraints(r1, gbc);
        layerSelW.getContentPane().add(r1);

        JLabel g1 = new JLabel("Green");
        gb.setConstraints(g1, gbc);
        layerSelW.getContentPane().add(g1);

        gbc.gridwidth = GridBagConstraints.REMAINDER;

        JLabel b1 = new JLabel("Blue");
        gb.setConstraints(b1, gbc);
        layerSelW.getContentPane().add(b1);
        gbc.weightx = 1.0;
        gbc.weighty = 5.0;
        // RELATIVE height and weighty 5 give the list row most of the extra height and leave the
        // last row for the button.
        gbc.gridheight = GridBagConstraints.RELATIVE;
        gbc.gridwidth = 1;

        //JList window, single selection
        JList r = new JList(numbands);
        // Each list gets its own listener instance, and its name (RED, GREEN, BLUE) is the only
        // thing that tells the three lists apart.
        r.addListSelectionListener(new GeorLayersActionListener(grv));
        r.setName("RED");
        r.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane rsp = new JScrollPane(r);
        gb.setConstraints(rsp, gbc);
        layerSelW.getContentPane().add(rsp);

        JList g = new JList(numbands);
        g.addListSelectionListener(new GeorLayersActionListener(grv));
        g.setName("GREEN");
        g.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane gsp = new JScrollPane(g);
        gb.setConstraints(gsp, gbc);
        layerSelW.getContentPane().add(gsp);

        JList b = new JList(numbands);
        b.addListSelectionListener(new GeorLayersActionListener(grv));
        b.setName("BLUE");
        b.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JScrollPane bsp = new JScrollPane(b);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gb.setConstraints(bsp, gbc);
        layerSelW.getContentPane().add(bsp);
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 1.0;

        //OK button for the second window
        JButton ok = new JButton("OK");
        // The dialog was sized to 300 before this line, so the button asks for that width and a
        // height of 10.
        ok.setPreferredSize(new Dimension(layerSelW.getWidth(), 10));
        ok.addActionListener(new GeorLayersActionListener(grv));
        ok.setActionCommand("Retrieve");
        gb.setConstraints(ok, gbc);
        layerSelW.getContentPane().add(ok);

        // Keeping the dialog on grv lets code outside this method reach it after this branch
        // returns.
        grv.layers = layerSelW;
        layerSelW.setVisible(true);
        return;
      } // end- Layers window

      if (actionCommand.startsWith("Cell Values")) {
        //just pull out frame, size and new cellvals info window
        grv.cellVals = new JDialog(grv.viewer, "Cell Values", false);

        JScrollPane cvsp = new JScrollPane(); // for table

        Object[] columnNames = { "Band", "Value" };
        // The table has one row per band plus a leading row that repeats "Layer"/"Value" inside
        // the table body. With 3 bands there are rows 0 to 3: band rows hold "1" to "3" and an
        // empty value cell.
        Object[][] data = new Object[grv.jgeor.getNumBands() + 1][2];
        data[0][0] = "Layer";
        data[0][1] = "Value";
        for(int i = 1; i < grv.jgeor.getNumBands() + 1; i++){
            data[i][0] = String.valueOf(i);
            data[i][1] = "";
        }
        // JTable(Object[][], Object[]) builds a DefaultTableModel whose getColumnClass is Object
        // for every column, so removing the Object editor below covers both columns.
        grv.cellValsTable = new JTable(data, columnNames);
        grv.cellValsTable.setCellEditor(null);

        //remove the default editor so the cells stay uneditable
        grv.cellValsTable.setDefaultEditor(grv.cellValsTable.getModel().
                                           getColumnClass(0), null);

        cvsp.setViewportView(grv.cellValsTable);

        grv.cellVals.setSize(300, 300);
        grv.cellVals.getContentPane().setLayout (new BorderLayout());
        // Index 0 puts the scroll pane first in the content pane's component order.
        grv.cellVals.getContentPane().add(cvsp, "Center", 0);
        cvsp.setSize(grv.cellVals.getSize());

        grv.cellValsTable.setSize(grv.cellVals.getSize());
        grv.cellVals.setVisible(true);
        grv.cellValsTable.getTableHeader().setVisible(true);
        grv.cellValsTable.setVisible(true);
        cvsp.setVisible(true);
        return;

      } //Cell Values

      //Zoom In and Zoom Out from here
      int[] was = grv.getView();

      //ZOOM IN
      if (actionCommand.startsWith("Zoom In")) {
        //go to the previous level in the pyramid

        if (grv.pyramidLevel <= 0) {
          // Level 0 is full resolution, so zooming in from it returns with the view untouched.
          return;
        }

        // One level down doubles the level's pixel size. Example: a 4000x3000 raster at level 2 is
        // 1000x750; after zoom in it is level 1 and 2000x1500.
        grv.pyramidLevel--;

        //scale factor of the pyramid level
        int scale = (int)Math.pow(2, grv.pyramidLevel);
        // (int)Math.pow(2, level) is the reduction factor: level 3 gives 8, so a width of 4000
        // becomes 500. Integer division drops remainders.
        grv.curDimX = (int)(grv.jgeor.getGeometricDimension().getWidth()) /
                      scale;
        grv.curDimY = (int)(grv.jgeor.getGeometricDimension().getHeight()) /
                      scale;
        // Doubling keeps the same ground point under the origin: pixel 300 at level 1 is pixel 600
        // at level 0.
        grv.oriPixX *= 2;
        grv.oriPixY *= 2;

        //set new starting and ending pixels
        grv.startPixX = grv.oriPixX - 100;
        // The fetch window starts 100 pixels before the origin and ends at origin plus view size,
        // clipped to the level's size.
        grv.startPixY = grv.oriPixY - 100;
        grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100,
                               grv.curDimX);
        grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100,
                               grv.curDimY);

        // Computing start again from the clipped end keeps a full-width window near the right or
        // bottom edge. Example: width 4000, view 800, origin 3500 gives start 3400, then end
        // min(4300, 4000) = 4000, then start 3100.
        grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
        grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);

        // The origin stays 100 pixels inside the window unless the window met the left or top
        // edge. Continuing the example, 4000 - 900 > 0 gives origin 3200. With origin 50 instead:
        // end 850, start 0, origin 0.
        grv.oriPixX = ((grv.endPixX - grv.viewWidthPix - 100) > 0) ?
                      grv.startPixX + 100 : grv.startPixX;
        grv.oriPixY = ((grv.endPixY - grv.viewHeightPix - 100) > 0) ?
                      grv.startPixY + 100 : grv.startPixY;
      } //zoom in

      //ZOOM OUT
      else if (actionCommand.startsWith("Zoom Out")) {
        //go to the subsequent level in the pyramid

        if (grv.pyramidLevel >= grv.jgeor.getMaxPyramidLevel()) {
          // At the coarsest level there is nothing to zoom out to, so nothing is fetched.
          return;
        }

        grv.pyramidLevel++;

        //set new dimension
        int scale = (int)Math.pow(2, grv.pyramidLevel);
        grv.curDimX = (int)(grv.jgeor.getGeometricDimension().getWidth()) /
                      scale;
        grv.curDimY = (int)(grv.jgeor.getGeometricDimension().getHeight()) /
                      scale;
        // Integer halving maps the origin onto the coarser level: 601 becomes 300. The window
        // clamps below work the same way as for zoom in.
        grv.oriPixX /= 2;
        grv.oriPixY /= 2;

        //set new starting and ending pixels
        grv.startPixX = grv.oriPixX - 100;
        grv.startPixY = grv.oriPixY - 100;
        grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100,
                               grv.curDimX);
        grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100,
                               grv.curDimY);

        grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
        grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);

        grv.oriPixX = ((grv.endPixX - grv.viewWidthPix - 100) > 0) ?
                      grv.startPixX + 100 : grv.startPixX;
        grv.oriPixY = ((grv.endPixY - grv.viewHeightPix - 100) > 0) ?
                      grv.startPixY + 100 : grv.startPixY;
      } //zoom out

      try {
        grv.updateStatus("Retrieving from Oracle...");
        // This paints at once so the status text shows before the synchronous fetch below occupies
        // the thread.
        grv.viewer.paintComponents(grv.viewer.getGraphics());

        // Raised before the fetch so menu events arriving meanwhile return at the top; the failure
        // branch below clears it.
        grv.loading = true;

        // Grid lines follow the storage block size at the current level, so they mark block
        // boundaries.
        int bsx = grv.jgeor.getColumnBlockSize(grv.pyramidLevel);
        int bsy = grv.jgeor.getRowBlockSize(grv.pyramidLevel);

        // Vertical line j sits at x = (j+1)*bsx: with bsx 256, the lines fall at 256, 512 and so
        // on. Each runs to the taller of the image and the viewport so it reaches the bottom edge.
        for (int j = 0; j < grv.gridLinesX.length; j++) {
          int pix = (j + 1) * bsx;

          grv.gridLinesX[j].setLine(pix, 0.0, pix,
                                    Math.max(grv.curDimY, grv.viewHeightPix));
        }

        for (int j = 0; j < grv.gridLinesY.length; j++) {
          int pix = (j + 1) * bsy;

          grv.gridLinesY[j].setLine(0.0, pix,
                                    Math.max(grv.curDimX, grv.viewWidthPix), pix);
        }

        // Start is clamped to 0 and end to the level's size, so the request never leaves the
        // raster's extent at this level.
        RenderedImage img = grv.jgeor.getRasterImage(grv.conn, 
              grv.pyramidLevel, 
              Math.max(grv.startPixX, 0), 
              Math.max(grv.startPixY, 0), 
              Math.min(grv.endPixX, grv.curDimX), 
              Math.min(grv.endPixY, grv.curDimY));

        grv.ip.setVisible(false);
        grv.sp.setVisible(false);

        /**
           * Zoom icon grey out
           * - check what level we are on (zoom in (when in most detailed lv),
           * zoom out (when in most undetailed lv))
           */
        JMenu menu;
        JMenuItem item;
        String menuItem = "";

        // Zoom In is greyed at level 0 and Zoom Out at the maximum level, and all other items in
        // menu 1 are enabled. When the maximum level is 0, only the first branch runs, so Zoom Out
        // stays enabled, but the guard above stops it before any fetch.
        if (grv.pyramidLevel == 0) {
          menuItem = "Zoom In";
        } else if (grv.pyramidLevel == grv.jgeor.getMaxPyramidLevel()) {
          menuItem = "Zoom Out";
        }

        // A non-empty menuItem means one item must be disabled; otherwise the else branch enables
        // every item.
        if (menuItem.compareTo("") != 0) {
          menu = grv.jmb.getMenu(1);

          for (int i = 0; i < menu.getItemCount(); i++) {
            item = menu.getItem(i);

            if (!(item.getText().startsWith(menuItem))) {
              item.setEnabled(true);
            } else {
              item.setEnabled(false);
            }
          }
        } else {
          menu = grv.jmb.getMenu(1);

          for (int i = 0; i < menu.getItemCount(); i++) {
            item = menu.getItem(i);
            item.setEnabled(true);
          }
        }

        // The fetched region replaces the displayed image.
        grv.updateViewer(img, false);
        grv.updateStatus("Done.");

      }
      catch (Exception e) {
        // On any failure in the fetch block, the view saved in was before the zoom is restored and
        // loading is cleared. The outer handler is not involved.
        grv.setView(was);
        grv.updateStatus("Zoom operation failed.");
        grv.viewer.paintComponents(grv.viewer.getGraphics());
        grv.loading = false;
        return;
      }

      grv.updateStatus("Done.");

    } // outer try for menuactionlistener
    catch (Exception aEx) {
      /* can be either GeoRasterException or SQLException */
      String errMsg = "Error occurred while retrieving GeoRaster data.";

      // A GeoRaster message made of exactly two ';'-separated parts shows only the second part:
      // "X;Bad level" becomes "Bad level". Any other shape keeps the generic text.
      if (aEx instanceof GeoRasterException) {
        StringTokenizer st = new StringTokenizer(aEx.getMessage(), ";");
        if (st.countTokens() == 2) {
          st.nextToken();
          errMsg = st.nextToken();
        }
      }

      if (grv.viewer != null) {
        JOptionPane.showMessageDialog(grv.viewer,
                                      errMsg,
                                      "Alert",
                                      JOptionPane.ERROR_MESSAGE);

        try {
          // After the alert, the viewer is rebuilt with no image but the same connection, so the
          // window stays usable.
          grv.makeGRViewer(null, grv.conn, 
                           0, "", "", 0, "");
        } catch (Exception e) {
          System.out.println("Error occurred: " + errMsg);
          // If the rebuild itself fails, the error is printed and the process exits.
          System.exit(0);
        }
      } else {
        // Without a viewer window there is nothing to show a dialog on, so the error goes to
        // standard output only.
        System.out.println("Error occurred: " + errMsg);
      }
    }
  } //actionPerformed
}
