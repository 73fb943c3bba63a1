package oracle.spatial.georaster.grviewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.DataBuffer;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;

public class GeorMouseMotionAdapter extends MouseMotionAdapter {
	GRViewer grv;
	public GeorMouseMotionAdapter(GRViewer grv){
		this.grv = grv;
	}

 	public void mouseMoved(MouseEvent evt) {
 		try {
			int x=evt.getX();
			int y=evt.getY();
	
			// Display cell values
			if (grv.jgeor == null ) {
				return;
			}
	
			int sxy = (int) Math.pow(2, grv.pyramidLevel);
			// The cell coordinates at the current pyramid level for the cell below the cursor
			int real_x = x + grv.jgeor.getMetadataObject().getULTCol();
			int real_y = y + grv.jgeor.getMetadataObject().getULTRow();
			if (grv.cellVals.isVisible()){
	  			if (x < grv.jgeor.getGeometricDimension().getWidth()/sxy &&
	  				y < grv.jgeor.getGeometricDimension().getHeight()/sxy ) {
					String colName = identifier(grv.colName);
					String tableName = identifier(grv.tableName);
					CallableStatement cs = null;
					try {
						int dType = grv.ip.image.getSampleModel().getDataType();
						for (int i = 1; i < grv.jgeor.getNumBands()+1; i++){
							cs = grv.conn.prepareCall("select sdo_geor.getCellValue("+colName+","+grv.pyramidLevel+","+real_y+","+real_x+","+(i-1)+") from "+tableName+
								" a where a."+colName+".rasterid = ? and a."+colName+".rasterdatatable = ?");
							cs.setObject(1, grv.rasterid);
							cs.setString(2, grv.rdt.toUpperCase());
							ResultSet rs = cs.executeQuery();
							if (rs.next()) {
								switch (dType) {
									case DataBuffer.TYPE_BYTE:
										byte cqbyte = (byte) rs.getInt(1);
										String tmpCell =  String.valueOf(cqbyte & 0xFF);
										grv.cellValsTable.setValueAt(tmpCell, i, 1);
										break;
									case DataBuffer.TYPE_INT:
										int cqint = rs.getInt(1);
										tmpCell =  String.valueOf(cqint);
										grv.cellValsTable.setValueAt(tmpCell, i, 1);
										break;
									case DataBuffer.TYPE_SHORT:
										short cqshort = rs.getShort(1);
										tmpCell =  String.valueOf(cqshort);
										grv.cellValsTable.setValueAt(tmpCell, i, 1);
										break;
									case DataBuffer.TYPE_USHORT:
										cqshort = rs.getShort(1);
										tmpCell =  String.valueOf(cqshort & 0xFFFF);
										grv.cellValsTable.setValueAt(tmpCell, i, 1);
										break;
									case DataBuffer.TYPE_FLOAT:
										float cqfloat = rs.getFloat(1);
										tmpCell =  String.valueOf(cqfloat);
										grv.cellValsTable.setValueAt(tmpCell, i, 1);
										break;
									case DataBuffer.TYPE_DOUBLE:
										double cqdouble = rs.getDouble(1);
										tmpCell =  String.valueOf(cqdouble);
										grv.cellValsTable.setValueAt(tmpCell, i, 1);
										break;
									case DataBuffer.TYPE_UNDEFINED:
										grv.updateStatus("Cannot display cell values.");
										grv.viewer.paintComponents(grv.viewer.getGraphics());
										cs.close();
										return;
									default:
										break;
								}
							}
							cs.close();
						}	
					}
					catch (SQLException sqle) {
						try {
							if (cs != null)
								cs.close();
						}
						catch (SQLException sqle2) {
							throw sqle2;
						}
						grv.updateStatus("Cannot display cell values.");
					}		  				
		  		}
	  			else {
		  			// This point is outside of the image.
					for (int i=1; i<grv.jgeor.getNumBands()+1; i++)	{
		  				grv.cellValsTable.setValueAt("", i, 1);
		  			}
				}
				grv.cellVals.repaint();
	  		}
			
			// The full-resolution coordinates used for the model coordinates
			int full_x = x * sxy + grv.jgeor.getMetadataObject().getULTCol();
			int full_y = y * sxy + grv.jgeor.getMetadataObject().getULTRow();
			// Display coordinates
			JGeoRasterMeta md = grv.jgeor.getMetadataObject();
			
			grv.coordinates = "[pyramid level = "+grv.pyramidLevel+"]\t[col = "+real_x+", row = "+real_y+"]";
			
			if (md.rowNumerator.compareTo("") != 0 && md.columnNumerator.compareTo("") != 0){
				double real_x_coord = md.getX(full_x, full_y);
				double real_y_coord = md.getY(full_x, full_y);
				grv.coordinates += "\t[x = "+real_x_coord+", y = "+real_y_coord+"]";										
			}

			grv.coords.setText(grv.coordinates);
		}
		catch (Exception ex) {
			// If exception has Oracle error code in the error message,
			// get the corresponding error message & print on to the screen.
			String msg = "Error occurred while retrieving GeoRaster data.";
			if (ex instanceof GeoRasterException){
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

	public void mouseDragged(MouseEvent evt) {
		mouseMoved(evt);
	}

	// Checks that each dot-separated part of a (possibly owner-qualified) name is an SQL identifier
	private static String identifier(String name) throws SQLException {
		if (name == null)
			throw new SQLException("Invalid identifier: null");
		for (String part : name.split("\\.", -1)) {
			if (!part.matches("\\p{L}[\\p{L}\\p{N}_$#]*") && !part.matches("\"[^\"\\u0000]+\""))
				throw new SQLException("Invalid identifier: " + name);
		}
		return name;
	}
}
