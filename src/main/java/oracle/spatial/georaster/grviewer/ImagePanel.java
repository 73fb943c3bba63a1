package oracle.spatial.georaster.grviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import oracle.spatial.georaster.GeoRasterException;

/**
 * ImagePanel is a panel that has a rendered image repesenting a portion of GeoRaster image.
 */
public class ImagePanel extends JPanel{
	public RenderedImage image = null;
	public int oriPixX,oriPixY;
	public boolean rollBack = false;
	private GRViewer grv;
	public boolean gridOn = false; // Not grid lines
	public Color gridColor;
	public boolean firstTime = false;
	public boolean tmpGridOff = false;

	/**
	 * The image is drawn with its top-left corner at (oPixX, oPixY) in panel coordinates.
	 */
	public ImagePanel(RenderedImage rI, int oPixX, int oPixY, GRViewer grv){
		super();
		image=rI;
		oriPixX = oPixX;
		oriPixY = oPixY;
		this.grv = grv;
		gridColor = new Color(0, 0, 0);
	}

	public void setColor(int r, int g, int b){
		gridColor = new Color(r, g, b);
	}
	
	// Paint the grid lines & rendered image using image coordinates
	public void paint(Graphics g){
		try {
			// The superclass paints first, so the image and grid are drawn over the background.
			super.paint(g);
	
			if (image != null) {
				((Graphics2D)g).drawRenderedImage(image, AffineTransform.getTranslateInstance(oriPixX,oriPixY));
				// Grid lines come from grv.gridLinesX and gridLinesY. They are drawn after the
				// image, so they lie on top, and tmpGridOff suppresses them even while gridOn is
				// set.
				if (gridOn && tmpGridOff == false) { // check if grid lines (with default color black) are turned on
					for (int i=0; i<grv.gridLinesX.length;i++){
						g.setColor(gridColor);
						((Graphics2D)g).draw(grv.gridLinesX[i]);
					}
		
					for (int i=0; i<grv.gridLinesY.length;i++){
						g.setColor(gridColor);
						((Graphics2D)g).draw(grv.gridLinesY[i]);
					}
				}
			}
		}
		catch (Exception e) {
			// If exception has Oracle error code in the error message,
			// get the corresponding error message & print on to the screen.
			String msg = "Error occurred while retrieving GeoRaster data.";
			// Same handling as the mouse listeners: a "code;text" message shows only the text, and
			// the viewer is rebuilt after the alert.
			if (e instanceof GeoRasterException){
				StringTokenizer st = new StringTokenizer(e.getMessage(), ";");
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
