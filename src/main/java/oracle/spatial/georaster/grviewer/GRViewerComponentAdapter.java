/*
 * Reacts to a resize of the viewer component by recomputing the pixel window of the raster to
 * fetch at the current pyramid level, then fetching that window and handing the image to the
 * viewer. All state lives in shared GRViewer fields, and the start, end and origin pixels computed
 * here are what the scroll listener later compares scroll positions against.
 */
package oracle.spatial.georaster.grviewer;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public class GRViewerComponentAdapter extends ComponentAdapter {
  GRViewer grv;
  public GRViewerComponentAdapter(GRViewer imViewer) {
    grv = imViewer;
  }

  public void componentResized(ComponentEvent event) {
    Dimension newSize = event.getComponent().getSize();
    // Repeated events with an unchanged size return here, so no refetch happens.
    if (newSize.getWidth() == grv.oldSize.getWidth() &&
        newSize.getHeight() == grv.oldSize.getHeight()) {
      return;
    }
    grv.oldSize = newSize;
    grv.loading = true;
    grv.updateStatus("Resized. Retrieving from Oracle...");

    // the view is fetched with a 100 pixel margin beyond the visible area
    grv.viewWidthPix = (int)newSize.getWidth() + 100;
    grv.viewHeightPix = (int)newSize.getHeight() + 100;

    if (grv.jgeor != null) {
      grv.nViewRows = Math.min(
              grv.grvCeil((double)grv.viewHeightPix / grv.blockSizeY),
              grv.jgeor.getTotalRowBlocks());
      grv.nViewCols = Math.min(
              grv.grvCeil((double)grv.viewWidthPix / grv.blockSizeX),
              grv.jgeor.getTotalColumnBlocks());
    } else {
      grv.nViewRows = 0;
      grv.nViewCols = 0;
    }

    // The window spans viewWidthPix plus another 100 pixels, clamped to the image, and the start
    // is then pulled back so that a window cut at the right edge keeps its full width. Example: a
    // width of 500 gives viewWidthPix 600, and with startPixX 1000 and curDimX 2000, endPixX is
    // 1700 and startPixX stays 1000.
    grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100,
                           grv.curDimX);
    grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100,
                           grv.curDimY);
    grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100,
                             0);
    grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100,
                             0);
    // When the window reaches the image's left edge there is no leading margin, so the origin is
    // the start itself. Otherwise the origin skips the 100 leading pixels, giving 1100 in the
    // example above.
    if (grv.endPixX - grv.viewWidthPix - 100 <= 0) {
      grv.oriPixX = grv.startPixX;
    } else {
      grv.oriPixX = grv.startPixX + 100;
    }
    if (grv.endPixY - grv.viewHeightPix - 100 <= 0) {
      grv.oriPixY = grv.startPixY;
    } else {
      grv.oriPixY = grv.startPixY + 100;
    }

    try {
      grv.dontResize = true;
      RenderedImage rImage = null;
      if (grv.jgeor != null) {
        rImage = grv.jgeor.getRasterImage(grv.conn, grv.pyramidLevel,
                                          grv.startPixX, grv.startPixY,
                                          grv.endPixX, grv.endPixY);
      } else {
        // Without a loaded raster, a 1x1 image is shown instead.
        rImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
      }

      grv.ip.setVisible(false);
      grv.updateViewer(rImage, false);
    } catch (Exception ex) {
      grv.updateStatus("Resize operation failed.");
      grv.viewer.paintComponents(grv.viewer.getGraphics());
      // On this path, loading is cleared here, since no new image reached the viewer.
      grv.loading = false;
      return;
    }

    grv.updateStatus("Done.");
  }
}
