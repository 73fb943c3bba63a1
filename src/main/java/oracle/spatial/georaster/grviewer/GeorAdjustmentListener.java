/*
 * Refetches raster data when the user scrolls the viewer, with one handler per axis. While a
 * scrollbar is being dragged, it only hides the grid temporarily and shows a scrolling status. On
 * release, it moves the fetched pixel window along that axis, retrieves the window from the
 * database and passes it to the viewer. It shares the window fields with the resize handler. It
 * skips work while a fetch is in progress (loading) or while the scroll pane's size differs from
 * the last size the resize handler recorded.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import oracle.spatial.georaster.GeoRasterException;

public class GeorAdjustmentListener implements AdjustmentListener {
  public GRViewer grv;

  public GeorAdjustmentListener(GRViewer imViewer) {
    this.grv = imViewer;
  }
  public void adjustmentValueChanged(AdjustmentEvent event) {
    try {
      Adjustable sb = event.getAdjustable();
      if (sb.getOrientation() == Adjustable.HORIZONTAL) {
        adjustHorizontal(event);
      } else {
        adjustVertical(event);
      }
    } catch (Exception e) {
      String msg = "Error occurred while retrieving GeoRaster data.";

      // GeoRaster messages carry the readable part after a ';'
      if (e instanceof GeoRasterException) {
        // Only a message with exactly two ';'-separated parts is replaced by its second part; any
        // other message keeps the generic text.
        StringTokenizer st = new StringTokenizer(e.getMessage(), ";");
        if(st.countTokens() == 2) {
        st.nextToken();
        msg = st.nextToken();
    	}
      }
      if(grv.viewer != null) {
        JOptionPane.showMessageDialog(grv.viewer, msg, "Alert",
                                    JOptionPane.ERROR_MESSAGE);
        try {
            // After the alert, the viewer is rebuilt with no raster. If even that fails, the
            // program prints the message and exits.
            grv.makeGRViewer(null, grv.conn, 0, "", "", 0, "");
        }
        catch(Exception ee) {
            System.out.println("Error occurred: " + msg);
            System.exit(0);
        }
      }else {
        System.out.println("Error occurred: " + msg);
      }
    }
  }

  private void adjustHorizontal(AdjustmentEvent event) {
    int colNew = event.getValue();

    if (grv.sp.getHorizontalScrollBar().getValueIsAdjusting()) {
      if (grv.ip.gridOn) {
        grv.ip.tmpGridOff = true;

      }
      if (!grv.status.getText().startsWith("Scrolling")) {
          grv.updateStatus("Scrolling...");
      }
    } else {
      grv.ip.tmpGridOff = false;

      // A size mismatch means a resize is pending or under way, and the resize handler fetches a
      // new window itself.
      if (grv.oldSize.getWidth() != grv.sp.getSize().getWidth() ||
          grv.oldSize.getHeight() != grv.sp.getSize().getHeight()) {
          grv.updateStatus("Done.");
          return;
      }

      if (grv.loading) {
          return;
      }

      // A fetch happens only when the panel is wider than the fetched window or the position has
      // moved before its start, and then only if the visible span leaves the window. Because the
      // nested ifs have no braces, the "Done." status below is set whether or not a fetch ran.
      if ((grv.endPixX < grv.ip.getSize().getWidth()) || (colNew < grv.startPixX))
        if ((colNew + grv.viewer.getWidth() > grv.endPixX) ||
            (colNew < grv.startPixX)) {
            grv.updateStatus("Retrieving from Oracle...");
            grv.viewer.paintComponents(grv.viewer.getGraphics());

            grv.oriPixX = colNew;
            int prevEndPixX = grv.endPixX;
            // The new window ends viewWidthPix past the scroll position, clamped to the image,
            // with 100 extra pixels before it. Example: viewWidthPix 600, colNew 800 and curDimX
            // 2000 give endPixX 1400, startPixX 700 and oriPixX 800.
            grv.endPixX = Math.min(grv.oriPixX + grv.viewWidthPix,
                                   grv.curDimX);
            grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix -
                                     100, 0);

            if(grv.endPixX != grv.curDimX)
                grv.oriPixX = Math.max(grv.endPixX - grv.viewWidthPix, 0);
            else {
                // At the right edge, the origin is set so that the viewer's width ends on the last
                // column, for example 1500 for a 500-pixel viewer and curDimX 2000. If the
                // previous window already ended there, nothing is fetched.
                grv.oriPixX = Math.max(grv.endPixX - grv.viewer.getWidth(), 0);
                if(prevEndPixX == grv.curDimX) {
                    grv.updateStatus("Done.");
                    return;
                }
            }

            try {
              grv.loading = true;             
              RenderedImage rImage = grv.jgeor.getRasterImage(grv.conn,
                  grv.pyramidLevel, grv.startPixX, grv.startPixY,
                  grv.endPixX, grv.endPixY);
              grv.ip.setVisible(false);
              grv.updateViewer(rImage, false);

            } catch (Exception ex) {
              grv.updateStatus("Display operation failed.");
              grv.viewer.paintComponents(grv.viewer.getGraphics());
              grv.loading = false;
              return;
            }
        }
        grv.updateStatus("Done.");
    }
  }

  /**
   * Mirrors the horizontal handler on rows, using the viewer height and curDimY; the fetch keeps
   * the current column range.
   */
  private void adjustVertical(AdjustmentEvent event) {
    int rowNew = event.getValue();

    if (grv.sp.getVerticalScrollBar().getValueIsAdjusting()) {
      if (grv.ip.gridOn) {
        grv.ip.tmpGridOff = true;
      }
      if (!grv.status.getText().startsWith("Scrolling")) {
          grv.updateStatus("Scrolling...");
      }
    } else {
      grv.ip.tmpGridOff = false;

      if (grv.oldSize.getWidth() != grv.sp.getSize().getWidth() ||
          grv.oldSize.getHeight() != grv.sp.getSize().getHeight()) {
          grv.updateStatus("Done.");
          return;
      }

      if (grv.loading) {
          return;
      }

      if ((grv.endPixY < grv.ip.getSize().getHeight()) || (rowNew < grv.startPixY))
        if ((rowNew + grv.viewer.getHeight() > grv.endPixY) ||
            (rowNew < grv.startPixY)) {
            grv.updateStatus("Retrieving from Oracle...");
            grv.viewer.paintComponents(grv.viewer.getGraphics());

            grv.oriPixY = rowNew;
            int prevEndPixY = grv.endPixY;
            grv.endPixY = Math.min(grv.oriPixY + grv.viewHeightPix,
                                   grv.curDimY);
            grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix -
                                     100, 0);

            if(grv.endPixY != grv.curDimY)
                grv.oriPixY = Math.max(grv.endPixY - grv.viewHeightPix, 0);
            else {
                grv.oriPixY = Math.max(grv.endPixY - grv.viewer.getHeight(), 0);
                if(prevEndPixY == grv.curDimY) {
                    grv.updateStatus("Done.");
                    return;
                }
            }

            try {
              grv.loading = true;             
              RenderedImage rImage = grv.jgeor.getRasterImage(grv.conn,
                  grv.pyramidLevel, grv.startPixX, grv.startPixY,
                  grv.endPixX, grv.endPixY);
              grv.ip.setVisible(false);
              grv.updateViewer(rImage, false);

            } catch (Exception ex) {
              grv.updateStatus("Display operation failed.");
              grv.viewer.paintComponents(grv.viewer.getGraphics());
              grv.loading = false;
              return;
            }
        }
        grv.updateStatus("Done.");
    }
  }
}
