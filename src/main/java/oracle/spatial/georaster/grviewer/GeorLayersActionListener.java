/*
 * Lets the user choose which bands feed the red, green and blue channels and then fetch the
 * current view again with them. List selections change the JGeoRaster band defaults at once, but
 * the picture changes only when a "Retrieve" command fetches the same pyramid level and pixel
 * window again. Both handlers share an error path that shows an alert and rebuilds the viewer on
 * its existing connection.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import oracle.spatial.georaster.GeoRasterException;

public class GeorLayersActionListener implements ActionListener, ListSelectionListener
{
  GRViewer grv;

  public GeorLayersActionListener(GRViewer grv)
  {
    this.grv = grv;
  }

  /**
   * The list's name selects the channel; names other than RED, GREEN or BLUE after trimming are
   * ignored, and an empty selection makes trim throw, which leads to the error path below.
   */
  public void valueChanged(ListSelectionEvent lse)
  {
    try
    {
      JList jl = (JList)lse.getSource();
      String band = jl.getName();
      int iBandValue = Integer.parseInt(((String)jl.getSelectedValue()).trim());

      if (band.trim().compareTo("RED") == 0)
        grv.jgeor.setDefaultRed(iBandValue);
      else if (band.trim().compareTo("GREEN") == 0)
        grv.jgeor.setDefaultGreen(iBandValue);
      else if (band.trim().compareTo("BLUE") == 0)
        grv.jgeor.setDefaultBlue(iBandValue);
    }
    catch (Exception e)
    {
      String sErr = "Error occurred while retrieving GeoRaster data.";

      if (e instanceof GeoRasterException)
      {
        StringTokenizer st =
          new StringTokenizer((e.getMessage()),";");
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
          // The viewer is rebuilt on the current connection; if rebuilding fails, the process
          // exits.
          grv.makeGRViewer (null, grv.conn, 0, "", "", 0, "");
        }
        catch(Exception exc)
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

  public void actionPerformed(ActionEvent e)
  {
    try
    {
      String s = e.getActionCommand();

      if (s.startsWith("Retrieve"))
      {
        // The flag is set while GeorDBActionListener is loading an object, and it is also set just
        // below.
        if (grv.loading)
        {
          JOptionPane.showMessageDialog((Component)e.getSource(),
            "Cannot initiate new load request while loading from Oracle. \n"+
            "Please try again when current request is complete.",
            "Alert", JOptionPane.ERROR_MESSAGE);
          return;
        }

        grv.updateStatus("Retrieving from Oracle...");
        // Painting now makes the status text visible before the blocking fetch.
        grv.viewer.paintComponents(grv.viewer.getGraphics());
        grv.loading = true;

        try
        {
          RenderedImage localImage =
                grv.jgeor.getRasterImage(grv.conn, grv.pyramidLevel,
                                          grv.startPixX, grv.startPixY,
                                          grv.endPixX, grv.endPixY);

          /* Update the viewer with the RenderedImage */
          grv.updateViewer(localImage, false);
          grv.viewer.repaint();
        }
        catch(Exception ex)
        {
          // On failure the band defaults chosen stay in effect and the view is not rolled back;
          // only the loading flag is cleared.
          grv.updateStatus("Load failed with indicated layer defaults.");
          grv.viewer.paintComponents(grv.viewer.getGraphics());
          grv.loading = false;
          return;
        }

        grv.updateStatus("Done.");

      }
    }
    catch (Exception ex)
    {
      String sErr = "Error occurred while retrieving GeoRaster data.";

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
          grv.makeGRViewer (null, grv.conn, 0, "", "", 0, "");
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
}
