package oracle.spatial.georaster.grviewer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.spatial.georaster.GeoRasterException;

/**
 * GeorMouseListener extends MouseAdapter.
 * Used for the mouseClicked event on the image/viewer.
 */
public class GeorMouseListener extends MouseAdapter {
	GRViewer grv;
	public GeorMouseListener(GRViewer grv){
		this.grv = grv;
	}

/**
 * called when the mouse button was clicked.
 */   
	public void mouseClicked(MouseEvent evt) {
		try {
			// Clicks are ignored while a retrieval is in progress, so one zoom cannot start on top
			// of another.
			if (grv.loading)
				return;
	
			if (SwingUtilities.isMiddleMouseButton(evt))
				return;
			
			int mouseX = evt.getX();
			int mouseY = evt.getY();
			int[] was = grv.getView();
			// Left mouse button clicked
			if (SwingUtilities.isLeftMouseButton(evt)) {	
				// Zoom into the image
				if (grv.pyramidLevel <= 0){
					// This is the first resolution level already.
					return;
				}
				
				// Level 0 is full resolution, and level n is 1/2^n of it in each direction. For
				// example, a 4096-pixel-wide raster at level 2 gives sxy 4 and curDimX 1024.
				grv.pyramidLevel = grv.pyramidLevel-1;
				// The size of image/view at the new pyramid level
				int sxy = (int) Math.pow(2, grv.pyramidLevel);
				// The cast applies to getWidth() before the division, so the size is truncated by
				// integer division.
				grv.curDimX = (int) grv.jgeor.getGeometricDimension().getWidth()/sxy;
				grv.curDimY = (int) grv.jgeor.getGeometricDimension().getHeight()/sxy;

				// Top-left corner coordinates of the image
				// The position of mouseX and mouseY will now become the center of the new image
				grv.oriPixX = mouseX*2-grv.viewer.getWidth()/2;
				grv.oriPixY = mouseY*2-grv.viewer.getHeight()/2;
				// The fetch window starts 100 pixels before the origin as a margin. Its end is
				// clamped to the level size, then its start is recomputed back from the end and
				// clamped to 0, so the window keeps its full width near an edge. For example, with
				// curDimX 1000, viewWidthPix 600 and oriPixX 700: start 600, end 1000, start again
				// 300.
				grv.startPixX = grv.oriPixX-100;
				grv.startPixY = grv.oriPixY-100;
				grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100, grv.curDimX);
				grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100, grv.curDimY);
				grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
				grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);
					
				// When the window reaches column 0 there is no left margin, so the origin equals
				// the start; otherwise it lies 100 past the start.
				if (grv.endPixX-grv.viewWidthPix-100 <= 0)
					grv.oriPixX = grv.startPixX;
				else
					grv.oriPixX = grv.startPixX+100;
				if (grv.endPixY-grv.viewHeightPix-100 <= 0)
					grv.oriPixY = grv.startPixY;
				else
					grv.oriPixY = grv.startPixY+100;
			}
			// Right mouse button is clicked
			else if (SwingUtilities.isRightMouseButton(evt)) {
				// Zoom out of the image
				if (grv.pyramidLevel >= grv.jgeor.getMaxPyramidLevel()){
					// This is the last resolution already,
					return;
				}
				
				// Zooming out halves coordinates, so the clicked point maps to mouseX/2 at the new
				// level, and the origin is clamped at 0.
				grv.pyramidLevel = grv.pyramidLevel+1;
				
				// The size of image/view at the new pyramid level				
				int sxy = (int) Math.pow(2, grv.pyramidLevel);	
				grv.curDimX = (int) grv.jgeor.getGeometricDimension().getWidth()/sxy;
				grv.curDimY = (int) grv.jgeor.getGeometricDimension().getHeight()/sxy;

				// Top-left corner coordinates of the image
				// The position of mouseX and mouseY will now become the center of the new image
				grv.oriPixX = Math.max(mouseX/2-grv.viewer.getWidth()/2, 0);
				grv.oriPixY = Math.max(mouseY/2-grv.viewer.getHeight()/2, 0);
				grv.startPixX = grv.oriPixX-100;
				grv.startPixY = grv.oriPixY-100;
				grv.endPixX = Math.min(grv.startPixX + grv.viewWidthPix + 100, grv.curDimX);
				grv.endPixY = Math.min(grv.startPixY + grv.viewHeightPix + 100, grv.curDimY);
				grv.startPixX = Math.max(grv.endPixX - grv.viewWidthPix - 100, 0);
				grv.startPixY = Math.max(grv.endPixY - grv.viewHeightPix - 100, 0);
			
				if (grv.endPixX-grv.viewWidthPix-100 <= 0)
					grv.oriPixX = grv.startPixX;
				else
					grv.oriPixX = grv.startPixX+100;
				if (grv.endPixY-grv.viewHeightPix-100 <= 0)
					grv.oriPixY = grv.startPixY;
				else
					grv.oriPixY = grv.startPixY+100;			
			}

			try {
				grv.updateStatus("Retrieving from Oracle...");
				grv.viewer.paintComponents(grv.viewer.getGraphics());
				// Set before the retrieval, so clicks during it return early.
				grv.loading = true;
				// Get image from GeoRaster object based on the settings, and draw it on the image panel
				RenderedImage img = grv.jgeor.getRasterImage(grv.conn,
					grv.pyramidLevel, Math.max(grv.startPixX,0), Math.max(grv.startPixY,0),
					Math.min(grv.endPixX, grv.curDimX), Math.min(grv.endPixY, grv.curDimY));
	   			grv.ip.setVisible(false);
	   			grv.sp.setVisible(false);
	   			
	   			// Disable zoom in menu item if at first/zoom_in level;
	   			// Disable zoom out menu item if at last/zoom_out level
	   			String tmpStr = "";
	   			// Menu 1 items starting with "Zoom In" are disabled at level 0, and those starting
	   			// with "Zoom Out" at the maximum level. Every other item is enabled. An empty
	   			// tmpStr means a middle level, where every item is enabled.
	   			if (grv.pyramidLevel == 0)
	   				tmpStr = "Zoom In";
	   			else if (grv.pyramidLevel == grv.jgeor.getMaxPyramidLevel())
	   				tmpStr = "Zoom Out";
	   			if (tmpStr.compareTo("") != 0){
	   				JMenu jm1 = grv.jmb.getMenu(1);
	   				JMenuItem gMI;
	   				for (int dIdx = 0; dIdx < jm1.getItemCount(); dIdx ++){
			          	gMI = jm1.getItem(dIdx);
			          	if (!gMI.getText().startsWith(tmpStr)) {
			          		gMI.setEnabled(true);
			          	}
			          	else {
			          		gMI.setEnabled(false);
			          	}
	   				}
	           	}
	           	else {
					JMenu jm1 = grv.jmb.getMenu(1);
					for (int dIdx = 0; dIdx < jm1.getItemCount(); dIdx ++){
				   		jm1.getItem(dIdx).setEnabled(true);
				   	}
				}	            	
			
	   			grv.updateViewer(img, false);
				grv.updateStatus("Done.");
			}
			catch (Exception e) {
	   			// Resetting loading here lets later clicks through, from the level still on screen.
	   			// The method returns without the final "Done." status.
	   			grv.setView(was);
	   			grv.updateStatus("Zoom operation failed.");
				grv.loading = false;
				return;
			}
		grv.updateStatus("Done.");
		}
		catch (Exception ex) {
			// If exception has Oracle error code in the error message,
			// get the corresponding error message & print on to the screen.
			String msg = "Error occurred while retrieving GeoRaster data.";
			if (ex instanceof GeoRasterException){
				// A GeoRaster message of the form "code;text" is shown as its text only. Any other
				// token count keeps the generic message.
				StringTokenizer st = new StringTokenizer(ex.getMessage(), ";");
				if (st.countTokens() == 2){
					// skip the error code
					st.nextToken();
					msg = st.nextToken();
				}
			}
			
			if (grv.viewer != null){
				JOptionPane.showMessageDialog(grv.viewer,
					msg, "Alert", JOptionPane.ERROR_MESSAGE);
				try {
					// After the alert the viewer is rebuilt with no raster. If that also fails,
					// the program exits.
					grv.makeGRViewer(null, grv.conn, 0, "", "", 0, "");
				}
				catch (Exception exi){
					System.out.println("Error occurred: " + msg);
					System.exit(0);	
				}
			}
			else
				System.out.println("Error occurred: " + msg);				
		}
	}
}
