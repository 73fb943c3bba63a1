/*
 * Shows which level of the database tree is selected by giving one of three labels the loadSelect
 * font and the rest loadNotSelect, then sizes and shows the dialog.
 */
package oracle.spatial.georaster.grviewer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class GeorTreeSelectionListener implements TreeSelectionListener{
	GRViewer grv;
	/**
	 * Needs at least three labels, indexed 0 to 2 for owner, table and column.
	 */
	JLabel[] labels;
	JDialog dbTree;
	public GeorTreeSelectionListener(GRViewer grv, JLabel[] labels, JDialog dbTree){
		this.grv = grv;
		this.labels = labels;
		this.dbTree = dbTree;
	}
	
	// valueChanged for database tree selection events
	public void valueChanged(TreeSelectionEvent e) {
		// Path length counts nodes from the root, so selecting root, owner, table, column gives 4.
		int pathLen = e.getPath().getPath().length;

		if (pathLen == 1){ // User selects root
			labels[0].setFont(grv.loadNotSelect);
			labels[1].setFont(grv.loadNotSelect);
			labels[2].setFont(grv.loadNotSelect);
		}
		else if (pathLen == 2){ // user selects OWNER
			labels[0].setFont(grv.loadSelect);
			labels[1].setFont(grv.loadNotSelect);
			labels[2].setFont(grv.loadNotSelect);
		}
		else if (pathLen == 3){ // user selects TABLE
			labels[0].setFont(grv.loadNotSelect);
			labels[1].setFont(grv.loadSelect);
			labels[2].setFont(grv.loadNotSelect);
		}
		else if (pathLen == 4){ // user chooses COLUMN
			labels[0].setFont(grv.loadNotSelect);
			labels[1].setFont(grv.loadNotSelect);
			labels[2].setFont(grv.loadSelect);
		}
		// Runs on every selection, even paths longer than four, which leave the fonts unchanged.
		dbTree.setSize(400, 500);
		dbTree.setVisible(true);
	}
}
